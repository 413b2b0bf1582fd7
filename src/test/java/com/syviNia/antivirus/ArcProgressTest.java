/*
 * Renders the main layout's ArcProgress as the main screen configures it and checks pixels of the
 * result. Native graphics mode makes Canvas really rasterize, so the 240 × 240 bitmap holds actual
 * arc and text pixels. At progress 50 on a 320-degree arc, the left side must show the done colour
 * and the right side the to-do colour. Red pixels must also appear in the centre band for the
 * progress text and in the lower band for the bottom text.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcProgressTest {
	@Test
	public void theMainLayoutsUpdateArcDrawsItsProgressAndText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View main = LayoutInflater.from(activity).inflate(R.layout.main, null);
		ArcProgress arc = (ArcProgress) main.findViewById(R.id.arc_progress);
		// as the main screen sets it up for a progress report
		arc.setBackgroundColor(0);
		arc.setTextSize(17);
		arc.setArcAngle(320);
		arc.setSuffixText("%");
		arc.setTextColor(Color.RED);
		arc.setBottomTextSize(20);
		arc.setProgress(50);
		// Measuring and laying out at exactly 240 × 240 fixes the geometry that the sampled
		// coordinates assume.
		arc.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		arc.layout(0, 0, 240, 240);
		Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		arc.draw(new Canvas(bitmap));

		// Points (20,120) and (220,120) lie on the arc's left and right sides at mid-height; at 50
		// percent the first must be on the done part and the second on the part still to do.
		assertEquals("left half done", Color.rgb(0x43, 0xA0, 0x47), bitmap.getPixel(20, 120));
		assertEquals("right half to do", Color.rgb(0x90, 0xA4, 0xAE), bitmap.getPixel(220, 120));
		assertTrue("progress text", has(bitmap, 95, 100, 145, 130, Color.RED));
		assertTrue("bottom text", has(bitmap, 60, 195, 180, 225, Color.RED));
	}

	/**
	 * Scans the half-open rectangle from left to right and top to bottom and stops at the first
	 * exact match; antialiased edge pixels do not match, so some fully red pixel must exist.
	 */
	private static boolean has(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}
}
