/*
 * Covers the launch path that starts at the splash screen. A first open goes through the guide to
 * login, and later opens reach main or login depending on the saved account and on how the server
 * answers auto login. Some tests point UserDataManager.API_PATH at a port with no listener so
 * requests fail to connect, and restore it in finally so later tests reach the real server again.
 * The department test also checks that the retry after a failure is delayed on the main looper
 * instead of blocking it.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestBase {
	@Test
	public void firstOpenShowsGuideThenLogin() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent guide = waitForStarted(splash, StartActivity.class);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, guide).setup().get();
		start.findViewById(R.id.btn_start).performClick();
		waitForStarted(start, LoginActivity.class);
		// The guide's button stores 1 under kFirstOpenFlag, the same value laterOpen writes to
		// skip the guide.
		assertEquals(1, ActivityToolkit.getInstance().getNSDefaultInt("kFirstOpenFlag"));
	}

	@Test
	public void savedAccountLogsInToMain() throws Exception {
		loginDoctor();
		waitForStarted(laterOpen(), MainActivity.class);
	}

	@Test
	public void noSavedAccountOpensLogin() throws Exception {
		waitForStarted(laterOpen(), LoginActivity.class);
	}

	@Test
	public void refusedAutoLoginShowsErrorThenLogin() throws Exception {
		loginDoctor();
		// Resetting the password on the server makes the saved credentials wrong, so the next auto
		// login is refused with a message.
		api("user/get_auth_code", "mobile", "13800000001");
		api("user/reset_pwd", "mobile", "13800000001", "pwd", "changed", "auth_code", BackendServer.sentAuthCode("13800000001"));
		SplashActivity splash = laterOpen();
		waitForDialog("用户名或密码错误").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStarted(splash, LoginActivity.class);
	}

	@Test
	public void refusalWithoutMessageOrBrokenSavedAccountOpensLogin() throws Exception {
		loginDoctor();
		// A refusal that carries no message must still fall back to login.
		withBrokenApi("{\"success\":false}", () -> waitForStarted(laterOpen(), LoginActivity.class));
		// Saves JSON cut off inside an array, so reading the saved account fails to parse.
		UserDataManager.getInstance().saveUserInfoToLocalFile("{\"success\":true,\"data\":[");
		setStatic(UserDataManager.class, "instance", null); // a new process reads the file again
		waitForStarted(laterOpen(), LoginActivity.class);
	}

	@Test
	public void departmentsSurviveABrokenAnswerAndAreFetchedAgainAfterAFailure() throws Exception {
		withBrokenApi("<html>502 Bad Gateway</html>", () -> {
			UserDataManager.getInstance().requestForDepartmentInfo();
			waitForAnswers();
		});
		// The HTML answer leaves the department array empty instead of failing the request.
		assertEquals(0, UserDataManager.getInstance().getDepartmentArray().length());
		String apiPath = UserDataManager.API_PATH;
		// Port 0 asks for a free port, and closing the socket at the end of this block leaves a
		// port with no listener, so the request below fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			UserDataManager.API_PATH = "http://127.0.0.1:" + closed.getLocalPort() + "/medical/api/1.0/";
		}
		try {
			UserDataManager.getInstance().requestForDepartmentInfo();
			waitForAnswers();
		} finally {
			UserDataManager.API_PATH = apiPath;
		}
		// the retry waits 5 s on the looper, not on the main thread itself
		long start = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// 2_000_000_000 ns is 2 s, well under the 5 s delay, so a real sleep on this thread would
		// fail the check.
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		// Once the delay has passed, the retry against the restored API_PATH fills the
		// departments.
		waitUntil(() -> UserDataManager.getInstance().getDepartmentArray().length() > 0);
	}

	@Test
	public void networkFailureToastsThenLogin() throws Exception {
		loginDoctor();
		String apiPath = UserDataManager.API_PATH;
		try (ServerSocket closed = new ServerSocket(0)) {
			UserDataManager.API_PATH = "http://127.0.0.1:" + closed.getLocalPort() + "/medical/api/1.0/";
		}
		try {
			// The connection failure shows a network toast and then opens login instead of main.
			waitForStarted(laterOpen(), LoginActivity.class);
			assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		} finally {
			UserDataManager.API_PATH = apiPath;
		}
	}

	/** An open after the first: the guide has been seen. */
	private static SplashActivity laterOpen() {
		// The flag is written after setupActivity returns, so the splash screen only skips the
		// guide if it reads the flag after its setup.
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ActivityToolkit.getInstance().setNSDefaultInt("kFirstOpenFlag", 1);
		return splash;
	}
}
