/*
 * Runs a registration form: it fills three pickers, requests an SMS code for a mobile number,
 * validates the form, submits it and then logs the new user in. Sex choices are fixed, departments
 * come from the locally cached list (top-level entries only), and titles are fetched from the
 * server when the screen opens. Spinner listeners store the chosen ids in fields that
 * onRegistClicked later reads, and countDown plus authCodeMobile tie the code request to the
 * registration checks. After a successful registration a dialog shows for three seconds, then
 * autoLogin saves the returned user data and opens the main screen, or falls back to the login
 * screen.
 */
package com.app.dajiayiguan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public on*Clicked(View) methods have the signature Android needs for click handlers bound by
 * name from a layout's onClick attribute.
 */
public class RegistActivity extends BaseActivity {

	public RegistActivity() {

	}

	ArrayAdapter<String> adapter_sex, adapter_department, adapter_office;
	Spinner spinner_sex, spinner_department, spinner_office;

	/**
	 * Both ids stay -1 until a spinner listener stores a server id, and onRegistClicked treats -1
	 * as "nothing chosen".
	 */
	int current_department_id = -1;// 科室
	int current_office_id = -1;// 职称
	/**
	 * Holds the sex spinner position plus one, so 1 or 2.
	 */
	int current_sex_id; // 性别

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutParams params = new LayoutParams(0, 0);
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;

		// The form is inflated without a parent and added to mContentLayout with match-parent
		// params. Every later findViewById goes through mContentLayout, so this must happen before
		// the init methods run.
		View v = View.inflate(this, R.layout.activity_regist, null);

		mContentLayout.addView(v, params);// 添加到content_layout中
		mTitleView.setText("注册");

		initSexSpinner();
		initDepartmentSpinner();
		// The title request is asynchronous, so its spinner stays empty and current_office_id
		// stays -1 until the reply arrives.
		requestTitleData();
	}

	// 请求职称数据
	private void requestTitleData() {
		RequestParams params = new RequestParams();
		PBHttpHelper.post(UserDataManager.API_PATH + "user/get_title", params,
				new AsyncHttpResponseHandler() {
					// A reply that does not parse, or whose success flag is false, returns without
					// filling the title spinner.
					public void onSuccess(String data) {
						JSONObject obj = null;
						try {
							obj = new JSONObject(data);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						boolean success = obj.optBoolean("success");
						if (success == true) {
							JSONArray dataAry = obj.optJSONArray("data");
							// 解析数组
							initOfficeSpinner(dataAry);
						}
					}

					// Failure is only logged and the request is not retried, so registration stays
					// blocked at the title check.
					public void onFailure(Throwable error) {
						error.printStackTrace();
					}

				});
	}

	// 初始化性别选择控件
	private void initSexSpinner() {
		String list_sex[] = { "男", "女" };
		spinner_sex = (Spinner) mContentLayout.findViewById(R.id.spinner_sex);
		adapter_sex = new ArrayAdapter<String>(this,
				R.layout.layout_spinner_list_item, list_sex);
		spinner_sex.setAdapter(adapter_sex);
		spinner_sex.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 gives 1 and position 1 gives 2.
				current_sex_id = arg2 + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Sets the first item's value up front, so a sex value exists even before any selection
		// event arrives.
		current_sex_id = 1;
	}

	// 初始化科室选择控件
	private void initDepartmentSpinner() {

		// Keeps only the top-level department objects, each at the same index as its name in
		// list_department, so a spinner position maps straight to its object. For example, if
		// cached entries 0 and 2 have pid "0", they land at positions 0 and 1.
		final JSONArray departmentParentAry = new JSONArray();
		JSONArray departmentAry = UserDataManager.getInstance()
				.getDepartmentArray();
		// With no cached departments the spinner gets no adapter and current_department_id stays
		// -1, so registration stops at "请选择科室".
		if (departmentAry == null || departmentAry.length() == 0) {
			return;
		}
		ArrayList<String> list_department = new ArrayList<String>();

		for (int i = 0; i < departmentAry.length(); i++) {
			JSONObject obj = (JSONObject) departmentAry.opt(i);
			String pid = obj.optString("pid");
			// optString turns a numeric pid of 0 into "0" as well, so both forms match.
			if (pid.equals("0")) {// 只有顶级科室在注册中显示
				String name = obj.optString("name");
				list_department.add(name);

				try {
					// size() - 1 is the index the name was just added at, which keeps the two
					// lists aligned.
					departmentParentAry.put(list_department.size() - 1, obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		spinner_department = (Spinner) mContentLayout
				.findViewById(R.id.spinner_mark);
		adapter_department = new ArrayAdapter<String>(this,
				R.layout.layout_spinner_list_item, list_department);
		spinner_department.setAdapter(adapter_department);
		spinner_department
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						JSONObject obj = departmentParentAry
								.optJSONObject(arg2);
						// optInt yields 0 if the object has no "id".
						int id_selected = obj.optInt("id");
						if (current_department_id != id_selected) {
							current_department_id = id_selected;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}

	private void initOfficeSpinner(final JSONArray titleArray) {
		// Names are built in the same order as titleArray, so spinner position i matches title
		// object i.
		String list_office[] = new String[titleArray.length()];
		for (int i = 0; i < list_office.length; i++) {
			JSONObject obj = titleArray.optJSONObject(i);
			list_office[i] = obj.optString("name");
		}

		// The view is looked up only once, and a later call replaces the adapter and listener on
		// the same spinner.
		if (spinner_office == null) {
			spinner_office = (Spinner) mContentLayout
					.findViewById(R.id.spinner_office);
		}

		adapter_office = new ArrayAdapter<String>(this,
				R.layout.layout_spinner_list_item, list_office);
		spinner_office.setAdapter(adapter_office);
		spinner_office.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Reads from the array captured by this call, which matches the adapter built from
				// it.
				JSONObject obj = titleArray.optJSONObject(arg2);
				RegistActivity.this.current_office_id = obj.optInt("id");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onSexSelectorBtnClicked(View v) {

	}

	public void onLoginClicked(View v) {

	}

	/**
	 * 忘记密码
	 */
	public void onForgetPwdClicked(View v) {
		// This screen is not finished here, so Back returns to the form.
		Intent intent = new Intent(this, FindPwdActivity.class);
		startActivity(intent);
	}

	public void onGetAuthCodeClicked(View v) {
		EditText mobileInput = (EditText) mContentLayout
				.findViewById(R.id.EditText05);
		String mobile = mobileInput.getText().toString();

		// Only a length of at least five characters is checked, and a shorter entry shows a prompt
		// instead of sending a request.
		if (mobile != null && mobile.length() >= 5) {
			// The loading dialog stays up until the nested response handlers hide it.
			ActivityToolkit.getInstance().showLoadingDialog();

			// The same params object is reused for the code request, so get_auth_code receives the
			// same mobile field.
			RequestParams params = new RequestParams();
			params.put("mobile", mobile);
			// 先判断是否已经注册了
			PBHttpHelper.post(UserDataManager.API_PATH + "user/get_user",
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String data) {
							try {
								JSONObject obj = new JSONObject(data);
								boolean success = obj.optBoolean("success");
								// A true success flag from get_user is taken to mean the number is
								// already registered, and no code is requested.
								if (success) {// 存在用户
									ActivityToolkit.getInstance()
											.hideLoadingDialog();
									ActivityToolkit
											.getInstance()
											.showDialogInUIThread("提示",
													"该手机号已经注册", "确定", null,
													null);
								} else {// 不存在用户
									// 获取验证码
									PBHttpHelper.post(UserDataManager.API_PATH
											+ "user/get_auth_code", params,
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														String data) {
													// The dialog is hidden before parsing, so it closes
													// even if the reply is malformed.
													ActivityToolkit
															.getInstance()
															.hideLoadingDialog();

													try {
														JSONObject obj = new JSONObject(
																data);
														boolean success = obj
																.optBoolean("success");
														String errorMsg = obj
																.optString("errorMsg");
														if (!success) {
															ActivityToolkit
																	.getInstance()
																	.showDialogInUIThread(
																			"提示",
																			errorMsg,
																			"确定",
																			null,
																			null);
														} else {
															// 验证码以短信发到该手机，注册时由服务器校验
															authCodeMobile = mobile;
															// authCodeMobile records that a code was sent, and
															// onRegistClicked requires it to be non-empty.
															// Registration still sends whatever the mobile field
															// holds at that time.
															startCountDown(60);
														}

													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onFailure(
														Throwable e) {
													e.printStackTrace();

													ActivityToolkit
															.getInstance()
															.hideLoadingDialog();
													ActivityToolkit
															.getInstance()
															.showToast(
																	"网络异常，请检查网络");
												}

											});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							e.printStackTrace();
							ActivityToolkit.getInstance().hideLoadingDialog();
							ActivityToolkit.getInstance().showToast(
									"网络异常，请检查网络");
						}

					});

		} else {
			ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定",
					null, null);
		}

	}

	/**
	 * Overrides the base-class hook with the remaining seconds. Negative values are clamped to 0.
	 * At 0 the button shows its original label and is clickable again; otherwise it shows, for
	 * example, "(42)秒" and ignores clicks. The stored countDown is what onRegistClicked checks for
	 * expiry.
	 */
	@Override
	protected void setAuthCodeCountDown(int count) {
		if (count <= 0) {
			count = 0;
		}
		this.countDown = count;
		Button btn = (Button) mContentLayout.findViewById(R.id.Button01);
		if (countDown == 0) {
			btn.setText("获取验证码");
			btn.setClickable(true);
		} else {
			btn.setText("(" + count + ")秒");
			btn.setClickable(false);
		}

	}

	/**
	 * -1 means no countdown has run yet. Only 0 counts as expired, so -1 passes that check, and
	 * the authCodeMobile check comes first to catch the case where no code was requested.
	 */
	private int countDown = -1;// 倒计时秒数默认为-1

	public void onRegistClicked(View v) {
		RequestParams params = new RequestParams();

		EditText accountInput = (EditText) mContentLayout
				.findViewById(R.id.EditText07);
		final String account = accountInput.getText().toString();
		EditText pwdInput1 = (EditText) mContentLayout
				.findViewById(R.id.EditText02);
		final String passWord1 = pwdInput1.getText().toString();
		EditText pwdInput2 = (EditText) mContentLayout
				.findViewById(R.id.EditText09);
		String passWord2 = pwdInput2.getText().toString();

		EditText mobileInput = (EditText) mContentLayout
				.findViewById(R.id.EditText05);
		String mobile = mobileInput.getText().toString();

		EditText authCodeInput = (EditText) mContentLayout
				.findViewById(R.id.EditText08);
		String auth_code = authCodeInput.getText().toString();

		EditText nickInput = (EditText) mContentLayout
				.findViewById(R.id.EditText10);
		String nick = nickInput.getText().toString();

		EditText realNameInput = (EditText) mContentLayout
				.findViewById(R.id.EditText06);
		String real_name = realNameInput.getText().toString();

		EditText hospitalInput = (EditText) mContentLayout
				.findViewById(R.id.EditText04);
		String hospital = hospitalInput.getText().toString();

		// Checks run in this order, and only the first failure shows a dialog, with nothing sent.
		// Nickname and hospital are not required.
		if (account == null || account.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入帐号", "确定",
					null, null);
		} else if (passWord1 == null || passWord1.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入密码", "确定",
					null, null);
		} else if (passWord2 == null || passWord2.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入确认密码", "确定",
					null, null);
		} else if (!passWord1.equals(passWord2)) {
			ActivityToolkit.getInstance().showDialog("提示", "两次输入密码不一致，请重新输入",
					"确定", null, null);
		} else if (auth_code == null || auth_code.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入验证码", "确定", null,
					null);
		} else if (authCodeMobile == null || authCodeMobile.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请获取验证码", "确定", null,
					null);
		} else if (countDown == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "验证码已过期，请重新获取",
					"确定", null, null);
		} else if (real_name == null || real_name.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入姓名", "确定", null,
					null);
		} else if (current_department_id == -1) {
			ActivityToolkit.getInstance().showDialog("提示", "请选择科室", "确定", null,
					null);
		} else if (current_office_id == -1 || current_office_id == 1) {
			ActivityToolkit.getInstance().showDialog("提示", "请选择职称", "确定", null,
					null);
		} else {
			params.put("mobile", mobile);
			params.put("pwd", passWord1);
			params.put("username", account);
			params.put("auth_code", auth_code);
			if (nick == null) {
				nick = "";
			}
			params.put("nick", nick);
			params.put("real_name", real_name);
			// The int ids are sent as decimal strings.
			params.put("sex", current_sex_id + "");
			params.put("hospital", hospital);
			params.put("departmentid", current_department_id + "");
			params.put("title", current_office_id + "");

			ActivityToolkit.getInstance().showLoadingDialog();

			// 注册
			PBHttpHelper.post(UserDataManager.API_PATH + "user/regist", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String data) {
							// Hidden before parsing, so a malformed reply still closes the dialog,
							// while the catch below only logs.
							ActivityToolkit.getInstance().hideLoadingDialog();
							try {
								final JSONObject obj = new JSONObject(data);
								boolean success = obj.optBoolean("success");
								if (!success) {
									// Dialogs are shown through runOnUiThread so they are built on
									// the main thread.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											String errorMsg = obj
													.optString("errorMsg");
											ActivityToolkit.getInstance()
													.showDialog("提示", errorMsg,
															"确定", null, null);
										}
									});
								} else {
									RegistActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// account and passWord1 are final so this nested
													// Runnable can capture them for the auto-login
													// below.
													final AlertDialog dlg = ActivityToolkit
															.showCustomDialog(
																	RegistActivity.this,
																	"提示",
																	"注册成功，欢迎进入大家医馆！",
																	"确定", null,
																	null);
													// The Handler is created inside a Runnable running
													// on the UI thread, so it posts to the main looper.
													// After 3000 ms it closes the dialog and logs in.
													new Handler()
															.postDelayed(
																	new Runnable() {
																		@Override
																		public void run() {
																			dlg.dismiss();

																			autoLogin(
																					account,
																					passWord1);

																		}
																	}, 3000);
												}
											});

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							e.printStackTrace();
							ActivityToolkit.getInstance().hideLoadingDialog();
							ActivityToolkit.getInstance().showToast(
									"网络异常，请检查网络");
						}
					});
		}
	}

	/**
	 * Empty credentials skip the request and go straight to the login screen.
	 */
	public void autoLogin(String account, String password) {
		if (account == null || account.length() <= 0
				|| password == null || password.length() <= 0) {
			openLoginActivity();
			return;
		}

		ActivityToolkit.getInstance().showLoadingDialog();
		RequestParams params = new RequestParams();
		params.put("username", account);
		params.put("password", password);
		String jsessionid = "";
		PBHttpHelper.post(UserDataManager.API_PATH + "user/login;jsessionid="
				+ jsessionid, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {

					JSONObject obj = new JSONObject(data);

					boolean success = obj.optBoolean("success");
					if (!success) {
						openLoginActivity();
						return;
					} else {
						// The login credentials are written into the first element of "data".
						// Because that object sits inside obj, the saved string includes them.
						JSONArray array = obj.optJSONArray("data");
						JSONObject dataObj = array.optJSONObject(0);

						dataObj.put("username_login", account);
						dataObj.put("password_login", password);

						UserDataManager.getInstance()
								.saveUserInfoToLocalFile(obj.toString());
						// Reloads the user data only after the file has been written.
						UserDataManager.getInstance().loadUserData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs after the try block, so the main screen opens even if saving the user
				// data threw. Only a false success flag returns early to the login screen.
				RegistActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RegistActivity.this.openMainActivity();
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();

				// On network failure the user is sent to the login screen instead.
				RegistActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RegistActivity.this.openLoginActivity();
					}
				});
			}

		});
	}

	/**
	 * finish removes this screen, so Back from the login screen does not return to the form.
	 */
	public void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * finish removes the form from the back stack once the user is in the main screen.
	 */
	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
