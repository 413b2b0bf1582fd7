/*
 * Popup for adding a website to the exclusion list or renaming an existing exclusion, chosen by
 * the KEY_TYPE intent extra. Like the block-list popup, onCreate builds the dialog in the shared
 * comon_pupup frame, keeps Save disabled while the field is blank, and in change mode loads the
 * name of row KEY_ROW_ID. On save, the name is trimmed, one URL prefix is stripped, and names with
 * spaces are rejected. Both add and change check for duplicates with checkWebsite before writing.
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

public class AddWebsitePopupActivity extends Activity
{
	Button btnSave;
	EditText edtWebsiteName;
	
	public static String KEY_TYPE = "type";
	/**
	 * Remains 0, equal to TYPE_GENERAL, when there is no KEY_TYPE extra, so saving then adds a new
	 * exclusion.
	 */
	private int type;
	
	public static String KEY_ROW_ID = "row_id";
	private long rowId;
	
	public static int TYPE_GENERAL = 0;
	public static int TYPE_CHANGE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("AddWebsitePopupActivity - create", AddWebsitePopupActivity.this);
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
		tvAddWebsiteDialog.setText(getString(R.string.add_url_of_a_specific_website)+"\n"+getString(R.string.note)+" : "+getString(R.string.the_excluded_website_will_not_be_filtered_)+"\n"+getString(R.string.example)+" : "+getString(R.string.www_google_com));
		
		Button btnClose=(Button)findViewById(R.id.btnCloseCommon);
		btnClose.setVisibility(View.GONE);
		
		TextView title=(TextView)findViewById(R.id.commonTitleId);
		title.setText(R.string.add_exclusion);
		
		btnSave=(Button)findViewById(R.id.btnOkCommon);
		btnSave.setText(getString(R.string.save));
		// Disabled until the watcher below sees non-blank trimmed text. In change mode, the name
		// loaded later fires the watcher and enables Save.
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
				WriteLogToFile.write_general_log("AddWebsitePopupActivity - afterTextChanged", AddWebsitePopupActivity.this);
				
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
				// Save needs this row id later, because it updates this same row.
				rowId = bundle.getLong(KEY_ROW_ID);
				Database database = new Database(AddWebsitePopupActivity.this);
				database.open();
				Cursor cur = database.getWebsite(rowId);
				cur.moveToFirst();
				int colIndex = cur.getColumnIndex("websiteName");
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
			WriteLogToFile.write_general_log("AddWebsitePopupActivity - save", AddWebsitePopupActivity.this);
			
			Database database = new Database(AddWebsitePopupActivity.this);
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
			else if (websiteName.startsWith("https://")) 
			{
				websiteName = websiteName.replaceFirst("https://", "");
			}
			
			// A space anywhere in the name is rejected, and the dialog stays open.
			if(websiteName != null && websiteName.contains(" "))
			{
					Toast.makeText(AddWebsitePopupActivity.this, getString(R.string.failed_space_not_allowed_in_website), Toast.LENGTH_LONG).show();
					database.close();
			}
			else
			{
				// In add mode the dialog closes in every outcome, including when the name already
				// exists or the insert returns Database.ERROR.
				if(type == TYPE_GENERAL)
				{
					boolean exists = database.checkWebsite(websiteName);
					if (exists)
					{
						Toast.makeText(AddWebsitePopupActivity.this, R.string.entry_already_exist, Toast.LENGTH_LONG).show();
					}
					else
					{
						int addWebsite = database.addWebsite(websiteName);
						// The success message appears only when addWebsite does not return
						// Database.ERROR.
						if (addWebsite != Database.ERROR) 
						{
							Toast.makeText(AddWebsitePopupActivity.this, R.string.website_name_added_to_the_list, Toast.LENGTH_LONG).show();
						}
					}
					database.close();
					finish();
				}
				else if(type == TYPE_CHANGE)
				{
					// In change mode a duplicate keeps the dialog open for editing. Otherwise the
					// loaded row is renamed, and the dialog closes whether or not a row changed.
					boolean exists = database.checkWebsite(websiteName);
					if (exists)
					{
						Toast.makeText(AddWebsitePopupActivity.this, R.string.entry_already_exist, Toast.LENGTH_LONG).show();
						database.close();
					}
					else
					{
						int numOfUpdatedRows = database.updateWebsite(rowId,websiteName);
						if(numOfUpdatedRows > 0)
						{
							Toast.makeText(AddWebsitePopupActivity.this, R.string.changes_saved_successfully, Toast.LENGTH_LONG).show();
						}
						database.close();
						finish();
					}
				}
			}
		}
	};
}
