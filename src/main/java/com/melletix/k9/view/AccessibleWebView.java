/*
 * A focusable TextView that, when clicked, starts AccessibleEmailContentActivity and passes it the
 * view's current text under the "content" extra. It also builds its own WebView from the same
 * context and exposes that WebView's settings, so callers can configure them through this view.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.melletix.k9.activity.AccessibleEmailContentActivity;

public class AccessibleWebView extends TextView {
    private WebView webView;
    private Context context;
    private String content;

    public AccessibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        webView = new WebView(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The click listener is the only caller of openContentActivity.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openContentActivity();
            }
        });
    }

    /**
     * Returns the settings of the inner WebView, which initView creates once, so every call
     * reaches the same settings object.
     */
    public WebSettings getSettings() {
        return webView.getSettings();
    }

    private void openContentActivity() {
        // The text is read when the view is clicked, so the activity gets whatever text is set at
        // that moment rather than the text present at construction.
        Intent intent = new Intent();
        intent.setClass(context, AccessibleEmailContentActivity.class);
        // The content is the text this view shows.
        content = getText().toString();
        intent.putExtra("content",content);
        context.startActivity(intent);
    }
}
