/*
 * Shows the details of one training and the actions allowed for the user's place in it. onCreate
 * reads the title, links, status codes, train number and coordinates from the intent extras into
 * fields. refreshUIByUserStatus then sets the status icon, enables or disables the sign-up,
 * material, survey and certificate images, and shows or hides the cancel button; onResume runs it
 * again. Each action image opens another activity with the stored fields as extras, and
 * onCancelBtnClick posts train/cancle_train and closes the screen once the user confirms success.
 * user_status and status are static, so every instance shares them and they keep the last values
 * written.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class MyTrainsDetailsActivity extends BaseActivity {

	/**
	 * 用于指示界面要更新为何状态。
	 */
	public static int user_status = 1;
	/**
	 * -1 until the intent sets it; a value of 3 marks the training as ended and overrides the
	 * status icon.
	 */
	public static int status = -1;

	/**
	 * Looked up once in onCreate; refreshUIByUserStatus changes only their images, enabled state
	 * and click listeners.
	 */
	ImageView mStatusView;
	ImageView mSignUpView;
	ImageView mDatumView;
	ImageView mSurveyView;
	ImageView mScoreView;

	/**
	 * These stay null when the screen is opened without extras, and are passed on as null to the
	 * activities started from here.
	 */
	String trainNo = null;

	String baiduCoordinateX = null;
	String baiduCoordinateY = null;

	String certificateHref = null;
	/*
	 * 培训内容详细的地址
	 */
	String trainHref = null;

	/* 取消报名按钮 */
	Button mCancelButton;

	TextView mNameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		/* 增加自己的视图 */
		View v = View.inflate(this, R.layout.activity_my_train_details, null);
		mContentLayout.addView(v, params);

		/* 初始化UI */
		mTitleView.setText("培训助手");

		// The layout ids do not match their roles; the mapping is kept only in these lookups.
		mStatusView = (ImageView) v.findViewById(R.id.imageView5);
		mSignUpView = (ImageView) v.findViewById(R.id.imageView1);
		mDatumView = (ImageView) v.findViewById(R.id.ImageView01);
		mSurveyView = (ImageView) v.findViewById(R.id.ImageView02);
		mScoreView = (ImageView) v.findViewById(R.id.ImageView03);

		// Its visibility is set only in refreshUIByUserStatus, so only user_status 1 shows it.
		mCancelButton = (Button) v.findViewById(R.id.button2);

		// Without extras none of the fields are set, and the static status values keep whatever an
		// earlier screen left in them.
		if (getIntent().getExtras() != null) {

			trainHref = (String) getIntent().getExtras().get("trainHref");

			mNameView = (TextView) v.findViewById(R.id.textView4);
			String title = (String) getIntent().getExtras().get("title");
			mNameView.setText(title);
			mNameView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A training without a detail link ignores taps on its title.
					if (trainHref == null)
						return;

					Intent intent = new Intent(
							MyTrainsDetailsActivity.this.currentActivity,
							TrainsIntroduceActivity.class);
					intent.putExtra("trainHref", trainHref);
					startActivity(intent);

				}
			});

			// Both codes are unboxed from Integer extras, so the caller has to supply them as
			// ints; a missing one makes the unboxing throw.
			user_status = (Integer) getIntent().getExtras().get("user_status");

			status = (Integer) getIntent().getExtras().get("status");
			trainNo = (String) getIntent().getExtras().get("trainNo");
			baiduCoordinateX = (String) getIntent().getExtras().get(
					"baiduCoordinateX");
			baiduCoordinateY = (String) getIntent().getExtras().get(
					"baiduCoordinateY");
			certificateHref = (String) getIntent().getExtras().get(
					"certificateHref");
		}

		/* 初始化UI */
		refreshUIByUserStatus(MyTrainsDetailsActivity.user_status);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Runs the refresh again from the static field, so a change made to user_status while this
	 * screen was hidden shows on return.
	 */
	public void onResume() {
		super.onResume();

		refreshUIByUserStatus(MyTrainsDetailsActivity.user_status);
	}

	/**
	 * Maps user_status to a screen state: 1 shows only the cancel button, 2 enables only sign-up,
	 * 3 disables all, and 4 and 5 enable material, survey and certificate; any other value leaves
	 * the images as they were.
	 */
	public void refreshUIByUserStatus(int user_status) {
		// Every action image is disabled here; cancelling is the only action offered.
		if (user_status == 1) {
			mStatusView.setImageResource(R.drawable.icon_sign_in);
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);
			mScoreView.setEnabled(false);

			/* 设置取消报名按钮可见 */
			mCancelButton.setVisibility(View.VISIBLE);

		} else if (user_status == 2) {
			/* 已报名 */
			mStatusView.setImageResource(R.drawable.icon_confirm);
			// Signing up is the only step open at this stage.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up);
			mSignUpView.setEnabled(true);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);
			mScoreView.setEnabled(false);

			mCancelButton.setVisibility(View.GONE);
			/* 培训已结束时全部禁用 */
			if (status == 3) {
				// When the training has ended (status 3), the enabled sign-up from this branch is
				// undone and all four images are disabled.
				mStatusView.setImageResource(R.drawable.icon_end);
				mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);
				mSignUpView.setEnabled(false);
				mDatumView.setImageResource(R.drawable.btn_train_source_1);
				mDatumView.setEnabled(false);
				mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
				mSurveyView.setEnabled(false);
				mScoreView.setImageResource(R.drawable.btn_my_score_1);
				mScoreView.setEnabled(false);

				mCancelButton.setVisibility(View.GONE);
			}

		} else if (user_status == 3) {
			/* 未通过 */
			mStatusView.setImageResource(R.drawable.icon_refuse);
			// Every action stays disabled and the cancel button is hidden.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);
			mScoreView.setEnabled(false);

			mCancelButton.setVisibility(View.GONE);
		} else if (user_status == 4) {
			// After sign-up, material, survey and certificate open and sign-up closes.
			mStatusView.setImageResource(R.drawable.icon_sign_up);
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source);
			mDatumView.setEnabled(true);
			mSurveyView.setImageResource(R.drawable.btn_train_survey);
			mSurveyView.setEnabled(true);
			mScoreView.setImageResource(R.drawable.btn_my_score);
			mScoreView.setEnabled(true);

			mCancelButton.setVisibility(View.GONE);
		} else if (user_status == 5) {
			/* 培训结束 */
			mStatusView.setImageResource(R.drawable.icon_end);
			// Differs from state 4 only in the end icon; the later actions stay available.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source);
			mDatumView.setEnabled(true);
			mSurveyView.setImageResource(R.drawable.btn_train_survey);
			mSurveyView.setEnabled(true);
			mScoreView.setImageResource(R.drawable.btn_my_score);
			mScoreView.setEnabled(true);

			mCancelButton.setVisibility(View.GONE);

		}

		/* status 为 3 时始终显示结束图标 */
		if (status == 3) {
			// This changes the icon only; for user_status 4 with status 3 the end icon shows while
			// the three later actions stay enabled.
			mStatusView.setImageResource(R.drawable.icon_end);
		}
		/* 设置报名ImageView的事件 */
		mSignUpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Listeners are set again on every refresh; setOnClickListener replaces the old
				// one, and a disabled image does not receive the click.
				Intent intent = new Intent(
						MyTrainsDetailsActivity.this.currentActivity,
						SignUpActivity.class);
				// The sign-up screen receives the train number and both map coordinates as stored,
				// possibly null.
				intent.putExtra("trainNo", trainNo);
				intent.putExtra("baiduCoordinateX", baiduCoordinateX);
				intent.putExtra("baiduCoordinateY", baiduCoordinateY);
				startActivity(intent);
			}

		});

		/* 设置资料ImageView的事件 */
		mDatumView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						MyTrainsDetailsActivity.this.currentActivity,
						DatumActivity.class);
				intent.putExtra("trainNo", trainNo);
				// Logs the train number being passed so the material request can be traced.
				ActivityToolkit.getInstance().logDebug("trainNo:" + trainNo);
				startActivity(intent);
			}

		});
		/* 设置调查ImageView的事件 */
		mSurveyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(
						MyTrainsDetailsActivity.this.currentActivity,
						SurveyActivity.class);
				intent.putExtra("trainNo", trainNo);
				startActivity(intent);
			}

		});

		/* 设置证书或学分ImageView的事件 */
		mScoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						MyTrainsDetailsActivity.this.currentActivity,
						CertificationActivity.class);
				// Only the certificate link is passed, not the train number.
				intent.putExtra("certificateHref", certificateHref);
				startActivity(intent);
			}

		});

	}

	/**
	 * Does nothing; a click routed here has no effect.
	 */
	public void onItemClicked(View v) {
	}

	/**
	 * Sends a cancellation for trainNo with the session id in the path; the result is shown in a
	 * dialog.
	 */
	public void onCancelBtnClick(View v) {

		/* 显示 loading 窗口 */
		ActivityToolkit.getInstance().showLoadingDialog();

		RequestParams params = new RequestParams();
		final String jsessionid = UserDataManager.getInstance().getSessionID();
		// Sent as "train_no"; a null trainNo is passed straight to the params.
		params.put("train_no", trainNo);
		PBHttpHelper.post(UserDataManager.API_PATH + "train/cancle_train;jsessionid="
				+ jsessionid, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String data) {

				/* 隐藏 loading 窗口 */
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {

					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// A missing or false flag counts as a failed cancel and leaves the screen
					// open.
					if (!success) {
						ActivityToolkit.showCustomDialog(
								MyTrainsDetailsActivity.this, "提示",
								"取消报名失败,请重试", "确定", null, null);
					} else {

						ActivityToolkit.showCustomDialog(
								MyTrainsDetailsActivity.this, "提示", "取消报名成功",
								"确定", null, new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										// The screen closes only after the user confirms the
										// success dialog.
										MyTrainsDetailsActivity.this.finish();
									}
								});

					}
				} catch (Exception e) {
					e.printStackTrace();
					// A body that is not valid JSON shows the same retry message as a false flag.
					ActivityToolkit.showCustomDialog(MyTrainsDetailsActivity.this, "提示",
							"取消报名失败,请重试", "确定", null, null);
				}
			}

			// Network errors give only a toast, and the screen stays open with its state
			// unchanged.
			public void onFailure(Throwable e) {
				/* 隐藏 loading 窗口 */
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();

			}
		});
	}
}
