/*
 * Custom view whose setters only store a value and call invalidate; onDraw derives all geometry
 * from the current size. It draws a grey background arc, a green progress arc over it, and centred
 * text. Because nothing is computed until onDraw, the setters can be called in any order.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syviNia.mainTab.R;

/**
 * Progress of an update or a scan: an open arc (arcAngle degrees, gap at the bottom) filled
 * clockwise up to progress of 100, the progress with its suffix text in the middle and the bottom
 * text (layout attribute arc_bottom_text) in the gap.
 */
public class ArcProgress extends View {
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private float textSize = 40;
	private float bottomTextSize = 20;
	private float arcAngle = 288;
	private int textColor = Color.WHITE;
	private int progress = 0;
	private String suffixText = "%";
	private String bottomText;

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the bottom text comes from layout attributes; every other value starts at its field
		// default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgress);
		bottomText = a.getString(R.styleable.ArcProgress_arc_bottom_text);
		a.recycle();
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		invalidate();
	}

	public void setBottomTextSize(float bottomTextSize) {
		this.bottomTextSize = bottomTextSize;
		invalidate();
	}

	public void setArcAngle(float arcAngle) {
		this.arcAngle = arcAngle;
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setSuffixText(String suffixText) {
		this.suffixText = suffixText;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text sizes are multiplied by scaledDensity, so they follow the user's font size setting.
		float density = getResources().getDisplayMetrics().scaledDensity;
		// The stroke is a twelfth of the smaller side, and the oval is inset by that much: a 240
		// by 240 view gets a 20 pixel stroke and a box from 20 to 220.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		// Angles run clockwise from 3 o'clock, so 270 is the top; with 288 degrees the arc runs
		// from 126 to 414, leaving a 72 degree gap centred at the bottom.
		float startAngle = 270 - arcAngle / 2f;
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.rgb(0x90, 0xA4, 0xAE));
		canvas.drawArc(rect, startAngle, arcAngle, false, arcPaint);
		arcPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
		// The sweep is arcAngle scaled by progress out of 100: 50 gives 144 degrees.
		canvas.drawArc(rect, startAngle, arcAngle * progress / 100f, false, arcPaint);

		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize * density);
		// The baseline is lowered by a third of the text size so the digits sit roughly centred
		// vertically.
		canvas.drawText(progress + suffixText, getWidth() / 2f, getHeight() / 2f + textSize * density / 3, textPaint);
		if (bottomText != null) {
			textPaint.setTextSize(bottomTextSize * density);
			// The bottom text's baseline is one stroke width above the bottom edge, inside the
			// gap.
			canvas.drawText(bottomText, getWidth() / 2f, getHeight() - stroke, textPaint);
		}
	}
}
