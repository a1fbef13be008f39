package com.siemens.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.siemens.smartclient.SmartClient;
import com.siemens.smartclient.TestSupport;
import com.siemens.smartclient_us_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private InfoListActivity openList() {
		SmartClient activity = TestSupport.firstStart("").get();
		activity.findViewById(R.id.buttonInfo).performClick();
		Intent intent = TestSupport.nextStarted(activity);
		return Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
	}

	private ListView list(InfoListActivity activity) {
		return ((InfoListFragment) activity.getFragmentManager().findFragmentById(R.id.info_list)).getListView();
	}

	@Test
	public void listOpensAPage() {
		InfoListActivity activity = openList();
		ListView list = list(activity);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Privacy policy", list.getAdapter().getItem(2).toString());
		shadowOf(list).performItemClick(0);
		Intent detail = TestSupport.nextStarted(activity);
		assertEquals("1", detail.getStringExtra("item_id"));
		InfoDetailActivity page = Robolectric.buildActivity(InfoDetailActivity.class, detail).setup().get();
		TestSupport.idle();
		WebView web = (WebView) page.findViewById(R.id.info_detail);
		assertEquals("file:///android_asset/doku_en/Index.htm", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensShowListAndPageSideBySide() {
		InfoListActivity activity = openList();
		shadowOf(list(activity)).performItemClick(2);
		TestSupport.idle();
		assertNull(TestSupport.nextStarted(activity));
		WebView web = (WebView) activity.findViewById(R.id.info_detail);
		assertEquals("https://example.com/us/privacy", shadowOf(web).getLastLoadedUrl());
		activity.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
