/*
 * Popup for adding a website to the block list or renaming an existing block-list entry, chosen by
 * the KEY_TYPE intent extra. onCreate builds the dialog in the shared comon_pupup frame, keeps
 * Save disabled while the field is blank, and in change mode loads the current name of row
 * KEY_ROW_ID into the field. On save, the entry is trimmed, one known URL prefix is stripped,
 * names with spaces are rejected, duplicates are checked in the database, and the row is added or
 * updated. After a space or a block-list duplicate the dialog stays open so the user can correct
 * the name.
 */
package com.syviNia.parental;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

public class AddBlockWebsitePopupActivity extends Activity
{
	Button btnSave;
	EditText edtWebsiteName;
	
	/**
	 * Intent extra keys set by the caller: KEY_TYPE selects TYPE_GENERAL or TYPE_CHANGE, and
	 * KEY_ROW_ID is read only in change mode.
	 */
	public static String KEY_TYPE = "type";
	/**
	 * Stays 0, which equals TYPE_GENERAL, when no KEY_TYPE extra is given, so the popup then adds
	 * a new entry.
	 */
	private int type;
	
	public static String KEY_ROW_ID = "row_id";
	private long rowId;
	
	public static int TYPE_GENERAL = 0;
	public static int TYPE_CHANGE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("AddWebsitePopupActivity - create", AddBlockWebsitePopupActivity.this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
		LinearLayout llCenter = (LinearLayout)findViewById(R.id.middelCommonLayout);
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.add_website_dialog, llCenter);
		
		Button btnCancle=(Button)findViewById(R.id.btnCancelCommon);
		btnCancle.setOnClickListener(cancleClickListener); 
		
		TextView tvAddWebsiteDialog = (TextView)findViewById(R.id.tvAddWebsiteName);
		tvAddWebsiteDialog.setText(getString(R.string.add_the_url_of_the_specific_website_to_be_blocked)+"\n"+getString(R.string.note)+" : "+getString(R.string.the_website_will_be_blocked_even_if_the_website_category_is_in_the_allowed_state)+"\n"+getString(R.string.example)+" : "+getString(R.string.www_google_com));
		
		Button btnClose=(Button)findViewById(R.id.btnCloseCommon);
		btnClose.setVisibility(View.GONE);
		
		TextView title=(TextView)findViewById(R.id.commonTitleId);
		title.setText(R.string.block_list);
		
		btnSave=(Button)findViewById(R.id.btnOkCommon);
		btnSave.setText(getString(R.string.save));
		// Save starts disabled, and the text watcher enables it only while the trimmed text is
		// non-empty, so an empty or all-space name cannot be saved.
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(saveClickListener);
		
		edtWebsiteName=(EditText)findViewById(R.id.edtAddWebsiteName);
		edtWebsiteName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				WriteLogToFile.write_general_log("AddWebsitePopupActivity - afterTextChanged", AddBlockWebsitePopupActivity.this);
				
				if (s.toString().trim().length() == 0)
				{
					btnSave.setEnabled(false);
				}else
				{
					btnSave.setEnabled(true);
				}
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(KEY_TYPE))
		{
			type = bundle.getInt(KEY_TYPE);
			
			if(type == TYPE_CHANGE)
			{
				rowId = bundle.getLong(KEY_ROW_ID);
				Database database = new Database(AddBlockWebsitePopupActivity.this);
				database.open();
				Cursor cur = database.getBlockWebsite(rowId);
				cur.moveToFirst();
				int colIndex = cur.getColumnIndex("websiteName");
				// setText fires the text watcher, so Save becomes enabled when the loaded name is
				// non-blank.
				edtWebsiteName.setText(cur.getString(colIndex));
				cur.close();
				database.close();
			}
		}
	}
	
	
	
	
    public OnClickListener cancleClickListener = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			finish();
		}
	};
	
	public OnClickListener saveClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			WriteLogToFile.write_general_log("AddWebsitePopupActivity - save", AddBlockWebsitePopupActivity.this);
			
			Database database = new Database(AddBlockWebsitePopupActivity.this);
			database.open();
			
			String websiteName = edtWebsiteName.getText().toString().trim();
			if (websiteName.startsWith("www.")) 
			{
				websiteName = websiteName.replaceFirst("www.", "");
			} 
			else if (websiteName.startsWith("http://www.")) 
			{
				websiteName = websiteName.replaceFirst("http://www.", "");	
			} 
			else if (websiteName.startsWith("http://")) 
			{
				websiteName = websiteName.replaceFirst("http://", "");
			} 
			else if (websiteName.startsWith("https://www.")) 
			{
				websiteName = websiteName.replaceFirst("https://www.", "");
			} 
			else if (websiteName.startsWith("https://m.")) 
			{
				websiteName = websiteName.replaceFirst("https://m.", "");
			}
			else if (websiteName.startsWith("https://")) 
			{
				websiteName = websiteName.replaceFirst("https://", "");
			}
			else if (websiteName.startsWith("m.")) 
			{
				websiteName = websiteName.replaceFirst("m.", "");
			}
			
			// A name containing a space is rejected, and the dialog stays open for editing.
			if(websiteName != null && websiteName.contains(" "))
			{
					Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.failed_space_not_allowed_in_website, Toast.LENGTH_LONG).show();
					database.close();
			}
			else
			{
				if(type == TYPE_GENERAL)
				{
					// checkWebsite is the same lookup the exclusion popup uses before adding. A
					// name found there is refused and the dialog closes.
					boolean exists = database.checkWebsite(websiteName);
					if (exists)
					{
						Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.failed_website_exist_in_allow_list, Toast.LENGTH_LONG).show();
						database.close();
						finish();
					}
					else
					{
						// A name already in the block list is refused, but the dialog stays open.
						boolean blockExists = database.checkBlockWebsite(websiteName);
						if (blockExists)
						{
							Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.entry_already_exist, Toast.LENGTH_LONG).show();
							database.close();
						}
						else
						{
							// The success message appears only when the insert does not return
							// Database.ERROR; the dialog closes either way.
							int addBlockWebsite = database.addBlockWebsite(websiteName);
							if (addBlockWebsite != Database.ERROR)
							{
								Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.website_name_added_to_the_list, Toast.LENGTH_LONG).show();
							}
							database.close();
							finish();
						}
					}
				}
				else if(type == TYPE_CHANGE)
				{
					// Change mode checks only the block list and then renames the row loaded in
					// onCreate. The dialog closes whether or not any row was updated.
					boolean exists = database.checkBlockWebsite(websiteName);
					if (exists)
					{
						Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.entry_already_exist, Toast.LENGTH_LONG).show();
						database.close();
					}
					else
					{
						int numOfUpdatedRows = database.updateBlockWebsite(rowId,websiteName);
						if(numOfUpdatedRows > 0)
						{
							Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.changes_saved_successfully, Toast.LENGTH_LONG).show();
						}
						database.close();
						finish();
					}
				}
			}
		}
	};
}
