/*
 * onCreate looks up the item named by the item_id argument in DummyContent.ITEM_MAP, and
 * onCreateView loads that item's url into the WebView of the inflated layout.
 */
package com.siemens.info;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.siemens.smartclient_us_lite.R;

/**
 * One info page: the item named by the "item_id" argument, loaded in a WebView.
 */
public class InfoDetailFragment extends Fragment {

	private DummyContent.DummyItem mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("item_id")) {
			mItem = DummyContent.ITEM_MAP.get(getArguments().getString("item_id"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_info_detail, container, false);
		// With no argument, or with an id that is not in the map, mItem stays null and the WebView
		// is left empty.
		if (mItem != null) {
			((WebView) rootView.findViewById(R.id.info_detail)).loadUrl(mItem.url);
		}
		return rootView;
	}
}
