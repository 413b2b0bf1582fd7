/*
 * Reads the parallel filepath and filename arrays and a position from the starting intent. It
 * shows the name at that index as a caption and decodes the file at the same index into a bitmap.
 */
package com.syviNia.additional;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Shows one intruder photo: the one at "position" of the "filepath" and "filename" lists.
 */
public class ViewImage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);
		Intent i = getIntent();
		String[] filepath = i.getStringArrayExtra("filepath");
		String[] filename = i.getStringArrayExtra("filename");
		// Position defaults to 0, the first entry, when the extra is absent.
		int position = i.getIntExtra("position", 0);
		TextView text = (TextView) findViewById(R.id.imagetext);
		text.setText(filename[position]);
		ImageView imageview = (ImageView) findViewById(R.id.full_image_view);
		imageview.setImageBitmap(BitmapFactory.decodeFile(filepath[position]));
	}
}
