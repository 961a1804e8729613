/*
 * Tests the training list screen and the details screen it leads to. Button02 shows new trains, 20
 * per page plus a trailing more row, and Button03 shows the doctor's own trains, each with a
 * status icon. Other tests hold a server answer to check that a late reply leaves the other tab's
 * rows alone, and rebuild the activity as the system would. They also follow the details screen to
 * sign-up, materials, survey and certificate screens, map user_status and status to icons and
 * enabled actions, and cancel a pending sign-up.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TrainsTest extends AppTestBase {
	private static ListView list(TrainsActivity trains) {
		return (ListView) trains.findViewById(R.id.listview);
	}

	private static View row(ListView list, int pos) {
		// No recycled view is passed, so every call builds a fresh row from the adapter's current
		// data.
		return list.getAdapter().getView(pos, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(ImageView v) {
		// The resource id the drawable was created from, which tells status icons apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static <T extends Activity> T open(Intent intent, Class<T> cls) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String webUrl(Activity a) {
		// The last URL the screen's WebView was asked to load.
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void newTrainsPageWithMoreRow() throws Exception {
		TrainsActivity trains = start(TrainsActivity.class);
		// Checks for null first, since the list may not be found until the screen has built it.
		waitUntil(() -> list(trains) != null && list(trains).getCount() == 21);
		ListView list = list(trains);
		// Row 20 is the more row, which has no textView1.
		assertNull(row(list, 20).findViewById(R.id.textView1));
		row(list, 20).performClick();
		// Page 2 holds two trains that take the more row's place: 20 + 2 = 22 rows, with no new
		// more row.
		waitUntil(() -> list.getCount() == 22);
		JSONArray page2 = api("train/newtrainlist", "page_number", "2").getJSONArray("data");
		assertEquals(2, page2.length());
		assertEquals(page2.getJSONObject(0).getString("trainName"), text(row(list, 20), R.id.textView1));
		assertEquals(page2.getJSONObject(1).getString("trainName"), text(row(list, 21), R.id.textView1));

		row(list, 0).performClick();
		Intent web = waitForStarted(trains, WebviewActivity.class);
		String first = api("train/newtrainlist", "page_number", "1").getJSONArray("data").getJSONObject(0).getString("trainHref");
		assertEquals(first, web.getStringExtra("url"));
	}

	@Test
	public void eachTabKeepsItsOwnRowsWhenAnAnswerArrivesAfterATabSwitch() throws Exception {
		loginDoctor();
		int mine = api("train/trainlist", "page_number", "1").getJSONArray("data").length();
		// Holds the first new-trains answer until the latch is counted down.
		CountDownLatch first = BackendServer.hold("/medical/api/1.0/train/newtrainlist");
		TrainsActivity trains = start(TrainsActivity.class);
		trains.findViewById(R.id.Button03).performClick();
		waitUntil(() -> list(trains).getCount() == mine);
		// back on the first tab while its first answer is still held: it asks again
		trains.findViewById(R.id.Button02).performClick();
		waitUntil(() -> list(trains).getCount() == 21);
		trains.findViewById(R.id.Button03).performClick();
		waitUntil(() -> list(trains).getCount() == mine);
		// The stale first answer, released while Button03 is shown, must leave the row count of
		// the doctor's own trains unchanged.
		first.countDown();
		waitForAnswers();
		assertEquals(mine, list(trains).getCount());
		trains.findViewById(R.id.Button02).performClick();
		// The new-trains tab still shows its own 21 rows afterwards.
		waitUntil(() -> list(trains).getCount() == 21);
	}

	@Test
	public void screenRebuiltByTheSystemShowsItsList() throws Exception {
		ActivityController<TrainsActivity> c = Robolectric.buildActivity(TrainsActivity.class).setup();
		waitUntil(() -> list(c.get()).getCount() == 21);
		// Destroys and rebuilds the activity, so the list is looked up through c.get() again and
		// must reload to 21 rows.
		c.recreate();
		waitUntil(() -> list(c.get()) != null && list(c.get()).getCount() == 21);
	}

	private Intent myTrain(TrainsActivity trains, int pos) throws Exception {
		row(list(trains), pos).performClick();
		return waitForStarted(trains, MyTrainsDetailsActivity.class);
	}

	@Test
	public void myTrainsOpenDetailsAndTheirPages() throws Exception {
		loginDoctor();
		TrainsActivity trains = start(TrainsActivity.class);
		waitUntil(() -> list(trains) != null && list(trains).getCount() == 21);
		trains.findViewById(R.id.Button03).performClick();
		// Five trains of the doctor's own, with icons in the order given below.
		waitUntil(() -> list(trains).getCount() == 5);
		int[] icons = { R.drawable.icon_sign_in, R.drawable.icon_confirm, R.drawable.icon_refuse, R.drawable.icon_sign_up,
				R.drawable.icon_end };
		for (int i = 0; i < 5; i++) {
			assertEquals(icons[i], icon((ImageView) row(list(trains), i).findViewById(R.id.ImageView02)));
		}

		// Row 1 is T02, whose sign-up button passes its train number and both coordinates on.
		MyTrainsDetailsActivity details = open(myTrain(trains, 1), MyTrainsDetailsActivity.class);
		details.findViewById(R.id.imageView1).performClick();
		Intent signUp = waitForStarted(details, SignUpActivity.class);
		assertEquals("T02", signUp.getStringExtra("trainNo"));
		assertEquals("116.398", signUp.getStringExtra("baiduCoordinateX"));
		assertEquals("39.917", signUp.getStringExtra("baiduCoordinateY"));

		// Row 3 is T04, whose pages carry the session as a ;jsessionid path parameter before the
		// query string.
		details = open(myTrain(trains, 3), MyTrainsDetailsActivity.class);
		String session = UserDataManager.getInstance().getSessionID();
		String base = UserDataManager.SERVER_URL + "/page/";
		details.findViewById(R.id.textView4).performClick();
		TrainsIntroduceActivity intro = open(waitForStarted(details, TrainsIntroduceActivity.class), TrainsIntroduceActivity.class);
		assertEquals(base + "train;jsessionid=" + session + "?id=T04", webUrl(intro));
		details.findViewById(R.id.ImageView01).performClick();
		assertEquals("T04", waitForStarted(details, DatumActivity.class).getStringExtra("trainNo"));
		details.findViewById(R.id.ImageView02).performClick();
		assertEquals("T04", waitForStarted(details, SurveyActivity.class).getStringExtra("trainNo"));
		details.findViewById(R.id.ImageView03).performClick();
		Intent cert = waitForStarted(details, CertificationActivity.class);
		// The certificate link arrives without the session; the certificate screen adds it before
		// loading.
		assertEquals(base + "certificate?id=T04", cert.getStringExtra("certificateHref"));
		assertEquals(base + "certificate;jsessionid=" + session + "?id=T04", webUrl(open(cert, CertificationActivity.class)));
	}

	private static MyTrainsDetailsActivity details(int userStatus, int status, String trainNo) {
		// Builds the details screen straight from extras, without going through the list.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MyTrainsDetailsActivity.class);
		intent.putExtra("title", trainNo).putExtra("trainNo", trainNo).putExtra("user_status", userStatus).putExtra("status", status);
		return open(intent, MyTrainsDetailsActivity.class);
	}

	@Test
	public void detailsStatusMapping() {
		// user_status, status, status icon, then enabled: sign-up, materials, survey, score, cancel shown
		int[][] cases = { { 1, 1, R.drawable.icon_sign_in, 0, 0, 0, 0, 1 }, { 2, 2, R.drawable.icon_confirm, 1, 0, 0, 0, 0 },
				{ 2, 3, R.drawable.icon_end, 0, 0, 0, 0, 0 }, { 3, 1, R.drawable.icon_refuse, 0, 0, 0, 0, 0 },
				{ 4, 2, R.drawable.icon_sign_up, 0, 1, 1, 1, 0 }, { 4, 3, R.drawable.icon_end, 0, 1, 1, 1, 0 },
				{ 5, 3, R.drawable.icon_end, 0, 1, 1, 1, 0 } };
		int[] actions = { R.id.imageView1, R.id.ImageView01, R.id.ImageView02, R.id.ImageView03 };
		// Example: user_status 4 with status 2 shows icon_sign_up, disables sign-up, enables
		// materials, survey and score, and hides cancel.
		for (int[] c : cases) {
			MyTrainsDetailsActivity d = details(c[0], c[1], "T01");
			String at = "user_status " + c[0] + " status " + c[1];
			assertEquals(at, c[2], icon((ImageView) d.findViewById(R.id.imageView5)));
			for (int i = 0; i < actions.length; i++) {
				// c[3] to c[6] line up with actions[0] to actions[3].
				assertEquals(at, c[3 + i] == 1, d.findViewById(actions[i]).isEnabled());
			}
			// Among these cases, cancel is shown only for user_status 1 with status 1.
			assertEquals(at, c[7] == 1 ? View.VISIBLE : View.GONE, d.findViewById(R.id.button2).getVisibility());
		}
	}

	@Test
	public void cancelPendingTrain() throws Exception {
		loginDoctor();
		// Opened first and left alone, so it still offers cancel for T01 after the other screen
		// has cancelled it.
		MyTrainsDetailsActivity stale = details(1, 1, "T01");
		MyTrainsDetailsActivity d = details(1, 1, "T01");
		d.findViewById(R.id.button2).performClick();
		AlertDialog dlg = waitForDialog("取消报名成功");
		JSONArray mine = api("train/trainlist", "page_number", "1").getJSONArray("data");
		// With T01 removed, 4 trains remain.
		assertEquals(4, mine.length());
		assertFalse(mine.toString().contains("\"T01\""));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(d.isFinishing());

		stale.findViewById(R.id.button2).performClick();
		// A second cancel of the same train, sent from the stale screen, fails on the server.
		waitForDialog("取消报名失败,请重试");
	}
}
