/*
 * Exercises the home tab's ad banner and the entry buttons of the main screen. Helpers look up the
 * current LeftMainFragment and cancel its timer, so each test advances the banner by calling
 * task.run itself. They also check that the pager pages and indicator dots match the server's ad
 * list, with every page showing the picture saved under the MD5 of its imageHref. Tests cover
 * download and paging, downloads finishing out of order through BackendServer.hold, later launches
 * with one picture deleted, switching to the tab that loads type 2 ads, and the buttons that start
 * other screens.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import backend.BackendServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainScreenTest extends AppTestBase {
	/**
	 * Looks the fragment up again on each call, so after a tab switch it returns the new instance,
	 * which the tests compare by identity.
	 */
	private LeftMainFragment tab(MainActivity main) {
		LeftMainFragment tab = (LeftMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
		tab.timer.cancel(); // the test runs the timer task itself
		return tab;
	}

	private static ViewPager pager(LeftMainFragment tab) {
		return (ViewPager) tab.getView().findViewById(R.id.viewPager);
	}

	private static int focusedDot(LeftMainFragment tab) {
		// Returns the first dot whose background was created from page_indicator_focused, or -1
		// when none is.
		for (int i = 0; i < tab._viewGroup.getChildCount(); i++) {
			if (shadowOf(tab._viewGroup.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.page_indicator_focused) {
				return i;
			}
		}
		return -1;
	}

	private static String adFile(JSONArray ads, int i) throws Exception {
		// Saved pictures are named by the MD5 of their imageHref, turned into a full local path.
		return UserDataManager.getInstance().getLocalFileFullPath(ActivityToolkit.MD5.getMD5(ads.getJSONObject(i).getString("imageHref")));
	}

	/** One page an ad, page i showing ad i's saved picture. */
	private static boolean showsAds(LeftMainFragment tab, JSONArray ads) {
		ViewPager pager = pager(tab);
		try {
			for (int i = 0; i < ads.length(); i++) {
				// Builds the page for position i; a wrong view type or missing drawable throws
				// into the catch, so the wait keeps polling.
				ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
				if (!adFile(ads, i).equals(shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromPath())) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		// Also requires exactly one page and one dot per ad, so an extra or missing page fails
		// even when every shown picture matches.
		return pager.getAdapter().getCount() == ads.length() && tab._viewGroup.getChildCount() == ads.length();
	}

	@Test
	public void bannersDownloadAdvanceAndOpenTheirPage() throws Exception {
		loginDoctor();
		MainActivity main = start(MainActivity.class);
		LeftMainFragment tab = tab(main);
		ViewPager pager = pager(tab);
		waitUntil(() -> pager.getAdapter().getCount() == 3);
		// Three pages for the type 1 ads need three dots.
		assertEquals(3, tab._viewGroup.getChildCount());
		JSONArray ads = api("advertisement/getad", "type", "1").getJSONArray("data");
		for (int i = 0; i < ads.length(); i++) {
			// Every picture must already be saved with non-zero length.
			assertTrue(new File(adFile(ads, i)).length() > 0);
		}

		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		Intent web = waitForStarted(main, WebviewActivity.class);
		JSONObject ad = ads.getJSONObject(0);
		assertEquals(ad.getString("href"), web.getStringExtra("url"));
		assertEquals(ad.getString("adName"), web.getStringExtra("title"));

		// Starting on page 0, each tick moves one page and wraps after the last: 0 to 1, 1 to 2,
		// then 2 back to 0, with the focused dot following.
		int[] expected = { 1, 2, 0 };
		for (int page : expected) {
			tab.task.run();
			waitUntil(() -> pager.getCurrentItem() == page);
			assertEquals(page, focusedDot(tab));
		}

		main.findViewById(R.id.btn_tab3).performClick();
		// btn_tab3 swaps in a new fragment; the wait needs its ad data loaded and its fileCount
		// back to 0.
		waitUntil(() -> tab(main) != tab && tab(main)._dataArray != null && tab(main).fileCount == 0);
		assertEquals(api("advertisement/getad", "type", "2").getString("data"), tab(main)._dataArray.toString());
		// The type 2 answer has two ads, so two pages.
		assertEquals(2, pager(tab(main)).getAdapter().getCount());
	}

	@Test
	public void bannerPageShowsAndOpensItsOwnAdWhicheverDownloadFinishesFirst() throws Exception {
		loginDoctor();
		// The returned latch keeps the answer for ad_1.png until it is counted down, so ad 1's
		// picture arrives after the others.
		CountDownLatch firstPicture = BackendServer.hold("/files/img/ad_1.png");
		MainActivity main = start(MainActivity.class);
		LeftMainFragment tab = tab(main);
		waitUntil(() -> tab.fileCount == 1); // ads 2 and 3 are in, ad 1 is last
		firstPicture.countDown();
		ViewPager pager = pager(tab);
		JSONArray ads = api("advertisement/getad", "type", "1").getJSONArray("data");
		waitUntil(() -> showsAds(tab, ads));
		// Each page must both show and open its own ad, whatever order the downloads finished in.
		for (int i = 0; i < ads.length(); i++) {
			((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
			assertEquals(ads.getJSONObject(i).getString("href"), waitForStarted(main, WebviewActivity.class).getStringExtra("url"));
		}
	}

	@Test
	public void laterLaunchWithOneAdPictureMissingShowsEveryAdOnceItHasDownloaded() throws Exception {
		loginDoctor();
		JSONArray ads = api("advertisement/getad", "type", "1").getJSONArray("data");
		LeftMainFragment first = tab(start(MainActivity.class));
		waitUntil(() -> showsAds(first, ads)); // all three pictures saved
		// Deletes one picture per pass, so each of the three positions is tried as the missing
		// one.
		for (int missing = 0; missing < ads.length(); missing++) {
			assertTrue(new File(adFile(ads, missing)).delete());
			MainActivity main = start(MainActivity.class);
			LeftMainFragment tab = tab(main);
			// Also waits for _isdownloadingfiles to be false, so the tab switch comes after the
			// download has finished.
			waitUntil(() -> showsAds(tab, ads) && !tab._isdownloadingfiles);
			main.findViewById(R.id.btn_tab3).performClick();
			waitUntil(() -> tab(main) != tab);
			main.findViewById(R.id.btn_tab1).performClick();
			// Returning to tab 1 must bring back the same fragment instance, still showing every
			// ad.
			waitUntil(() -> tab(main) == tab && showsAds(tab, ads));
		}
	}

	@Test
	public void entriesOpenTheirScreens() throws Exception {
		MainActivity main = start(MainActivity.class);
		tab(main);
		int[] ids = { R.id.btn_trains, R.id.btn_datum, R.id.btn_consultations, R.id.btn_doctors, R.id.btn_score,
				R.id.btn_feedback, R.id.btn_userinfo, R.id.btn_setting };
		Class<?>[] screens = { TrainsActivity.class, DatumActivity.class, ConsultationsActivity.class,
				ConsultationDoctorActivity.class, MyScoreActivity.class, FeedBackActivity.class,
				ModifyUserInfoActivity.class, SettingActivity.class };
		// ids and screens are parallel arrays: button i must start screen i.
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			waitForStarted(main, screens[i]);
		}
	}
}
