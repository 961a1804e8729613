/*
 * Rewrites the launching intent's extras before super.onCreate, so WebviewActivity's setup finds
 * certificateHref as url and the fixed title.
 */
package com.app.dajiayiguan;

import android.os.Bundle;

/**
 * 证书页面：交给 WebviewActivity 显示 certificateHref（应用服务器的地址会加上 jsessionid）。
 */
public class CertificationActivity extends WebviewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", getIntent().getStringExtra("certificateHref"));
		getIntent().putExtra("title", "我的证书");
		super.onCreate(savedInstanceState);
	}
}
