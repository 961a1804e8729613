package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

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
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ActivityToolkit.getInstance().setNSDefaultInt("kFirstOpenFlag", 1);
		waitForStarted(splash, MainActivity.class);
	}
}
