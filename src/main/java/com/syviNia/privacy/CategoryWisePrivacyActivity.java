/*
 * Builds an expandable list whose groups are the privacy categories, each labelled with its count
 * of applications. The children of a group are the installed packages that request at least one
 * permission of that category. groups and children are filled in the same order, so in
 * onChildClick a group position indexes children directly to find the package to open. Everything
 * is built once in onCreate, so a change in installed packages shows only when the activity is
 * created again.
 */
package com.syviNia.privacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * Privacy advisor: the installed applications grouped by what the permissions they hold let them
 * do (R.array.privacy_category_names, with the permissions of each category in
 * R.array.privacy_category_permissions). An application opens its system details page.
 */
public class CategoryWisePrivacyActivity extends ExpandableListActivity
{
	private static final String KEY_NAME = "name";
	private static final String KEY_PACKAGE = "package";
	
	/**
	 * Kept as a field because onChildClick looks up the tapped package here by group and child
	 * position.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("CategoryWisePrivacyActivity - create", this);
		super.onCreate(savedInstanceState);
		
		String[] categoryNames = getResources().getStringArray(R.array.privacy_category_names);
		String[] categoryPermissions = getResources().getStringArray(R.array.privacy_category_permissions);
		PackageManager pm = getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		
		ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < categoryNames.length; i++)
		{
			// Each category's permissions are one space-separated string, at the same index as the
			// category's name.
			List<String> permissions = Arrays.asList(categoryPermissions[i].split(" "));
			ArrayList<HashMap<String, String>> applications = new ArrayList<HashMap<String, String>>();
			for (PackageInfo pi : packages)
			{
				// A package that requests no permissions has a null array and fits no category.
				if (pi.requestedPermissions == null)
				{
					continue;
				}
				for (String permission : pi.requestedPermissions)
				{
					if (permissions.contains(permission))
					{
						HashMap<String, String> application = new HashMap<String, String>();
						application.put(KEY_NAME, pm.getApplicationLabel(pi.applicationInfo).toString());
						application.put(KEY_PACKAGE, pi.packageName);
						applications.add(application);
						// Stops at the first matching permission, so a package appears at most
						// once in a group, though it may appear in several groups.
						break;
					}
				}
			}
			HashMap<String, String> group = new HashMap<String, String>();
			// E.g. a category named Camera with 3 matching packages shows as "Camera (3)".
			group.put(KEY_NAME, categoryNames[i] + " (" + applications.size() + ")");
			groups.add(group);
			children.add(applications);
		}
		
		setListAdapter(new SimpleExpandableListAdapter(this,
				groups, android.R.layout.simple_expandable_list_item_1, new String[] { KEY_NAME }, new int[] { android.R.id.text1 },
				children, android.R.layout.simple_list_item_1, new String[] { KEY_NAME }, new int[] { android.R.id.text1 }));
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		String packageName = children.get(groupPosition).get(childPosition).get(KEY_PACKAGE);
		// The package: URI opens that package's system details page.
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
		return true;
	}
}
