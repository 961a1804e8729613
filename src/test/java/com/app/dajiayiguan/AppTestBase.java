package com.app.dajiayiguan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric against the backend stand-in, with fresh app and server state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static {
		System.setProperty("server.url", BackendServer.start());
	}

	@Before
	public void freshState() throws Exception {
		BackendServer.reset();
		pending().clear(); // a past test's main looper is gone
		// the app's singletons live as long as the process: each test starts a new one
		setStatic(UserDataManager.class, "instance", null);
		setStatic(ActivityToolkit.class, "instance", null);
		// the saved account lives in the app's private files, found through the toolkit's screen
		ActivityToolkit.getInstance().setContext(Robolectric.buildActivity(Activity.class).setup().get());
		new File(ActivityToolkit.getInstance().getFilesDir(), "userinfo.dat").delete();
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Posts a backend call as the app does (form params, session in the path) and returns its answer. */
	static JSONObject api(String call, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		String session = UserDataManager.getInstance().getSessionID();
		HttpURLConnection c = (HttpURLConnection) new URL(UserDataManager.API_PATH + call + ";jsessionid=" + session).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Logs in and saves the answer the way SplashActivity.autoLogin does, as a user who logged in before. */
	static void login(String account, String password) throws Exception {
		JSONObject answer = api("user/login", "username", account, "password", password, "deviceType", "3");
		answer.optJSONArray("data").optJSONObject(0).put("username_login", account).put("password_login", password);
		UserDataManager.getInstance().saveUserInfoToLocalFile(answer.toString());
		UserDataManager.getInstance().loadUserData();
	}

	static void loginDoctor() throws Exception {
		login("doctor", "123456");
	}

	/** Runs the steps with every app call answered with this body by a server on this machine, as a faulty backend would. */
	static void withBrokenApi(String body, Steps steps) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		String apiPath = UserDataManager.API_PATH;
		UserDataManager.API_PATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/medical/api/1.0/";
		try {
			steps.run();
		} finally {
			UserDataManager.API_PATH = apiPath;
			server.stop(0);
		}
	}

	interface Steps {
		void run() throws Exception;
	}

	/** The app's requests whose answers have not been handled on the main thread yet. */
	static Set<?> pending() throws Exception {
		Field f = PBHttpHelper.class.getDeclaredField("pending");
		f.setAccessible(true);
		return (Set<?>) f.get(null);
	}

	/** Waits until every answer the app asked for in this test has been handled on the main thread. */
	static void waitForAnswers() throws Exception {
		Set<?> pending = pending();
		waitUntil(pending::isEmpty);
	}

	static <T extends Activity> T start(Class<T> cls, String... extras) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper (HTTP answers and delayed work arrive there) until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!holds(condition) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** A list being reloaded may be shorter for a moment; a condition that throws then is not reached yet. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Waits for an AlertDialog with this message to show. */
	static AlertDialog waitForDialog(String message) throws InterruptedException {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the activity to ask for another screen and returns its intent. */
	static Intent waitForStarted(Activity activity, Class<?> expected) throws InterruptedException {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (expected != null) {
			org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		}
		return next;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean loadingShown() {
		return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
	}
}
