/*
 * Lists every installed application except this one, sorted by label ignoring case, with a switch
 * showing whether its package name is stored as allowed. Each row is a map of label, package name
 * and allowed flag, which a SimpleAdapter binds to the switch row layout. A tap flips the flag,
 * writes it to the prefs file at once and redraws the list. A package with no stored entry counts
 * as not allowed.
 */
package com.syviNia.parental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * The installed applications with a switch each, kept in the prefs file "applicationPreference"
 * (package name: true when allowed). An application that is not switched on is blocked while
 * ParentalService blocks applications; the main activity switches the system applications on.
 */
public class ApplicationList extends Activity
{
	/**
	 * Row map keys. The adapter binds them in this order to the name, description and switch
	 * views, so the package name shows as the row's description.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PACKAGE = "package";
	private static final String KEY_ALLOWED = "allowed";
	
	private SharedPreferences appPref;
	private SimpleAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("ApplicationList - create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_list);
		appPref = getSharedPreferences("applicationPreference", Context.MODE_PRIVATE);
		
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> applications = pm.getInstalledApplications(0);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (ApplicationInfo ai : applications)
		{
			// The app's own package is left out, so it can never be switched off from this list.
			if (ai.packageName.equals(getPackageName()))
			{
				continue;
			}
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(KEY_NAME, pm.getApplicationLabel(ai).toString());
			item.put(KEY_PACKAGE, ai.packageName);
			// A missing entry reads as false, so a newly installed application shows as off until
			// it is switched on.
			item.put(KEY_ALLOWED, appPref.getBoolean(ai.packageName, false));
			items.add(item);
		}
		Collections.sort(items, new Comparator<HashMap<String, Object>>()
		{
			public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs)
			{
				// Case is ignored, so "apple" sorts before "Banana".
				return ((String)lhs.get(KEY_NAME)).compareToIgnoreCase((String)rhs.get(KEY_NAME));
			}
		});
		
		adapter = new SimpleAdapter(this, items, R.layout.switch_list_row,
				new String[] { KEY_NAME, KEY_PACKAGE, KEY_ALLOWED },
				new int[] { R.id.tvSwitchName, R.id.tvSwitchDescription, R.id.chkSwitch });
		ListView lvApplicationList = (ListView)findViewById(R.id.lvApplicationList);
		lvApplicationList.setAdapter(adapter);
		lvApplicationList.setOnItemClickListener(new OnItemClickListener()
		{
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HashMap<String, Object> item = (HashMap<String, Object>)parent.getItemAtPosition(position);
				// Flips the row's own value rather than reading prefs again; the row map and the
				// prefs file stay equal because both are written in this handler.
				boolean allowed = !(Boolean)item.get(KEY_ALLOWED);
				// commit writes before returning, so ParentalService's next check already reads
				// the new value.
				appPref.edit().putBoolean((String)item.get(KEY_PACKAGE), allowed).commit();
				item.put(KEY_ALLOWED, allowed);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
