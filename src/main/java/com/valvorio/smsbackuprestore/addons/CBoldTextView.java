/*
 * A TextView drawn in bold with the shared app font, set up by each of its three constructors.
 * setFont loads the font asset only while SmsConstants.typeface is null, so the custom widgets
 * reuse one Typeface instance.
 */
package com.valvorio.smsbackuprestore.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.smsbackuprestore.SmsConstants;

public class CBoldTextView extends TextView {
    public CBoldTextView(Context context) {
        super(context);
        setFont(context);
    }
    public CBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context);
    }public CBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context);
    }
    /**
     * Runs after the superclass constructor, so it overrides any typeface set through XML
     * attributes.
     */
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
