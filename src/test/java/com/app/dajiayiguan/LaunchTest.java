package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;

import java.net.ServerSocket;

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
		api("user/reset_pwd", "mobile", "13800000001", "pwd", "changed");
		SplashActivity splash = laterOpen();
		waitForDialog("用户名或密码错误").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStarted(splash, LoginActivity.class);
	}

	@Test
	public void networkFailureToastsThenLogin() throws Exception {
		loginDoctor();
		String apiPath = UserDataManager.API_PATH;
		try (ServerSocket closed = new ServerSocket(0)) {
			UserDataManager.API_PATH = "http://127.0.0.1:" + closed.getLocalPort() + "/medical/api/1.0/";
		}
		try {
			waitForStarted(laterOpen(), LoginActivity.class);
			assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		} finally {
			UserDataManager.API_PATH = apiPath;
		}
	}

	/** An open after the first: the guide has been seen. */
	private static SplashActivity laterOpen() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ActivityToolkit.getInstance().setNSDefaultInt("kFirstOpenFlag", 1);
		return splash;
	}
}
