/*
 * Handles the server's reply to a profile-edit request. On a true "success" flag it stores the
 * submitted password, merges the submitted values and the activity's current sex, department and
 * office ids into the cached login JSON, and shows a confirmation dialog whose button closes the
 * activity. On a false flag it shows the server's errorMsg. The field values are fixed at
 * construction, while the three ids are read from the activity only when the reply arrives.
 */
package com.app.dajiayiguan;

import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

class ModifyUserInfoResponseHandler extends AsyncHttpResponseHandler {
	/**
	 * Used to reach the UI thread, to read the selected ids and to finish the screen after the
	 * user confirms.
	 */
	final ModifyUserInfoActivity activity;
	private final String 		password;
	private final String 		mobile;
	private final String 		account;
	private final String 		nick;
	private final String 		real_name; 
	private final String 		hospital;
	private final String 		address;
	private final String 		card_id;
	private final String 		function;
	private final String 		education;
	private final String 		area_code;
	private final String 		postal_code;
	private final String 		email;
	private final String 		qq;

	/**
	 * Stores each argument as given, with no checks, so a null here is a null in the cache merge
	 * below.
	 */
	ModifyUserInfoResponseHandler(ModifyUserInfoActivity activity, String password, String mobile, String account, String nick, String real_name, String hospital, String address, String card_id, String function, String education, String area_code, String postal_code, String email, String qq) {
		this.activity = activity;
		this.password = password;
		this.mobile = mobile;
		this.account = account;
		this.nick = nick;
		this.real_name = real_name; 
		this.hospital = hospital;
		this.address = address;
		this.card_id = card_id;
		this.function = function;
		this.education = education;
		this.area_code = area_code;
		this.postal_code = postal_code;
		this.email = email;
		this.qq = qq;
	}

	@Override
	public void onSuccess(String data) {
		// Hidden before parsing so that every outcome, including a parse error, clears the loading
		// dialog.
		ActivityToolkit.getInstance().hideLoadingDialog();
		try {
			final JSONObject obj = new JSONObject(data);
			// optBoolean yields false when the key is missing or not boolean, so such a reply
			// counts as a failed submit.
			boolean success = obj.optBoolean("success");
			if (!success) { // 提交失败
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// optString yields an empty string when errorMsg is absent, so the dialog
						// may show no message.
						String errorMsg = obj.optString("errorMsg");
						ActivityToolkit.getInstance().showDialog("提示", errorMsg,
								"确定", null, null);
					}
				});
			} else { // success 提交成功
				activity.runOnUiThread(new Runnable() {
					public void run() {
						/* 作为json数据保存 */
						UserDataManager.getInstance().savePwd(password);
						JSONObject loginData = UserDataManager.getInstance()
								.getLoginData();
						try {
							// putOpt ignores a null value, so a null field leaves the cached entry
							// already in loginData unchanged.
							loginData.putOpt("mobile", mobile);
							loginData.putOpt("username", account);
							loginData.putOpt("nickname", nick);
							loginData.putOpt("realname", real_name);
							loginData.putOpt("sex", activity.current_sex_id);
							loginData.putOpt("hospital", hospital);
							// The key is written exactly as "deparment"; code reading the cache
							// has to use the same spelling.
							loginData.putOpt("deparment", activity.current_department_id);
							loginData.putOpt("title", activity.current_office_id);
							loginData.putOpt("address", address);
							loginData.putOpt("cardId", card_id);
							loginData.putOpt("function", function);
							loginData.putOpt("education", education); 
							loginData.putOpt("areaCode", area_code);
							loginData.putOpt("postalCode", postal_code);
							loginData.putOpt("email", email);
							loginData.putOpt("qq", qq);
							// Saved only after every put succeeds; a JSONException skips the save
							// and leaves the stored login data as it was.
							UserDataManager.getInstance().saveLoginData(
									loginData);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						/* 显示dialog */

						ActivityToolkit.showCustomDialog(activity, "提示", "提交成功",
								"确定", null, new View.OnClickListener() {

									// The screen closes only when the user presses the dialog
									// button, not as soon as the reply arrives.
									public void onClick(View v) {
										 activity.finish();
									}
								});

					}
				});

			}
		} catch (Exception e) {
			// Reached when the body is not valid JSON; the generic retry dialog is posted to the
			// UI thread by the toolkit.
			e.printStackTrace();
			ActivityToolkit.getInstance().showDialogInUIThread("提示", "提交失败，请重试", "确定", null, null);
		}
	}

	@Override
	public void onFailure(Throwable e) {
		// Transport failures give only a toast, and the loading dialog is hidden before it.
		e.printStackTrace();
		ActivityToolkit.getInstance().hideLoadingDialog();
		ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
	}
}
