/*
 * Displays one common question: its title and answer come from the launching intent's title and
 * content extras and fill the two text views.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedBackDetailsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_feedback_details, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("常见问题");

		TextView titleView = (TextView) v.findViewById(R.id.textView1);
		TextView contentView = (TextView) v.findViewById(R.id.textView2);
		// getExtras() must not be null, so the launching intent needs extras; a missing key just
		// shows empty text.
		titleView.setText((String) getIntent().getExtras().get("title"));
		contentView.setText((String) getIntent().getExtras().get("content"));
	}
}
