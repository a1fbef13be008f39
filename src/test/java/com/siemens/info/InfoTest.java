/*
 * Robolectric tests that open the info list from the main screen and check three things: that
 * items open the expected pages, that a large screen shows the list and the page together, and
 * that a page asks for the app password again after it goes to the background and after it is
 * recreated.
 */
package com.siemens.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.siemens.smartclient.SmartClient;
import com.siemens.smartclient.TestSupport;
import com.siemens.smartclient_us_lite.R;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	/**
	 * Starts the app with the given app password, clicks the info button, and builds the list
	 * activity from the intent that was started. An empty password means later screens show no
	 * login prompt.
	 */
	private InfoListActivity openList(String password) {
		SmartClient activity = TestSupport.firstStart(password).get();
		activity.findViewById(R.id.buttonInfo).performClick();
		Intent intent = TestSupport.nextStarted(activity);
		return Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
	}

	private ListView list(InfoListActivity activity) {
		// The list lives in the InfoListFragment inside the list activity, not in the activity
		// itself.
		return ((InfoListFragment) activity.getFragmentManager().findFragmentById(R.id.info_list)).getListView();
	}

	@Test
	public void listOpensAPage() {
		InfoListActivity activity = openList("");
		ListView list = list(activity);
		// The list has seven entries, and the third one, at position 2, is the privacy policy.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Privacy policy", list.getAdapter().getItem(2).toString());
		shadowOf(list).performItemClick(0);
		Intent detail = TestSupport.nextStarted(activity);
		// Position 0 maps to item_id "1", which the detail activity resolves to the local index
		// page.
		assertEquals("1", detail.getStringExtra("item_id"));
		InfoDetailActivity page = Robolectric.buildActivity(InfoDetailActivity.class, detail).setup().get();
		// Runs queued main-looper work before the WebView's last loaded URL is read.
		TestSupport.idle();
		WebView web = (WebView) page.findViewById(R.id.info_detail);
		assertEquals("file:///android_asset/doku_en/Index.htm", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensShowListAndPageSideBySide() {
		InfoListActivity activity = openList("");
		// Under the large qualifier, a click loads the page in the same activity: no new intent is
		// started.
		shadowOf(list(activity)).performItemClick(2);
		TestSupport.idle();
		assertNull(TestSupport.nextStarted(activity));
		WebView web = (WebView) activity.findViewById(R.id.info_detail);
		assertEquals("https://example.com/us/privacy", shadowOf(web).getLastLoadedUrl());
		// The fake back button finishes the whole two-pane activity.
		activity.findViewById(R.id.fakeBackButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPageAsksForThePasswordAgainWhenRecreatedWithThePromptOpen() {
		InfoListActivity activity = openList("pw");
		shadowOf(list(activity)).performItemClick(0);
		ActivityController<InfoDetailActivity> page = Robolectric.buildActivity(InfoDetailActivity.class,
				TestSupport.nextStarted(activity)).setup();
		// The background round trip is what makes the page lock and show the login prompt.
		page.pause().stop().restart().start().resume();
		AlertDialog login = TestSupport.dialog();
		assertTrue(login.isShowing());
		// A rotation recreates the page; the prompt comes back before anything else is usable.
		page.recreate();
		TestSupport.idle();
		AlertDialog again = TestSupport.dialog();
		// Recreation builds a new dialog instance, which must be showing again before the correct
		// password closes it.
		assertNotSame(login, again);
		assertTrue(again.isShowing());
		TestSupport.type(again, "pw");
		TestSupport.press(again, AlertDialog.BUTTON_POSITIVE);
		assertFalse(again.isShowing());
	}
}
