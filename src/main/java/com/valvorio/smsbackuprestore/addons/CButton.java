/*
 * A Button using the shared app font at its regular style, the plain counterpart of the bold
 * button. The font is read from assets only while SmsConstants.typeface is still null, and is then
 * shared by every custom widget.
 */
package com.valvorio.smsbackuprestore.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvorio.smsbackuprestore.SmsConstants;

public class CButton extends Button {
    public CButton(Context context) {
        super(context);
        setFont(context);
    }
    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }public CButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }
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
