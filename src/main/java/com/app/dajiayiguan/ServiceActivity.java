package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class ServiceActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		/* 服务条款，文字在 activity_service 中 */
		View v = View.inflate(this, R.layout.activity_service, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("服务条款");
	}
}
