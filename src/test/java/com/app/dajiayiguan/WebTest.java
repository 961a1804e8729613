/*
 * Tests that run the app's web-page, survey-list, picture-pager and profile screens under
 * Robolectric against the backend server at UserDataManager.SERVER_URL. The web and loaded helpers
 * start WebviewActivity with a url extra and read back the URL its shadowed WebView last loaded.
 * surveyUsers reads the server's recorded survey answers directly, since no API call returns them.
 * Tests that need a session call loginDoctor first, and the session ID is expected as
 * ";jsessionid=" in app-server paths.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import backend.BackendServer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebTest extends AppTestBase {
	static final String SERVER = UserDataManager.SERVER_URL;

	/**
	 * Builds the extras as "url", url, then the pairs in more, in order, so more needs an even
	 * count of key/value strings; for example web(u, "share", "1") passes {"url", u, "share",
	 * "1"}.
	 */
	private static WebviewActivity web(String url, String... more) {
		String[] extras = new String[more.length + 2];
		extras[0] = "url";
		extras[1] = url;
		System.arraycopy(more, 0, extras, 2, more.length);
		return start(WebviewActivity.class, extras);
	}

	private static String loaded(WebviewActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	/** The stand-in's survey/survey_user records (it has no call that lists them). */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> surveyUsers() throws Exception {
		// rows has package access in the backend package, so it is reached by reflection and
		// invoked with a null target because it is static.
		Method rows = BackendServer.class.getDeclaredMethod("rows", String.class);
		rows.setAccessible(true);
		// Locks the same class monitor that the server holds while handling a request, so the
		// fetch does not interleave with a request that is changing the table.
		synchronized (BackendServer.class) {
			return (List<Map<String, Object>>) rows.invoke(null, "surveyUsers");
		}
	}

	@Test
	public void surveyListOpensSharablePage() throws Exception {
		loginDoctor();
		SurveyActivity a = start(SurveyActivity.class, "trainNo", "T04");
		ListView lv = a.findViewById(R.id.listView1);
		// The list fills from a background request, so the test polls until the two surveys of
		// train T04 have arrived.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals("课程内容反馈", lv.getAdapter().getItem(1));
		// Clicks position 1, the second survey, which should open S02 as a shareable page.
		lv.performItemClick(null, 1, 1);
		Intent web = waitForStarted(a, WebviewActivity.class);
		assertEquals(SERVER + "/page/survey?id=S02", web.getStringExtra("url"));
		assertEquals("课程内容反馈", web.getStringExtra("title"));
		assertEquals("1", web.getStringExtra("share"));
		assertEquals("S02", web.getStringExtra("surveyNo"));
	}

	@Test
	public void webPageWithSessionSharesAndRecordsSurvey() throws Exception {
		loginDoctor();
		String url = SERVER + "/page/survey?id=S01";
		WebviewActivity a = web(url, "title", "培训满意度调查", "share", "1", "surveyNo", "S01");
		String sid = UserDataManager.getInstance().getSessionID();
		// The session goes in as a path parameter ahead of the query string, not after it.
		assertEquals(SERVER + "/page/survey;jsessionid=" + sid + "?id=S01", loaded(a));
		View share = a.findViewById(R.id.base_right_button);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("培训满意度调查链接：" + url, send.getStringExtra(Intent.EXTRA_TEXT));
		// The record comes from a request made after the page is shown, so the test polls for
		// exactly one row before checking its fields.
		waitUntil(() -> {
			try {
				return surveyUsers().size() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("S01", surveyUsers().get(0).get("surveyNo"));
		assertEquals(1L, ((Number) surveyUsers().get(0).get("uid")).longValue());
	}

	@Test
	public void sessionIsAddedOnlyForTheAppServer() throws Exception {
		loginDoctor();
		String sid = UserDataManager.getInstance().getSessionID();
		assertEquals(SERVER + "/page/soft;jsessionid=" + sid, loaded(web(SERVER + "/page/soft")));
		Uri s = Uri.parse(SERVER);
		// Same port, different host: the URL must load unchanged.
		String otherHost = "http://example.com:" + s.getPort() + "/a?b=1";
		assertEquals(otherHost, loaded(web(otherHost)));
		// Same host, port plus one: also not the app server, so no session is added.
		String otherPort = "http://" + s.getHost() + ":" + (s.getPort() + 1) + "/page/soft";
		assertEquals(otherPort, loaded(web(otherPort)));
	}

	private static PageViewActivity pictures(int index, String... urls) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PageViewActivity.class)
				.putExtra("hrefsAry", new JSONArray(java.util.Arrays.asList(urls)).toString()).putExtra("index", index);
		return Robolectric.buildActivity(PageViewActivity.class, i).setup().get();
	}

	private static String img(String name) {
		// The nanoTime suffix makes each URL unique, so an image cached by another test cannot
		// satisfy this load.
		return SERVER + "/files/img/" + name + System.nanoTime() + ".png";
	}

	@Test
	public void picturesOpenAtIndexAndLoad() throws Exception {
		PageViewActivity a = pictures(1, img("p1"), img("p2"), img("p3"));
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager1)).getCurrentItem());
		assertEquals(3, a.mImageViews.length);
		waitUntil(() -> a.mImageViews[0].getDrawable() != null && a.mImageViews[1].getDrawable() != null
				&& a.mImageViews[2].getDrawable() != null);
	}

	@Test
	public void pictureDownloadsOnceThenComesFromCache() throws Exception {
		// An empty pager serves only as the host for setDownloadPic.
		PageViewActivity a = pictures(0);
		String url = img("c");
		int[] done = {0};
		a.setDownloadPic(url, new ImageView(a), 80, 80, () -> done[0]++);
		waitUntil(() -> done[0] == 1);
		ImageView cached = new ImageView(a);
		a.setDownloadPic(url, cached, 80, 80, () -> done[0]++);
		// A cached image is set before setDownloadPic returns, without waiting.
		assertNotNull(cached.getDrawable());
		int[] other = {0};
		a.setDownloadPic(img("d"), new ImageView(a), 80, 80, () -> other[0]++);
		// Waiting for an unrelated download lets queued work run; done staying at 1 shows the
		// cached request did not run its callback.
		waitUntil(() -> other[0] == 1);
		assertEquals(1, done[0]);
	}

	@Test
	public void profileShowsUserByUid() throws Exception {
		loginDoctor();
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("id", 102)).setup().get();
		waitUntil(() -> text(a, R.id.textView3).equals("姓名：陈丽"));
		assertEquals("医院：北京大学第一医院", text(a, R.id.TextView05));
		assertEquals("消化内科", text(a, R.id.textView4));
		assertEquals("副主任医师", text(a, R.id.TextView06));
		assertEquals(R.drawable.pic_header1, shadowOf(((ImageView) a.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unknownUserShowsServerMessage() throws Exception {
		loginDoctor();
		Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("id", 999)).setup();
		waitForDialog("用户不存在");
	}
}
