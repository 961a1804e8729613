/*
 * Signs the user in: after checking that account and password are non-empty, it posts them to
 * user/login. On success it stores the response with the typed credentials added, reloads
 * UserDataManager and replaces itself with MainActivity. Registration and password recovery open
 * their own screens.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_login, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("登录");
	}

	public void onLoginClicked(View v) {
		final String username_login = ((EditText) mContentLayout.findViewById(R.id.et_account)).getText().toString();
		final String password_login = ((EditText) mContentLayout.findViewById(R.id.et_password)).getText().toString();

		if (username_login.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入帐号", "确定", null, null);
			return;
		}
		if (password_login.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入密码", "确定", null, null);
			return;
		}

		String channelid = UserDataManager.getInstance().getChannelId();
		RequestParams params = new RequestParams();
		params.put("username", username_login);
		params.put("password", password_login);
		// channelid is sent only when UserDataManager has a non-empty one; null and empty both
		// omit the field.
		if (channelid != null && channelid.length() > 0) {
			params.put("channelid", channelid);
		}
		params.put("deviceType", "3");

		ActivityToolkit.getInstance().showLoadingDialog();
		PBHttpHelper.post(UserDataManager.API_PATH + "user/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					final JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// A refusal shows the server's errorMsg and keeps the user on this screen.
					if (!success) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
						return;
					}

					// The first element of the data array is the one given the credentials; a
					// missing array throws, is caught below, and leaves the user on this screen.
					JSONObject dataObj = obj.optJSONArray("data").optJSONObject(0);
					// ModifyUserInfoActivity later reads password_login back from getLoginData()
					// to prefill both password fields.
					dataObj.put("username_login", username_login);
					dataObj.put("password_login", password_login);

					UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
					UserDataManager.getInstance().loadUserData();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openMainActivity();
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

	public void onRegistClicked(View v) {
		Intent intent = new Intent(this, RegistActivity.class);
		startActivity(intent);
	}

	public void onForgetPwdClicked(View v) {
		Intent intent = new Intent(this, FindPwdActivity.class);
		startActivity(intent);
	}

	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so Back from the main screen
		// does not return to it.
		finish();
	}
}
