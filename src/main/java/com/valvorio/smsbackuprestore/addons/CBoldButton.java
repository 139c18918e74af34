/*
 * A Button that applies the app's shared font in bold from either XML constructor. The typeface is
 * loaded from assets only once, by the first widget that needs it, and cached in
 * SmsConstants.typeface for every later widget.
 */
package com.valvorio.smsbackuprestore.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvorio.smsbackuprestore.SmsConstants;

public class CBoldButton extends Button {
    public CBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }

    public CBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }
    private void setFont(Context context)
    {
        if (SmsConstants.typeface == null) SmsConstants.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
        setTypeface(SmsConstants.typeface, Typeface.BOLD);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
