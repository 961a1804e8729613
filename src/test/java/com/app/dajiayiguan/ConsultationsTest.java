/*
 * Drives the consultation screens as a logged-in doctor against the backend: the list activity
 * with its tab buttons and paging row, the details activity with its replies, attention star,
 * reply sending with camera pictures, picture deletion, copying and @ names, and the
 * new-consultation form. The row helpers build rows through the adapter rather than reading
 * laid-out children, so any position can be inspected whether or not it is on screen. openC01 is
 * the usual starting point for details tests, and addPicture stands in for the camera round trip.
 * Because answers come back on the main looper, nearly every check waits with waitUntil instead of
 * asserting at once.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ConsultationsTest extends AppTestBase {
	@Before
	public void doctor() throws Exception {
		loginDoctor();
		ConsultationDetailsActivity.lastEditText = "";
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/**
	 * Returns -1 while the list is not in the layout, so a waitUntil comparing with a row count
	 * just keeps waiting.
	 */
	static int count(Activity a, int id) {
		ListView lv = list(a, id);
		return lv == null ? -1 : lv.getAdapter().getCount();
	}

	static View row(Activity a, int id, int pos) {
		// Asks the adapter for a new view with nothing to recycle, so clicks on it reach only the
		// listeners the adapter puts on that view.
		ListView lv = list(a, id);
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** The row's text view, or null (a "more" row has none). */
	static String rowText(Activity a, int id, int pos, int textId) {
		TextView tv = (TextView) row(a, id, pos).findViewById(textId);
		return tv == null ? null : tv.getText().toString();
	}

	/** Shows a tab of ConsultationsActivity and waits for n rows, the first with this title. */
	static void tab(ConsultationsActivity a, int button, int n, String first) throws Exception {
		// Both the count and the first title are awaited because two tabs can have the same count:
		// Button03 and Button04 each give 2 rows, told apart only by their first title.
		a.findViewById(button).performClick();
		waitUntil(() -> count(a, R.id.listview) == n && first.equals(rowText(a, R.id.listview, 0, R.id.textView1)));
	}

	/** Opens C01 from the "mine" tab as a user does; its 22 replies give a full first page. */
	static ConsultationDetailsActivity openC01() throws Exception {
		ConsultationsActivity a = start(ConsultationsActivity.class);
		// The "mine" tab lists 9 consultations with C01 first, so row 0 is C01.
		tab(a, R.id.Button02, 9, "反复胸闷一月");
		row(a, R.id.listview, 0).performClick();
		Intent details = waitForStarted(a, ConsultationDetailsActivity.class);
		// Under Robolectric the started activity is only recorded as an intent, so the details
		// screen has to be built from that intent here.
		ConsultationDetailsActivity d = Robolectric.buildActivity(ConsultationDetailsActivity.class, details).setup().get();
		// 22 rows is the consultation's header row, a first page of 20 replies and a trailing
		// paging row (row 21, which has no textView2).
		waitUntil(() -> count(d, R.id.listView1) == 22);
		return d;
	}

	/** Picks a w x h picture for a slot through the camera choice. */
	static void addPicture(ConsultationDetailsActivity d, int slot, int w, int h) throws Exception {
		// Storage is marked mounted and the provider is registered under the "media" authority
		// before the slot is clicked, so both are in place when the choice dialog starts the
		// camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		d.findViewById(slot).performClick();
		// Button01 of the choice dialog is the camera option, as the IMAGE_CAPTURE check below
		// confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		Intent camera = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The picture is written where the app reads its capture, before the result arrives; the
		// result intent itself is empty, so the app must take the picture from this file. The w x
		// h size lets later checks tell the pictures apart.
		File f = new File(UserDataManager.getInstance().getCacheStoragePath(), "camara_tmp.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/** The device's media scanner: starting the camera with a file Uri asks it for a content Uri (targetSdk 19). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Only call does work: it puts a file Uri for the path given as arg under EXTRA_STREAM.
		 * The other overrides are stubs that the abstract ContentProvider requires.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void tabsShowTheirTypesAndOpenDetailsAndNewApplication() throws Exception {
		ConsultationsActivity a = start(ConsultationsActivity.class);
		waitUntil(() -> count(a, R.id.listview) == 2);
		// The tab shown at start has 2 rows, led by the same title that Button04 shows in the test
		// further down.
		assertEquals("上腹痛伴黑便", rowText(a, R.id.listview, 0, R.id.textView1));
		tab(a, R.id.Button03, 2, "反复胸闷一月");
		tab(a, R.id.Button02, 9, "反复胸闷一月");
		row(a, R.id.listview, 0).performClick();
		Intent details = waitForStarted(a, ConsultationDetailsActivity.class);
		// The details screen is told which consultation to show by its number under "cNo".
		assertEquals("C01", details.getStringExtra("cNo"));
		// The right button opens a menu whose first row starts ConsultationReplyActivity, the same
		// screen that serves as the new-consultation form.
		a.findViewById(R.id.base_right_button).performClick();
		ViewGroup menu = (ViewGroup) a.findViewById(R.id.linearLayout3);
		assertEquals("发起申请", ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
		waitForStarted(a, ConsultationReplyActivity.class);
	}

	@Test
	public void retappingTheShownTabKeepsItsOwnRows() throws Exception {
		ConsultationsActivity a = start(ConsultationsActivity.class);
		tab(a, R.id.Button03, 2, "反复胸闷一月");
		// Tapping the tab already shown must not disturb later switches: each tab below must still
		// come up with its own count and first title.
		a.findViewById(R.id.Button03).performClick();
		tab(a, R.id.Button02, 9, "反复胸闷一月");
		tab(a, R.id.Button03, 2, "反复胸闷一月");
	}

	@Test
	public void eachTabKeepsItsOwnRowsWhenAnAnswerArrivesAfterATabSwitch() throws Exception {
		// The latch holds the backend's answer to the first list request, the one the activity
		// sends when it starts, until countDown.
		CountDownLatch first = BackendServer.hold("/medical/api/1.0/consultation/get_consultation_list");
		ConsultationsActivity a = start(ConsultationsActivity.class);
		tab(a, R.id.Button03, 2, "反复胸闷一月");
		// back on the first tab while its first answer is still held: it asks again
		tab(a, R.id.Button04, 2, "上腹痛伴黑便");
		tab(a, R.id.Button03, 2, "反复胸闷一月");
		// Releasing the held answer after switching to Button03 makes it arrive late;
		// waitForAnswers makes sure it has been handled before the count is checked, so it must
		// not have replaced Button03's 2 rows.
		first.countDown();
		waitForAnswers();
		assertEquals(2, count(a, R.id.listview));
		tab(a, R.id.Button04, 2, "上腹痛伴黑便");
	}

	@Test
	public void moreRowPagesAndIsReplacedByTheNextPage() throws Exception {
		ConsultationsActivity a = start(ConsultationsActivity.class);
		// Button01 shows 20 consultations plus a paging row, 21 rows, and the paging row at
		// position 20 has no title.
		tab(a, R.id.Button01, 21, "反复胸闷一月");
		assertNull(rowText(a, R.id.listview, 20, R.id.textView1));
		row(a, R.id.listview, 20).performClick();
		// The wait ends once the last row has a title, that is, once the paging row has been
		// replaced by content; the count then stays at 21.
		waitUntil(() -> rowText(a, R.id.listview, count(a, R.id.listview) - 1, R.id.textView1) != null);
		assertEquals(21, count(a, R.id.listview));
	}

	@Test
	public void newConsultationNeedsTitleAndContentThenIsListed() throws Exception {
		ConsultationReplyActivity r = start(ConsultationReplyActivity.class);
		// Checks come in order: an empty title is reported first, then empty content, and the
		// screen stays open after each.
		r.findViewById(R.id.button1).performClick();
		waitForDialog("标题不能为空");
		((EditText) r.findViewById(R.id.editText1)).setText("咳嗽两周");
		r.findViewById(R.id.button1).performClick();
		waitForDialog("内容不能为空");
		((EditText) r.findViewById(R.id.editText2)).setText("干咳两周，请会诊。");
		r.findViewById(R.id.button1).performClick();
		waitUntil(r::isFinishing);
		// A freshly started list's "mine" tab grows from 9 to 10 rows, with the new consultation
		// first.
		tab(start(ConsultationsActivity.class), R.id.Button02, 10, "咳嗽两周");
	}

	@Test
	public void detailsShowRepliesByTypePageAndOpenPeopleAndPictures() throws Exception {
		ConsultationDetailsActivity d = openC01();
		assertEquals("反复胸闷一月", rowText(d, R.id.listView1, 0, R.id.textView1));
		assertEquals("会诊中心回复", rowText(d, R.id.listView1, 1, R.id.TextView05));
		assertEquals("发起人回复", rowText(d, R.id.listView1, 12, R.id.TextView05));
		assertEquals("医生评论", rowText(d, R.id.listView1, 19, R.id.TextView05));
		// A comment row's name opens user 2, and the header's starter (textView3) opens user 1,
		// both passed as the int extra "id".
		row(d, R.id.listView1, 19).findViewById(R.id.textView1).performClick();
		assertEquals(2, waitForStarted(d, UserInfoActivity.class).getIntExtra("id", 0));
		row(d, R.id.listView1, 0).findViewById(R.id.textView3).performClick();
		assertEquals(1, waitForStarted(d, UserInfoActivity.class).getIntExtra("id", 0));
		row(d, R.id.listView1, 0).findViewById(R.id.imageView3).performClick();
		Intent pics = waitForStarted(d, PageViewActivity.class);
		// The header's pictures and a reply's pictures each reach PageViewActivity as one
		// "hrefsAry" string.
		assertTrue(pics.getStringExtra("hrefsAry").contains("pic_c01.png"));
		row(d, R.id.listView1, 1).findViewById(R.id.imageView3).performClick();
		assertTrue(waitForStarted(d, PageViewActivity.class).getStringExtra("hrefsAry").contains("pic_r1.png"));
		// Unlike the consultations list, paging here appends: the paging row at 21 gives way to 23
		// rows, the new last one being the 21st opinion.
		assertNull(rowText(d, R.id.listView1, 21, R.id.textView2));
		row(d, R.id.listView1, 21).performClick();
		waitUntil(() -> count(d, R.id.listView1) == 23);
		assertEquals("第21条意见：建议完善相关检查后复诊。", rowText(d, R.id.listView1, 22, R.id.textView2));
	}

	@Test
	public void attentionStarTogglesBothWays() throws Exception {
		ConsultationDetailsActivity d = openC01();
		// Toggles on and then off. Each time it waits for the star drawable to change, then checks
		// the server's attention list (type 1) through api, which uses the app's own session id.
		for (boolean on : new boolean[] { true, false }) {
			row(d, R.id.listView1, 0).findViewById(R.id.imageView1).performClick();
			int star = on ? R.drawable.icon_green_star : R.drawable.icon_gray_star;
			waitUntil(() -> shadowOf(((ImageView) row(d, R.id.listView1, 0).findViewById(R.id.imageView1)).getDrawable())
					.getCreatedFromResId() == star);
			JSONArray attended = api("consultation/get_consultation_list", "page_number", "1", "type", "1").getJSONArray("data");
			assertEquals(on, attended.toString().contains("\"C01\""));
		}
	}

	@Test
	public void replyNeedsTextAndPostsEachCameraPictureOnce() throws Exception {
		ConsultationDetailsActivity d = openC01();
		// Sending with no text shows this dialog before anything is uploaded.
		d.findViewById(R.id.textView6).performClick();
		waitForDialog("请输入您想说的话");
		addPicture(d, R.id.ImageView15, 40, 30);
		addPicture(d, R.id.ImageView17, 30, 50);
		// ImageView14 shows only once ImageView15 and ImageView17 both hold pictures; the deletion
		// test checks that it hides again.
		assertEquals(View.VISIBLE, d.findViewById(R.id.ImageView14).getVisibility());
		((EditText) d.findViewById(R.id.editText1)).setText("同意会诊意见");
		// Each upload's answer is logged once its href is taken: the first waits there until the
		// other href is in too, as when both uploads finish together.
		ShadowLog.stream = new PrintStream(new OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
				// Only the multi-byte write does anything: a log line mentioning "/files/upload/"
				// is held until fileList has two entries, or for at most 5 seconds, on whichever
				// thread logged it.
				long end = System.currentTimeMillis() + 5000;
				while (new String(b, off, len, StandardCharsets.UTF_8).contains("/files/upload/") && d.fileList.size() < 2
						&& System.currentTimeMillis() < end) {
					Thread.yield();
				}
			}
		}, true);
		try {
			d.findViewById(R.id.textView6).performClick();
			waitUntil(() -> "同意会诊意见".equals(rowText(d, R.id.listView1, 19, R.id.textView2)));
			// After a send the first picture slot has no tag, so the slots have been emptied.
			assertNull(d.findViewById(R.id.ImageView15).getTag());
		} finally {
			ShadowLog.stream = null;
		}
		JSONArray replies = api("consultation/repaly", "c_no", "C01", "page_number", "1").getJSONArray("data");
		assertEquals("同意会诊意见", replies.getJSONObject(18).getString("rContent"));
		// Page 2 held 2 replies before the send (the failed-upload test checks this), so 3 means
		// exactly one reply was created.
		assertEquals("one send, one reply", 3, api("consultation/repaly", "c_no", "C01", "page_number", "2").getJSONArray("data").length());
		JSONArray hrefs = replies.getJSONObject(18).getJSONArray("hrefs");
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < hrefs.length(); i++) {
			try (InputStream in = new URL(hrefs.getString(i)).openStream()) {
				Bitmap b = BitmapFactory.decodeStream(in);
				sizes.add(b.getWidth() + "x" + b.getHeight());
			}
		}
		// Sorted because uploads can finish in either order; finding both 30x50 and 40x30 shows
		// that each picture was attached once.
		sizes.sort(null);
		assertEquals(Arrays.asList("30x50", "40x30"), sizes);
	}

	@Test
	public void failedPictureUploadClosesLoadingSaysSoAndSendsNoReply() throws Exception {
		ConsultationDetailsActivity d = openC01();
		addPicture(d, R.id.ImageView15, 40, 30);
		((EditText) d.findViewById(R.id.editText1)).setText("同意会诊意见");
		// Every call, the upload included, gets this HTML page back with status 200. The wait
		// needs both the toast and the loading dialog closed.
		withBrokenApi("<html>502 Bad Gateway</html>", () -> {
			d.findViewById(R.id.textView6).performClick();
			waitUntil(() -> "图片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()) && !loadingShown());
		});
		// Runs against the real backend again once withBrokenApi has restored API_PATH; page 2
		// still holds its 2 replies, so no reply was posted.
		assertEquals(2, api("consultation/repaly", "c_no", "C01", "page_number", "2").getJSONArray("data").length());
	}

	@Test
	public void repliesScrolledInLargeStepsKeepPicturesOnScreenAndFreeTheRest() throws Exception {
		ConsultationDetailsActivity d = openC01();
		ListView lv = list(d, R.id.listView1);
		List<String> cached = new ArrayList<>();
		for (int i = 0; i < 21; i++) {
			// Row 0's pictures come from the header's hrefsAry and the others from each item's
			// "hrefs"; cache files are looked up by the MD5 of each href.
			JSONArray hrefs = i == 0 ? d.hrefsAry : (JSONArray) d._itemArray.get(i).get("hrefs");
			for (int j = 0; j < hrefs.length(); j++) {
				cached.add(ActivityToolkit.MD5.getMD5(hrefs.getString(j)));
			}
			row(d, R.id.listView1, i); // a row shown downloads its pictures
		}
		waitUntil(() -> cached.stream().allMatch(UserDataManager.getInstance()::isCacheFileExist));
		// Idling lets the downloaded pictures be set on the laid-out row views before the header
		// bitmap is captured.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap header = ((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		// Scrolls down 12 steps of 360 pixels, then back up the same way, checking after each step
		// that no picture on screen has been recycled.
		for (int step : new int[] { 360, -360 }) {
			for (int k = 0; k < 12; k++) {
				lv.scrollListBy(step);
				for (int c = 0; c < lv.getChildCount(); c++) {
					for (Bitmap b : pictures(lv.getChildAt(c), new ArrayList<>())) {
						assertTrue("picture on screen recycled", !b.isRecycled());
					}
				}
			}
			// The captured header bitmap is recycled even after scrolling back up, when the header
			// row is on screen again; the on-screen check above would fail if that row still
			// showed it.
			assertTrue(header.isRecycled()); // the header's row left the screen
		}
	}

	/** The bitmaps that a row's picture views show. */
	static List<Bitmap> pictures(View v, List<Bitmap> out) {
		// Walks the view tree depth-first, collecting the bitmap of each ImageView that shows a
		// BitmapDrawable.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			out.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			pictures(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	@Test
	public void deletePictureOnlyOnConfirmAndShiftsTheRest() throws Exception {
		ConsultationDetailsActivity d = openC01();
		addPicture(d, R.id.ImageView15, 10, 20);
		addPicture(d, R.id.ImageView17, 20, 10);
		ImageView first = (ImageView) d.findViewById(R.id.ImageView15);
		first.performClick();
		waitForDialog("是否删除此图片").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The bitmap width tells the pictures apart: 100 for the first picture (10x20) and 200 for
		// the second (20x10). Declining keeps 100 in the first slot.
		assertEquals(100, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		first.performClick();
		waitForDialog("是否删除此图片").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a confirmed delete the first slot shows width 200, so the second picture has moved
		// up; the second slot is then empty but visible and the third is hidden.
		assertEquals(200, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		assertNull(d.findViewById(R.id.ImageView17).getTag());
		assertEquals(View.VISIBLE, d.findViewById(R.id.ImageView17).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.ImageView14).getVisibility());
	}

	@Test
	public void longPressCopiesAndAtOffersNames() throws Exception {
		ConsultationDetailsActivity d = openC01();
		ListView replies = list(d, R.id.listView1);
		// The long press is sent straight to the listener for position 2; Button01 of the dialog
		// it opens copies that reply's text to the clipboard.
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, 2, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		ClipboardManager cb = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第4条意见：建议完善相关检查后复诊。", cb.getText().toString());
		EditText input = (EditText) d.findViewById(R.id.editText1);
		// Typing "@" shows the name list; picking a name sets the input to "@" plus that name and
		// hides the list.
		input.setText("@");
		ListView names = list(d, R.id.listView2);
		assertEquals(View.VISIBLE, names.getVisibility());
		names.getAdapter().getView(0, null, names).performClick();
		assertEquals("@王建国", input.getText().toString());
		assertEquals(View.GONE, names.getVisibility());
	}
}
