/*
 * Checks screens reached from the main menu and settings for a logged-in doctor; the @Before
 * method logs in before each test. It covers feedback submission and its question list, the score
 * list, the service, rating-link and about screens, the update check, and logout. Helpers find a
 * ListView that a screen appends in code, read a row's text from a freshly built row view, and set
 * up the next activity from the intent the previous one started.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {
	@Before
	public void doctor() throws Exception {
		loginDoctor();
	}

	/** The list a screen adds in code as the last child of this layout. */
	static ListView addedList(Activity a, int parentId) {
		ViewGroup parent = (ViewGroup) a.findViewById(parentId);
		// Relies on the list being appended after every child declared in the layout.
		return (ListView) parent.getChildAt(parent.getChildCount() - 1);
	}

	static String rowText(ListView lv, int pos, int id) {
		// Passes no recycled view, so the row is built from the adapter's current data.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		// Sets up a live instance of the started activity from its intent, so its views can be
		// inspected.
		return Robolectric.buildActivity(cls, waitForStarted(from, cls)).setup().get();
	}

	@Test
	public void feedbackSubmitsListsQuestionsAndOpensMyFeedback() throws Exception {
		FeedBackActivity fb = start(FeedBackActivity.class);
		// The submit button is found as the child at index 1 of the edit box's parent.
		View submit = ((ViewGroup) fb.findViewById(R.id.editText1).getParent()).getChildAt(1);
		submit.performClick();
		// An empty submission is refused with a dialog.
		waitForDialog("内容不能为空");
		((EditText) fb.findViewById(R.id.editText1)).setText("希望增加病例讨论");
		submit.performClick();
		waitForDialog("我们已经收到您的反馈，感谢您的使用");
		// A successful submission clears the edit box.
		assertEquals("", text(fb, R.id.editText1));
		fb.findViewById(R.id.base_right_button).performClick();
		String url = waitForStarted(fb, WebviewActivity.class).getStringExtra("url");
		assertEquals(UserDataManager.SERVER_URL + "/medical/phone/sug/sg", url);
		String session = ";jsessionid=" + UserDataManager.getInstance().getSessionID();
		// Opens the feedback page as this session by adding the jsessionid path parameter, and
		// expects the submitted text on it.
		try (InputStream in = new URL(url + session).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("希望增加病例讨论"));
		}
		ListView questions = addedList(fb, R.id.relativeLayout2);
		// Three questions are listed; row 1 is the second one.
		waitUntil(() -> questions.getAdapter().getCount() == 3);
		assertEquals("2. 如何报名培训？", rowText(questions, 1, R.id.textView1));
		questions.getAdapter().getView(1, null, questions).performClick();
		FeedBackDetailsActivity details = follow(fb, FeedBackDetailsActivity.class);
		assertEquals("2. 如何报名培训？", text(details, R.id.textView1));
		assertEquals("在培训页面查看最新培训，报名审核通过后可在“我的培训”中签到。", text(details, R.id.textView2));
	}

	@Test
	public void myScoreShowsTotalsAndRows() throws Exception {
		MyScoreActivity s = start(MyScoreActivity.class);
		ListView rows = addedList(s, R.id.RelativeLayout_score_view);
		waitUntil(() -> rows.getAdapter().getCount() == 3);
		assertEquals("10", text(s, R.id.TextView01));
		// The header total is the sum of both kinds: 8 + 2 = 10.
		assertEquals("I 类学分: 8  II 类学分: 2", text(s, R.id.TextView02));
		assertEquals("[I类]消化道出血处理培训班", rowText(rows, 0, R.id.TextView02));
		assertTrue(rowText(rows, 2, R.id.TextView02).startsWith("[II类]"));
		// Row 2 is a type II entry worth 2, matching the type II total.
		assertEquals("2", rowText(rows, 2, R.id.TextView03));
	}

	@Test
	public void settingsOpenServicePraiseLinkAndAbout() throws Exception {
		SettingActivity s = start(SettingActivity.class);
		s.findViewById(R.id.button1).performClick();
		waitForStarted(s, ServiceActivity.class);
		s.findViewById(R.id.Button01).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ImageButton03).performClick();
		// Passing null as the class takes the next started intent, here a view intent for the
		// rating link.
		Intent link = waitForStarted(s, null);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.wandoujia.com/apps/com.app.dajiayiguan", link.getDataString());
		s.findViewById(R.id.Button02).performClick();
		AboutActivity about = follow(s, AboutActivity.class);
		assertEquals("大家医馆", text(about, R.id.textView1));
		assertEquals("版本 1.0", text(about, R.id.textView2));
	}

	@Test
	public void checkUpdateUpgradesOnlyOnConfirmOrSaysLatest() throws Exception {
		SettingActivity s = start(SettingActivity.class);
		s.findViewById(R.id.Button03).performClick();
		waitForDialog("发现新版本，是否升级").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button starts nothing.
		assertNull(shadowOf(s).peekNextStartedActivity());
		s.findViewById(R.id.Button03).performClick();
		waitForDialog("发现新版本，是否升级").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent browser = waitForStarted(s, null);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(UserDataManager.SERVER_URL + "/page/soft", browser.getDataString());
		// With the server's latest version set to 1, matching the app's version 1.0 shown on the
		// About screen, the same button reports that no update exists.
		BackendServer.setLatestVersion(1);
		s.findViewById(R.id.Button03).performClick();
		waitForDialog("当前已是最新版本");
	}

	@Test
	public void logOutForgetsSavedLoginAndClosesMain() throws Exception {
		MainActivity main = start(MainActivity.class);
		SettingActivity s = start(SettingActivity.class);
		s.findViewById(R.id.button2).performClick();
		waitForStarted(s, LoginActivity.class);
		// Logout finishes both the settings and main screens and clears MainActivity.activity.
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(MainActivity.activity);
		// Reloading the saved data shows the stored login name and password are now empty.
		UserDataManager.getInstance().loadUserData();
		assertEquals("", UserDataManager.getInstance().getUserName_login());
		assertEquals("", UserDataManager.getInstance().getPassWord_login());
	}
}
