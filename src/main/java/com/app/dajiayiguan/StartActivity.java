package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		ActivityToolkit.getInstance().setContext(this);
	}

	// 引导页：记录已打开过，进入登录页
	public void onStartClicked(View v) {
		ActivityToolkit.getInstance().setNSDefaultInt("kFirstOpenFlag", 1);

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
