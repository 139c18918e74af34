/*
 * Draws a square colour field for the current hue by multiplying two linear gradients. Left to
 * right it runs from white to the fully saturated hue, and top to bottom it fades to black. setHue
 * stores the new hue and invalidates the view, so each redraw rebuilds only the horizontal
 * gradient.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.valvorio.smsbackuprestore.R;

public class ColorPickerBox extends View{
	Shader brightnessShader,hueShader;
	Paint paint;
	float hue;
	float maxHue=240.0f;
	float[] hsv = new float[3];
	float boxSize;
	float extent;

	public ColorPickerBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ColorPickerBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		boxSize = context.getResources().getDimension(R.dimen.color_picker_box_size);
		// This is the square's side length: 240 times the dimension, so a dimension of 1 px gives
		// 240.
		extent = maxHue * boxSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paint and the vertical gradient are built on the first draw and then reused, because
		// extent does not change after construction.
		if (paint == null) {
			paint = new Paint();
			brightnessShader = new LinearGradient(0, 0, 0, extent, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		}
		hsv[2] = hsv[1] = 1f;
		hsv[0] = hue;
		int mainColor = Color.HSVToColor(hsv);
		hueShader = new LinearGradient(0, 0, extent, 0, Color.WHITE, mainColor, Shader.TileMode.CLAMP);
		ComposeShader pixelsShader = new ComposeShader(brightnessShader, hueShader, PorterDuff.Mode.MULTIPLY);
		paint.setShader(pixelsShader);
		canvas.drawRect(0, 0, extent, extent, paint);
	}

	public void setHue(float hue) {
		this.hue = hue;
		invalidate();
	}

}
