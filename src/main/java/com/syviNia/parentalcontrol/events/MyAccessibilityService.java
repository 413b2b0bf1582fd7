/*
 * On every accessibility event, and only while ParentalService.parentalMode names websites, it
 * searches the active window's view tree for a known address-bar id. It reduces that text to a
 * host and checks the host against Database. The allow list wins over everything, then comes the
 * block list, then the category. The category is taken from the cached host table, or else matched
 * against the app's site lists and then cached. A blocked host gives a toast and a press of Home.
 */
package com.syviNia.parentalcontrol.events;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;
import com.syviNia.parental.ParentalService;

/**
 * Reads the address a browser shows and, while ParentalService blocks websites, sends the browser
 * away from a site that the block list or a blocked category names, unless the allow list names it.
 */
public class MyAccessibilityService extends AccessibilityService
{
	/** The address bars of the browsers, by view id. */
	private static final String[] URL_BAR_IDS = { "com.android.chrome:id/url_bar",
			"com.android.browser:id/url", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
			"com.sec.android.app.sbrowser:id/location_bar_edit_text", "com.opera.browser:id/url_field" };
	
	@Override
	protected void onServiceConnected()
	{
		super.onServiceConnected();
		Database database = new Database(this);
		database.open();
		// Lets Database drop cache entries each time the service connects.
		database.clearUnusedCache();
		database.close();
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
		if (ParentalService.parentalMode != ParentalService.MODE_WEBSITE && ParentalService.parentalMode != ParentalService.MODE_BOTH)
		{
			return;
		}
		String url = findUrl(getRootInActiveWindow());
		if (url == null)
		{
			return;
		}
		String host = getHost(url);
		// Empty text, or text with a space such as a typed search, is not treated as a host.
		if (host.length() > 0 && !host.contains(" ") && isBlocked(host))
		{
			WriteLogToFile.write_general_log("MyAccessibilityService - block " + host, this);
			Toast.makeText(this, getString(R.string.website_s_is_blocked, host), Toast.LENGTH_LONG).show();
			performGlobalAction(GLOBAL_ACTION_HOME);
		}
	}
	
	@Override
	public void onInterrupt()
	{
	}
	
	/**
	 * Depth-first search from the root. The first node whose id is in URL_BAR_IDS and has text
	 * wins; a node with the id but no text is searched through its children.
	 */
	private String findUrl(AccessibilityNodeInfo node)
	{
		if (node == null)
		{
			return null;
		}
		String viewId = node.getViewIdResourceName();
		for (String id : URL_BAR_IDS)
		{
			if (id.equals(viewId) && node.getText() != null)
			{
				return node.getText().toString();
			}
		}
		for (int i = 0; i < node.getChildCount(); i++)
		{
			String url = findUrl(node.getChild(i));
			if (url != null)
			{
				return url;
			}
		}
		return null;
	}
	
	/**
	 * The host of an address, without scheme, port, path and a leading "www." or "m.", as the
	 * website pop-ups store names.
	 */
	private String getHost(String url)
	{
		String host = url.trim().toLowerCase();
		int index = host.indexOf("://");
		if (index >= 0)
		{
			host = host.substring(index + 3);
		}
		// The scheme is removed first, so the ':' left to cut is the port's. Each cut keeps only
		// the text before the first mark, so the order of the marks does not change the result.
		for (char end : new char[] { '/', '?', '#', ':' })
		{
			index = host.indexOf(end);
			if (index >= 0)
			{
				host = host.substring(0, index);
			}
		}
		if (host.startsWith("www."))
		{
			host = host.substring(4);
		}
		else if (host.startsWith("m."))
		{
			host = host.substring(2);
		}
		return host;
	}
	
	private boolean isBlocked(String host)
	{
		Database database = new Database(this);
		database.open();
		boolean blocked = false;
		if (!database.checkWebsiteWildCard(host))
		{
			if (database.checkBlockWebsiteWildCard(host))
			{
				blocked = true;
			}
			else
			{
				// A cached category skips the resource search. Only found categories are cached,
				// so an unknown host is searched again on every event.
				int categoryId = database.getCategoryId(host);
				if (categoryId == Database.NOT_FOUND)
				{
					categoryId = getKnownCategory(host);
					if (categoryId != Database.NOT_FOUND)
					{
						database.insertCacheEntry(host, categoryId);
					}
				}
				// NOT_FOUND, a category id missing from the table, or a status other than TRUE all
				// leave the host allowed.
				blocked = categoryId != Database.NOT_FOUND && database.checkCategoryId(categoryId)
						&& Boolean.TRUE.equals(database.getCategoryStatus(categoryId));
			}
		}
		database.close();
		return blocked;
	}
	
	/**
	 * The category of a host from the app's own list (R.array.website_category_sites, one line of
	 * sites per category, in the order of R.array.website_category_names), or NOT_FOUND.
	 */
	private int getKnownCategory(String host)
	{
		String[] categorySites = getResources().getStringArray(R.array.website_category_sites);
		for (int categoryId = 0; categoryId < categorySites.length; categoryId++)
		{
			for (String site : categorySites[categoryId].split(" "))
			{
				// Matches the site itself and its subdomains. For site "a.com", both "a.com" and
				// "x.a.com" match, but "ba.com" does not. The first category in array order wins.
				if (host.equals(site) || host.endsWith("." + site))
				{
					return categoryId;
				}
			}
		}
		return Database.NOT_FOUND;
	}
}
