package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_reset_pwd, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("重置密码");
	}

	public void onResetClicked(View v) {
		String passWord1 = ((EditText) mContentLayout.findViewById(R.id.et_new_pwd1)).getText().toString();
		String passWord2 = ((EditText) mContentLayout.findViewById(R.id.et_new_pwd2)).getText().toString();

		if (passWord1.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入新密码", "确定", null, null);
			return;
		}
		if (passWord2.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入确认密码", "确定", null, null);
			return;
		}
		if (!passWord1.equals(passWord2)) {
			ActivityToolkit.getInstance().showDialog("提示", "两次输入密码不一致，请重新输入", "确定", null, null);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("mobile", getIntent().getStringExtra("mobile"));
		params.put("pwd", passWord1);
		params.put("auth_code", getIntent().getStringExtra("auth_code"));

		ActivityToolkit.getInstance().showLoadingDialog();
		PBHttpHelper.post(UserDataManager.API_PATH + "user/reset_pwd", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					final JSONObject obj = new JSONObject(data);
					final boolean success = obj.optBoolean("success");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!success) {
								ActivityToolkit.getInstance().showDialog("提示", obj.optString("errorMsg"), "确定", null, null);
								return;
							}
							ActivityToolkit.getInstance().showDialog("提示", "密码重置成功，请重新登录", "确定", null, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openLoginActivity();
								}
							});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		});
	}

	// 回到登录页，关闭找回密码页
	public void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
