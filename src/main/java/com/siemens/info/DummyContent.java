/*
 * Builds a fixed list of seven info entries, each with an id, a localized title and a URL, when
 * the class is first loaded. Five of them point at bundled HTML pages under a localized asset
 * folder. Two of them, the imprint and the privacy policy, get a URL chosen by whether the app
 * defines a bool resource named "usversion". Every entry goes through addItem, which keeps the
 * display-ordered list and the lookup map by id in step. The static block needs
 * AppResources.getContext() to return a usable context before anything touches this class.
 */
package com.siemens.info;

import android.content.Context;

import com.siemens.smartclient_us_lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyContent {
	
	/**
	 * Entries in insertion order, ids "1" to "7", used for display order.
	 */
	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();
	
	/**
	 * Same entries keyed by id for lookup. A repeated id would replace the map entry but leave
	 * both in the list.
	 */
	public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();
	
	static {
		
		Context appContext = AppResources.getContext();
		// The asset path is built by placing the localized_asset string between the "doku" folder
		// prefix and the file name, so each language needs its own folder holding Index.htm.
		addItem(new DummyItem("1",
				appContext.getResources().getString(R.string.info_manual_name),
				"file:///android_asset/doku" + appContext.getResources().getString(R.string.localized_asset) +"/Index.htm"));

		addItem(new DummyItem( "2", 
				appContext.getResources().getString(R.string.info_imprint), 
				findUrlForBuildVersion(appContext,2)));

		addItem(new DummyItem( "3", 
				appContext.getResources().getString(R.string.info_private_policy), 
				findUrlForBuildVersion(appContext,3)));

		addItem(new DummyItem( "4", 
				appContext.getResources().getString(R.string.info_terms_of_use), 
				"file:///android_asset/doku" + appContext.getResources().getString(R.string.localized_asset) +"/TermsOfUse.htm"));

		addItem(new DummyItem( "5", 
				appContext.getResources().getString(R.string.info_security_name) , 
				"file:///android_asset/doku" + appContext.getResources().getString(R.string.localized_asset) +"/SecurityDisclaimer.htm"));

		addItem(new DummyItem( "6", 
				appContext.getResources().getString(R.string.info_changelog_name), 
				"file:///android_asset/doku" + appContext.getResources().getString(R.string.localized_asset) +"/Changelog.htm"));

		addItem(new DummyItem( "7", 
				appContext.getResources().getString(R.string.info_license_name), 
				"file:///android_asset/doku" + appContext.getResources().getString(R.string.localized_asset) +"/License.htm"));
	}
	
	private static String findUrlForBuildVersion(Context context, int menuID)
	{
		String url = "";
		// getIdentifier returns 0 when no such resource exists. The US choice therefore depends
		// only on whether the resource is defined, not on its true or false value.
		int boolId = context.getResources().getIdentifier("usversion", "bool", context.getPackageName());
		boolean mUSVersion = (boolId != 0);
		
		// Only menu ids 2 and 3 are handled. Any other id leaves url as the empty string. For
		// example, id 2 with the resource present yields info_imprint_us_url, and id 3 without it
		// yields info_private_policy_url.
		switch(menuID)
		{
		case 2: //Imprint URL
			if( mUSVersion )
			{
				url = context.getResources().getString(R.string.info_imprint_us_url);
			}
			else
			{
				url = context.getResources().getString(R.string.info_imprint_url);
			}
		break;
		case 3: //private policy
			if( mUSVersion )
			{
				url = context.getResources().getString(R.string.info_private_policy_us_url);
			}
			else
			{
				url = context.getResources().getString(R.string.info_private_policy_url);
			}
		break;
		}
		return url;
	}
	
	/**
	 * Adds to both collections in one place so the list and the map cannot drift apart.
	 */
	private static void addItem(DummyItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}

	/**
	 * A dummy item representing a piece of content.
	 */
	public static class DummyItem {
		public String id;
		public String url;
		public String name;

		/**
		 * The content argument becomes the display name.
		 */
		public DummyItem(String id, String content, String url) {
			this.id = id;
			this.name = content;
			this.url = url;
		}

		/**
		 * Returns only the name, so anything that prints the item shows its title rather than its
		 * id or URL.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
}
