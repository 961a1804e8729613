/*
 * Drives the materials screens as a logged-in doctor: DatumActivity's tabs, paging row and
 * department filter, what a tap on an item leads to (a wifi prompt, DownloadActivity, a video page
 * or opening a file already downloaded), and DownloadActivity saving and opening a file or
 * failing. The department tree is loaded before the activity starts, because the filter submenu is
 * built from it. Tab and submenu buttons go through tap, which runs the main looper ahead of the
 * click, while list rows are clicked directly on views built by the adapter.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class DatumTest extends AppTestBase {
	/**
	 * Prompt shown on a tap when no wifi connection is reported; it comes back until the test
	 * fakes a connected wifi.
	 */
	static final String WIFI = "设备没有连接wifi，您确定要继续下载吗？";

	/** Logged in, with the department tree loaded as SplashActivity does at start. */
	static <T extends Activity> T openWithDepartments(Class<T> cls) throws Exception {
		loginDoctor();
		UserDataManager.getInstance().requestForDepartmentInfo();
		// Waits for "children" in the tree, which the submenu's department rows need.
		waitUntil(() -> UserDataManager.getInstance().getDepartmentInfo().has("children"));
		return start(cls);
	}

	/** Opens the right-button submenu and picks the row with this name. */
	static void pickDepartment(BaseActivity a, String name) {
		tap(a.findViewById(R.id.base_right_button));
		assertEquals(View.VISIBLE, a.view_subMenu.getVisibility());
		ViewGroup rows = a.view_subMenu.findViewById(R.id.linearLayout3);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString().equals(name)) {
				rows.getChildAt(i).performClick();
				// The submenu closes once a row is picked; if no row's first child has this name,
				// the test fails.
				assertEquals(View.GONE, a.view_subMenu.getVisibility());
				return;
			}
		}
		fail("no submenu row " + name);
	}

	/** Clicks after half a second, past BaseActivity.canClick's guard. */
	static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		v.performClick();
	}

	static View row(ListView lv, int pos) {
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Row titles (textView1), "more" for the paging row. */
	static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<>();
		// Gives an empty list when there is no list view, so waits can call it before the layout
		// exists.
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
			TextView t = row(lv, i).findViewById(R.id.textView1);
			out.add(t == null ? "more" : t.getText().toString());
		}
		return out;
	}

	private static List<String> titles(Activity a) {
		return titles((ListView) a.findViewById(R.id.listview));
	}

	private static int count(Activity a) {
		ListView lv = a.findViewById(R.id.listview);
		return lv == null ? 0 : lv.getAdapter().getCount();
	}

	private static View row(Activity a, int pos) {
		return row((ListView) a.findViewById(R.id.listview), pos);
	}

	@Test
	public void materialsTabsPageAndFilterByDepartment() throws Exception {
		DatumActivity a = openWithDepartments(DatumActivity.class);
		// The start tab shows 20 items plus a paging row, 21 in all.
		waitUntil(() -> count(a) == 21);
		assertEquals("高血压规范化诊疗讲义", titles(a).get(0));
		assertEquals("more", titles(a).get(20));
		row(a, 20).performClick();
		waitUntil(() -> row(a, 20).findViewById(R.id.textView1) != null);
		assertEquals(21, count(a));
		// After paging, the count stays 21 and row 20 now carries a title.
		assertEquals("老年综合评估讲义", titles(a).get(20));
		tap(a.findViewById(R.id.Button01));
		waitUntil(() -> count(a) == 3);
		assertEquals("基层诊疗指南（2024）", titles(a).get(0));
		pickDepartment(a, "外科");
		waitUntil(() -> count(a) == 1);
		assertEquals("急诊处置流程", titles(a).get(0));
		tap(a.findViewById(R.id.Button02));
		// Button02 shows 21 rows without a filter (as the next test sees), but 6 here, so the
		// surgery filter carries over to other tabs.
		waitUntil(() -> count(a) == 6);
	}

	@Test
	public void tapAsksForWifiThenDownloadsPlaysOrOpensLocalFile() throws Exception {
		DatumActivity a = openWithDepartments(DatumActivity.class);
		waitUntil(() -> count(a) == 21);
		row(a, 0).performClick();
		waitForDialog(WIFI).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining the prompt starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		row(a, 0).performClick();
		waitForDialog(WIFI).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent dl = waitForStarted(a, DownloadActivity.class);
		assertEquals(UserDataManager.SERVER_URL + "/files/datum/d01.pdf", dl.getStringExtra("url"));
		// The pdf item reaches DownloadActivity with fileType "4", alongside its full url and file
		// name.
		assertEquals("4", dl.getStringExtra("fileType"));
		assertEquals("d01.pdf", dl.getStringExtra("fileName"));

		String local = UserDataManager.getInstance().getLocalDownloadFullPath("d01.pdf");
		new File(local).createNewFile();
		// Once the file exists at its local download path, a tap opens it directly with
		// ACTION_VIEW and the pdf MIME type, with no prompt; passing null skips the class check.
		row(a, 0).performClick();
		assertOpened(waitForStarted(a, null), local, "application/pdf");

		tap(a.findViewById(R.id.Button03));
		waitUntil(() -> count(a) == 2);
		row(a, 0).performClick();
		waitForDialog(WIFI).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Video items open WebviewActivity on a page url with the item id, titled for video,
		// rather than being downloaded.
		Intent video = waitForStarted(a, WebviewActivity.class);
		assertEquals(UserDataManager.SERVER_URL + "/page/video?id=25", video.getStringExtra("url"));
		assertEquals("视频", video.getStringExtra("title"));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports wifi as connected; from here on taps must start screens without a prompt.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		row(a, 1).performClick();
		assertEquals(UserDataManager.SERVER_URL + "/page/video?id=26", waitForStarted(a, WebviewActivity.class).getStringExtra("url"));
		tap(a.findViewById(R.id.Button02));
		waitUntil(() -> count(a) == 21);
		row(a, 2).performClick();
		assertEquals("3", waitForStarted(a, DownloadActivity.class).getStringExtra("fileType"));
		// No new alert dialog appeared after this point, so neither the video nor the download
		// asked about wifi.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void assertOpened(Intent open, String path, String mime) {
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(path, open.getData().getPath());
		assertEquals(mime, open.getType());
	}

	private static DownloadActivity download(String file, String type) {
		return start(DownloadActivity.class, "url", UserDataManager.SERVER_URL + "/files/datum/" + file,
				"fileType", type, "fileName", file);
	}

	@Test
	public void downloadShowsProgressRenamesAndOpensByType() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadActivity a = download("d02.doc", "1");
		String local = UserDataManager.getInstance().getLocalDownloadFullPath("d02.doc");
		// With storage mounted, fileType "1" ends with the saved file opened as application/msword
		// and the screen finishing.
		assertOpened(waitForStarted(a, null), local, "application/msword");
		assertTrue(a.isFinishing());
		assertTrue(new String(Files.readAllBytes(new File(local).toPath()), StandardCharsets.UTF_8).contains("糖尿病综合管理讲义"));
		// The download is written to the path plus "~" and then renamed, so no file with that
		// suffix is left.
		assertFalse(new File(local + "~").exists());
		waitUntil(() -> text(a, R.id.textView1).equals("下载中 100%"));
	}

	@Test
	public void downloadWithoutStorageOrFileSaysSoAndCloses() throws Exception {
		DownloadActivity a = download("d02.doc", "1");
		// With storage not mounted the download stops at this dialog, and confirming closes the
		// screen.
		waitForDialog("没有检查到存储卡").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(a.isFinishing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadActivity missing = download("gone.doc", "1");
		waitUntil(missing::isFinishing);
		assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast());
		// A missing file gives a failure toast and a closed screen, and leaves no "~" file behind.
		assertFalse(new File(UserDataManager.getInstance().getLocalDownloadFullPath("gone.doc") + "~").exists());
	}
}
