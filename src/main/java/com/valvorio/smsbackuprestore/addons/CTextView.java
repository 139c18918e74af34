/*
 * A TextView set in the shared app font at regular weight from any of its three constructors. The
 * font asset is loaded once, by whichever custom widget runs first, and kept in
 * SmsConstants.typeface.
 */
package com.valvorio.smsbackuprestore.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.smsbackuprestore.SmsConstants;

public class CTextView extends TextView {
    public CTextView(Context context) {
        super(context);
        setFont(context);
    }
    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }
    /**
     * Called after super, so this typeface replaces any set by XML attributes.
     */
    private void setFont(Context context)
    {
        if (SmsConstants.typeface == null) SmsConstants.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
        setTypeface(SmsConstants.typeface);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
