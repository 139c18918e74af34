/*
 * A ProgressBar drawn rotated half a turn about its center, so a horizontal bar appears to fill
 * from the opposite end.
 */
package com.valvorio.smsbackuprestore.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CProgressBar extends ProgressBar {
    public CProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Saving and restoring keeps the rotation from carrying over to anything drawn on the
        // canvas afterwards.
        canvas.save();
        float px = getWidth() / 2.0f;
        float py = getHeight() / 2.0f;
        canvas.rotate(180, px, py);
        super.onDraw(canvas);
        canvas.restore();
    }
}
