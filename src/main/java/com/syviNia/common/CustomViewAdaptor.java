/*
 * Binds list-rule rows from a cursor. SimpleCursorAdapter calls setViewText for the number column
 * and setViewImage for the type column when the view binder does not handle a view. These
 * overrides read further columns from the cursor's current row to build the text.
 */
package com.syviNia.common;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/**
 * Rows of the black and white lists. from = { number, filter type, forbidden text }, to = { the
 * text view, the type icon }: the text shows the number, the forbidden text (for an SMS rule), or
 * the text alone when the rule has no number ($any$); the icon shows SMS, call or both. The item
 * id is the row's _id.
 */
public class CustomViewAdaptor extends SimpleCursorAdapter {

	private String[] from;

	public CustomViewAdaptor(Context context, int layout, Cursor c, String[] from, int[] to,
			SimpleCursorAdapter.ViewBinder viewBinder) {
		super(context, layout, c, from, to);
		// from[2] is read to find the text column, so from must hold at least three column names.
		this.from = from;
		// SimpleCursorAdapter calls the two overrides only for views that this binder leaves
		// unhandled by returning false.
		setViewBinder(viewBinder);
	}

	/** The number column: shown with the row's forbidden text, or the text alone for $any$. */
	@Override
	public void setViewText(TextView v, String number) {
		Cursor cursor = getCursor();
		// While a row is being bound, the cursor is positioned on that row.
		String text = cursor.getString(cursor.getColumnIndex(from[2]));
		if (text == null || text.equals(Database.ANY))
			text = "";
		// With number 12345 and text win, the row shows 12345 : "win"; with number ANY it shows
		// "win"; with a null or ANY text it shows 12345 alone.
		if (number.equals(Database.ANY))
			number = "\"" + text + "\"";
		else if (text.length() > 0)
			number = number + " : \"" + text + "\"";
		v.setText(number);
	}

	/** The filter type column: 0 SMS, 1 call, 2 both. */
	@Override
	public void setViewImage(ImageView v, String type) {
		// Any value other than SMS or CALL, including 2, shows the icon for both.
		int icon = R.drawable.type_both;
		if (type.equals(String.valueOf(Database.SMS)))
			icon = R.drawable.type_sms;
		else if (type.equals(String.valueOf(Database.CALL)))
			icon = R.drawable.type_call;
		v.setImageResource(icon);
	}
}
