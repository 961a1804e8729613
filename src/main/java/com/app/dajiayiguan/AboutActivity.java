/*
 * Shows the about screen: inflates activity_about into the content area supplied by BaseActivity,
 * sets the title, then fills one text view with the app's label and the other with the installed
 * version name.
 */
package com.app.dajiayiguan;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_about, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("关于");

		TextView nameView = (TextView) v.findViewById(R.id.textView1);
		TextView versionView = (TextView) v.findViewById(R.id.textView2);
		nameView.setText(getApplicationInfo().loadLabel(getPackageManager()));
		// If the package lookup fails, the exception is only printed and the version text keeps
		// whatever the layout defined.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.setText("版本 " + info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
