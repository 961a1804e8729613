/*
 * Edits the signed-in user's profile: the form is prefilled from UserDataManager's login data, and
 * sex, department and title are chosen with spinners whose selections are kept as ids in the
 * current_* fields. The sex and department lists are built at once from fixed strings and the
 * locally stored department array, while the title list arrives later from a user/get_title
 * request. On submit the fields are checked in a fixed order, then posted with the session id to
 * user/modify_user, and the response goes to ModifyUserInfoResponseHandler along with the
 * submitted values.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyUserInfoActivity extends BaseActivity {

	Spinner spinner_sex, spinner_department, spinner_office;

	/**
	 * Holds 1 or 2, the sex spinner position plus one.
	 */
	int current_sex_id = 1; // 性别
	/**
	 * -1 marks no choice, which onSubmitClicked rejects.
	 */
	int current_department_id = -1;// 科室
	/**
	 * -1 marks no choice; submit rejects -1 and also id 1.
	 */
	int current_office_id = -1;// 职称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_modify_userinfo, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("修改资料");

		// 用登录数据填写表单
		JSONObject loginData = UserDataManager.getInstance().getLoginData();
		setInput(R.id.et_pwd1, loginData.optString("password_login"));
		setInput(R.id.et_pwd2, loginData.optString("password_login"));
		setInput(R.id.et_mobile, loginData.optString("mobile"));
		setInput(R.id.et_account, loginData.optString("username"));
		setInput(R.id.et_nick, loginData.optString("nickname"));
		setInput(R.id.et_real_name, loginData.optString("realname"));
		setInput(R.id.et_hospital, loginData.optString("hospital"));
		setInput(R.id.et_address, loginData.optString("address"));
		setInput(R.id.et_card_id, loginData.optString("cardId"));
		setInput(R.id.et_function, loginData.optString("function"));
		setInput(R.id.et_education, loginData.optString("education"));
		setInput(R.id.et_area_code, loginData.optString("areaCode"));
		setInput(R.id.et_postal_code, loginData.optString("postalCode"));
		setInput(R.id.et_email, loginData.optString("email"));
		setInput(R.id.et_qq, loginData.optString("qq"));

		// Any stored value other than 2, including a missing one read as 0, becomes 1.
		current_sex_id = loginData.optInt("sex") == 2 ? 2 : 1;
		// The key is read as spelled; when it is absent the id stays -1.
		current_department_id = loginData.optInt("deparment", -1);
		current_office_id = loginData.optInt("title", -1);

		// The ids are set before the spinners are built, so each spinner can preselect the stored
		// choice; the title spinner is built only when get_title responds.
		initSexSpinner();
		initDepartmentSpinner();
		requestTitleData();
	}

	private void setInput(int id, String text) {
		((EditText) mContentLayout.findViewById(id)).setText(text);
	}

	private String getInput(int id) {
		return ((EditText) mContentLayout.findViewById(id)).getText().toString();
	}

	// 请求职称数据
	private void requestTitleData() {
		// Sends an empty parameter set; if the request fails or success is false, the title
		// spinner stays empty and current_office_id keeps the stored id.
		PBHttpHelper.post(UserDataManager.API_PATH + "user/get_title", new RequestParams(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String data) {
						try {
							JSONObject obj = new JSONObject(data);
							if (obj.optBoolean("success")) {
								initOfficeSpinner(obj.optJSONArray("data"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						error.printStackTrace();
					}
				});
	}

	// 初始化性别选择控件
	private void initSexSpinner() {
		String list_sex[] = { "男", "女" };
		spinner_sex = (Spinner) mContentLayout.findViewById(R.id.spinner_sex);
		spinner_sex.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_sex));
		// Maps id to position: 1 selects 男 at 0 and 2 selects 女 at 1; the listener maps back by
		// adding one.
		spinner_sex.setSelection(current_sex_id - 1);
		spinner_sex.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				current_sex_id = arg2 + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	// 初始化科室选择控件（列出全部科室，已选的子科室修改资料时不变）
	private void initDepartmentSpinner() {
		final JSONArray departmentAry = UserDataManager.getInstance().getDepartmentArray();
		ArrayList<String> list_department = new ArrayList<String>();
		int selected = 0;
		// selected ends at the last position whose id matches the stored department, or stays 0
		// when none matches, so the first department shows.
		for (int i = 0; i < departmentAry.length(); i++) {
			JSONObject obj = departmentAry.optJSONObject(i);
			if (obj.optInt("id") == current_department_id) {
				selected = i;
			}
			list_department.add(obj.optString("name"));
		}
		spinner_department = (Spinner) mContentLayout.findViewById(R.id.spinner_mark);
		spinner_department.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_department));
		// An empty list skips setSelection, leaving current_department_id at its stored value.
		if (list_department.size() > 0) {
			spinner_department.setSelection(selected);
		}
		spinner_department.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow departmentAry order, so the selected position indexes straight
				// back into it for the id.
				current_department_id = departmentAry.optJSONObject(arg2).optInt("id");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void initOfficeSpinner(final JSONArray titleArray) {
		String list_office[] = new String[titleArray.length()];
		int selected = 0;
		// Same matching as the department spinner: the last matching title id wins, otherwise
		// position 0.
		for (int i = 0; i < list_office.length; i++) {
			JSONObject obj = titleArray.optJSONObject(i);
			list_office[i] = obj.optString("name");
			if (obj.optInt("id") == current_office_id) {
				selected = i;
			}
		}
		spinner_office = (Spinner) mContentLayout.findViewById(R.id.spinner_office);
		spinner_office.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_office));
		if (list_office.length > 0) {
			spinner_office.setSelection(selected);
		}
		spinner_office.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Indexes titleArray by position, the order in which the names were listed.
				current_office_id = titleArray.optJSONObject(arg2).optInt("id");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	public void onSubmitClicked(View v) {
		String passWord1 = getInput(R.id.et_pwd1);
		String passWord2 = getInput(R.id.et_pwd2);
		String mobile = getInput(R.id.et_mobile);
		String account = getInput(R.id.et_account);
		String nick = getInput(R.id.et_nick);
		String real_name = getInput(R.id.et_real_name);
		String hospital = getInput(R.id.et_hospital);
		String address = getInput(R.id.et_address);
		String card_id = getInput(R.id.et_card_id);
		String function = getInput(R.id.et_function);
		String education = getInput(R.id.et_education);
		String area_code = getInput(R.id.et_area_code);
		String postal_code = getInput(R.id.et_postal_code);
		String email = getInput(R.id.et_email);
		String qq = getInput(R.id.et_qq);

		// Only the first failed check shows a dialog, and nothing is sent. Account, both
		// passwords, their equality, real name, department and title are required; the other
		// fields may be empty.
		if (account.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入帐号", "确定", null, null);
		} else if (passWord1.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入密码", "确定", null, null);
		} else if (passWord2.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入确认密码", "确定", null, null);
		} else if (!passWord1.equals(passWord2)) {
			ActivityToolkit.getInstance().showDialog("提示", "两次输入密码不一致，请重新输入", "确定", null, null);
		} else if (real_name.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入姓名", "确定", null, null);
		} else if (current_department_id == -1) {
			ActivityToolkit.getInstance().showDialog("提示", "请选择科室", "确定", null, null);
		} else if (current_office_id == -1 || current_office_id == 1) {
			ActivityToolkit.getInstance().showDialog("提示", "请选择职称", "确定", null, null);
		} else {
			RequestParams params = new RequestParams();
			params.put("mobile", mobile);
			params.put("pwd", passWord1);
			params.put("username", account);
			params.put("nick", nick);
			params.put("real_name", real_name);
			// Numeric ids are sent as strings, e.g. sex 2 becomes "2".
			params.put("sex", current_sex_id + "");
			params.put("hospital", hospital);
			params.put("departmentid", current_department_id + "");
			params.put("title", current_office_id + "");
			params.put("address", address);
			params.put("card_id", card_id);
			params.put("function", function);
			params.put("education", education);
			params.put("area_code", area_code);
			params.put("postal_code", postal_code);
			params.put("email", email);
			params.put("qq", qq);

			ActivityToolkit.getInstance().showLoadingDialog();

			String session = UserDataManager.getInstance().getSessionID();
			// The session id goes in the path as ;jsessionid=; the handler gets the activity and
			// the submitted values, including the new password.
			PBHttpHelper.post(UserDataManager.API_PATH + "user/modify_user;jsessionid=" + session, params,
					new ModifyUserInfoResponseHandler(this, passWord1, mobile, account, nick, real_name, hospital,
							address, card_id, function, education, area_code, postal_code, email, qq));
		}
	}
}
