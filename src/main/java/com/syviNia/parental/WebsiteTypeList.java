/*
 * Shows one of three lists in the same ListView: website categories, allowed websites or blocked
 * websites. showList reads each list fresh from Database into a new SimpleAdapter. shownList
 * records which list is up; the tap, long-press and add handlers branch on it and choose the
 * pop-up from it. onCreate seeds the category table from resource arrays, and onResume rebuilds
 * the list, so edits made in a pop-up show when it returns.
 */
package com.syviNia.parental;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * The website categories with their block status, and the allow list and the block list of
 * websites. A category is switched on (blocked) or off by a tap; a website is changed by a tap and
 * deleted by a long press; add and change go through the two website pop-ups.
 */
public class WebsiteTypeList extends Activity
{
	/**
	 * These values double as indexes into the heading array in showList, so they must stay 0, 1
	 * and 2.
	 */
	private static final int LIST_CATEGORIES = 0;
	private static final int LIST_ALLOW = 1;
	private static final int LIST_BLOCK = 2;
	/**
	 * Kept as a field so that onResume redraws the list that was shown before.
	 */
	private int shownList = LIST_CATEGORIES;
	
	private ListView lvWebsiteType;
	private TextView tvWebsiteListHead;
	private Button btnAddWebsite;
	private SimpleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList - create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website_type_list);
		lvWebsiteType = (ListView)findViewById(R.id.lvWebsiteType);
		tvWebsiteListHead = (TextView)findViewById(R.id.tvWebsiteListHead);
		btnAddWebsite = (Button)findViewById(R.id.btnAddWebsite);
		lvWebsiteType.setOnItemClickListener(itemClickListener);
		lvWebsiteType.setOnItemLongClickListener(itemLongClickListener);
		
		// The category table is filled once from the app's own list of categories.
		String[] names = getResources().getStringArray(R.array.website_category_names);
		String[] descriptions = getResources().getStringArray(R.array.website_category_descriptions);
		Database database = new Database(this);
		database.open();
		// Category ids are array positions, so the descriptions array must follow the names array
		// in order and be at least as long. Only missing ids are inserted, so a stored status is
		// kept across restarts.
		for (int i = 0; i < names.length; i++)
		{
			if (!database.checkCategoryId(i))
			{
				database.insertCategory(i, names[i], descriptions[i]);
			}
		}
		database.close();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		showList(shownList);
	}
	
	public void categoriesOnClick(View v)
	{
		showList(LIST_CATEGORIES);
	}
	
	public void allowListOnClick(View v)
	{
		showList(LIST_ALLOW);
	}
	
	public void blockListOnClick(View v)
	{
		showList(LIST_BLOCK);
	}
	
	public void addWebsiteOnClick(View v)
	{
		// The add button is hidden on the category list, so this only runs while a website list is
		// shown; row id 0 is passed with TYPE_GENERAL.
		startPopup(AddWebsitePopupActivity.TYPE_GENERAL, 0);
	}
	
	private void startPopup(int type, long rowId)
	{
		// The allow list uses AddWebsitePopupActivity and the block list
		// AddBlockWebsitePopupActivity; the extra keys of AddWebsitePopupActivity are used for
		// both.
		Intent intent = new Intent(this, shownList == LIST_ALLOW ? AddWebsitePopupActivity.class : AddBlockWebsitePopupActivity.class);
		intent.putExtra(AddWebsitePopupActivity.KEY_TYPE, type);
		intent.putExtra(AddWebsitePopupActivity.KEY_ROW_ID, rowId);
		startActivity(intent);
	}
	
	private void showList(int list)
	{
		// Set first, so that the handlers and onResume see the new list even though the adapter is
		// replaced below.
		shownList = list;
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		Database database = new Database(this);
		database.open();
		Cursor cur;
		if (list == LIST_CATEGORIES)
		{
			cur = database.getCategoryTableCursor();
			while (cur.moveToNext())
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(Database.KEY_CATEGORY_ID, cur.getInt(cur.getColumnIndex(Database.KEY_CATEGORY_ID)));
				item.put(Database.KEY_CATEGORY_NAME, cur.getString(cur.getColumnIndex(Database.KEY_CATEGORY_NAME)));
				item.put(Database.KEY_CATEGORY_DISC, cur.getString(cur.getColumnIndex(Database.KEY_CATEGORY_DISC)));
				// Status is stored as an int, and only 1 counts as blocked, so any other value
				// shows the switch off.
				item.put(Database.KEY_CATEGORY_STATUS, cur.getInt(cur.getColumnIndex(Database.KEY_CATEGORY_STATUS)) == 1);
				items.add(item);
			}
			adapter = new SimpleAdapter(this, items, R.layout.switch_list_row,
					new String[] { Database.KEY_CATEGORY_NAME, Database.KEY_CATEGORY_DISC, Database.KEY_CATEGORY_STATUS },
					new int[] { R.id.tvSwitchName, R.id.tvSwitchDescription, R.id.chkSwitch });
		}
		else
		{
			// Each row keeps its database id as a Long, which the change and delete handlers cast
			// back.
			cur = (list == LIST_ALLOW) ? database.getWebsiteTableCursor() : database.getBlockWebsiteTableCursor();
			while (cur.moveToNext())
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(Database.KEY_ID, cur.getLong(cur.getColumnIndex(Database.KEY_ID)));
				item.put(Database.KEY_WEBSITE_NAME, cur.getString(cur.getColumnIndex(Database.KEY_WEBSITE_NAME)));
				items.add(item);
			}
			adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_1,
					new String[] { Database.KEY_WEBSITE_NAME }, new int[] { android.R.id.text1 });
		}
		// The rows are copied into maps before the cursor and the database are closed, so the
		// adapter holds no open cursor.
		cur.close();
		database.close();
		
		// Indexed by list, in the order of the LIST_ values.
		int[] heads = { R.string.switch_on_a_category_to_block_its_websites, R.string.the_excluded_website_will_not_be_filtered_, R.string.the_website_will_be_blocked_even_if_the_website_category_is_in_the_allowed_state };
		tvWebsiteListHead.setText(heads[list]);
		// The categories are fixed, so only the website lists offer adding.
		btnAddWebsite.setVisibility(list == LIST_CATEGORIES ? View.GONE : View.VISIBLE);
		lvWebsiteType.setAdapter(adapter);
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
			if (shownList == LIST_CATEGORIES)
			{
				// The new status goes to the database first, then into the row map, and the list
				// is redrawn without a new query.
				boolean status = !(Boolean)item.get(Database.KEY_CATEGORY_STATUS);
				Database database = new Database(WebsiteTypeList.this);
				database.open();
				database.updateCategoryStatus((Integer)item.get(Database.KEY_CATEGORY_ID), status);
				database.close();
				item.put(Database.KEY_CATEGORY_STATUS, status);
				adapter.notifyDataSetChanged();
			}
			else
			{
				// Opens the pop-up for the shown list to change the tapped website, identified by
				// its row id.
				startPopup(AddWebsitePopupActivity.TYPE_CHANGE, (Long)item.get(Database.KEY_ID));
			}
		}
	};
	
	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener()
	{
		@SuppressWarnings("unchecked")
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (shownList == LIST_CATEGORIES)
			{
				// Returning false lets the long press pass through, so categories can never be
				// deleted.
				return false;
			}
			final HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
			new AlertDialog.Builder(WebsiteTypeList.this)
					.setMessage(getString(R.string.delete_website_s, item.get(Database.KEY_WEBSITE_NAME)))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Database database = new Database(WebsiteTypeList.this);
							database.open();
							// Deletes from the table of the list shown when Yes is pressed, then
							// rebuilds that list from the database.
							if (shownList == LIST_ALLOW)
							{
								database.deleteWebsiteRow((Long)item.get(Database.KEY_ID));
							}
							else
							{
								database.deleteBlockWebsiteRow((Long)item.get(Database.KEY_ID));
							}
							database.close();
							showList(shownList);
						}
					})
					.setNegativeButton(R.string.no, null).show();
			// Returning true consumes the long press, so the ordinary tap handler does not also
			// run.
			return true;
		}
	};
}
