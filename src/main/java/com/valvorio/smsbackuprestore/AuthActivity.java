package com.valvorio.smsbackuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AuthActivity extends Activity {

    private WebView webView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);
        
        Intent intent = getIntent();
        Uri url = intent.getData();

        webView = (WebView) findViewById(R.id.webview);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Clears SSL choices remembered from earlier, so every certificate error reaches
        // onReceivedSslError below.
        webView.clearSslPreferences();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showError(description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load proceeds only for a host-name mismatch on API levels below 8. Every
                // other SSL error cancels the load and shows the ssl_error message.
                if(error.getPrimaryError() == SslError.SSL_IDMISMATCH && Build.VERSION.SDK_INT < 8){
                    handler.proceed();
                }else{
                    handler.cancel();
                    showError(getString(R.string.ssl_error));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The isFinishing checks stop the spinner being shown or dismissed on a window
                // that is closing, for example after a redirect has called finish.
                if(!isFinishing()){
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(!isFinishing()){
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback URL itself. Any other
                // URL returns false and loads in place.
                if (url.startsWith("smsbackuprestore://gmail")) {
			Intent resultIntent = new Intent().setData(Uri.parse(url));
			startActivity(resultIntent);
			finish();
                    return true;
                }else {
                    return false;
                }
            }
        });

        // Runs before loadUrl, so the first page loads with no cookies left from an earlier
        // session.
        clearCookies();

        // A missing data URI leaves url null, so toString throws; any exception here just closes
        // the activity.
        try {
            webView.loadUrl(url.toString());
        } catch (Exception e) {
            finish();
        }
    }

    private void showError(String description) {
        if(!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(description)
                    .setTitle(getString(R.string.status_unknown_error))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                          }
                    })
                    .create()
                    .show();
        }
    }

    private void clearCookies() {
        // The sync manager is created before CookieManager is used, as older platform versions
        // require.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any pending load and dismisses the spinner, so neither outlives the activity's
        // window.
        webView.stopLoading();
        progressDialog.dismiss();
    }
}
