package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTestBase {
	@Test
	public void logInSavesAccountAndOpensMain() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.btn_regist).performClick();
		waitForStarted(login, RegistActivity.class);
		login.findViewById(R.id.btn_forget_pwd).performClick();
		waitForStarted(login, FindPwdActivity.class);
		logIn(login, "doctor", "123456");
		waitForStarted(login, MainActivity.class);
		assertEquals("doctor", UserDataManager.getInstance().getUserName_login());
		assertEquals("123456", UserDataManager.getInstance().getPassWord_login());
		assertEquals("张明", UserDataManager.getInstance().getRealName());
		// the saved account, password included, is in the app's private files, not on the card
		assertTrue(new File(ActivityToolkit.getInstance().getFilesDir(), "userinfo.dat").exists());
		assertFalse(new File(UserDataManager.getInstance().getSDCardStoragePath(), "userinfo.dat").exists());
	}

	@Test
	public void logInRefusals() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		logIn(login, "", "123456");
		refused("请输入帐号");
		logIn(login, "doctor", "");
		refused("请输入密码");
		logIn(login, "doctor", "wrong");
		refused("用户名或密码错误");
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerThenAutoLogin() throws Exception {
		RegistActivity reg = registForm("wangxin", "13600000001");
		reg.onRegistClicked(null);
		refused("请选择职称");
		reg.spinner_office.setSelection(3);
		reg.onRegistClicked(null);
		waitForDialog("注册成功，欢迎进入大家医馆！");
		waitForStarted(reg, MainActivity.class);
		assertEquals("wangxin", UserDataManager.getInstance().getUserName_login());
		JSONObject user = api("user/get_user", "mobile", "13600000001").getJSONArray("data").getJSONObject(0);
		assertEquals("王新 外科 主治医师 2", user.getString("realname") + " " + user.getString("deparmentStr") + " "
				+ user.getString("titleStr") + " " + user.getInt("sex"));
	}

	@Test
	public void registerRefusals() throws Exception {
		RegistActivity reg = start(RegistActivity.class);
		reg.onGetAuthCodeClicked(null);
		refused("请输入手机号");
		type(reg, R.id.EditText05, "13800000001");
		reg.onGetAuthCodeClicked(null);
		refused("该手机号已经注册");
		registRefused(reg, R.id.EditText07, "", "请输入帐号");
		registRefused(reg, R.id.EditText07, "li", "请输入密码");
		registRefused(reg, R.id.EditText02, "pw", "请输入确认密码");
		registRefused(reg, R.id.EditText09, "px", "两次输入密码不一致，请重新输入");
		registRefused(reg, R.id.EditText09, "pw", "请输入验证码");
		registRefused(reg, R.id.EditText08, "123", "请获取验证码");
		getCode(reg, R.id.EditText05, "13600000002", R.id.Button01);
		String code = BackendServer.sentAuthCode("13600000002");
		assertNotEquals("the code goes to the phone only", code, reg.authCodeMobile);
		registRefused(reg, R.id.EditText08, code, "请输入姓名");
		registRefused(reg, R.id.EditText06, "李", "请选择科室");
	}

	@Test
	public void registerSurvivesABrokenTitleList() throws Exception {
		withBrokenApi("<html>502 Bad Gateway</html>", () -> {
			RegistActivity reg = start(RegistActivity.class);
			waitForAnswers();
			assertNull(reg.spinner_office);
		});
	}

	@Test
	public void registerRefusedByServer() throws Exception {
		RegistActivity reg = registForm("doctor", "13600000003");
		reg.spinner_office.setSelection(2);
		registRefused(reg, R.id.EditText08, BackendServer.sentAuthCode("13600000003") + "9", "验证码不正确，请重新输入");
		registRefused(reg, R.id.EditText08, BackendServer.sentAuthCode("13600000003"), "该帐号已被注册");
		assertEquals("用户不存在", api("user/get_user", "mobile", "13600000003").getString("errorMsg"));
	}

	@Test
	public void resetPasswordThenLogIn() throws Exception {
		FindPwdActivity find = start(FindPwdActivity.class);
		getCode(find, R.id.editText1, "13800000001", R.id.button2);
		type(find, R.id.editText2, BackendServer.sentAuthCode("13800000001"));
		find.onNextClicked(null);
		Intent next = waitForStarted(find, ResetPwdActivity.class);
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, next).setup().get();
		type(reset, R.id.et_new_pwd1, "654321");
		type(reset, R.id.et_new_pwd2, "654321");
		reset.findViewById(R.id.btn_reset).performClick();
		waitForDialog("密码重置成功，请重新登录").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, waitForStarted(reset, LoginActivity.class)).setup().get();
		logIn(login, "doctor", "654321");
		waitForStarted(login, MainActivity.class);
	}

	@Test
	public void findPwdRefusals() throws Exception {
		FindPwdActivity find = start(FindPwdActivity.class);
		find.onGetAuthCodeClicked(null);
		refused("请输入手机号");
		find.onNextClicked(null);
		refused("请输入手机号");
		type(find, R.id.editText1, "13800000001");
		find.onNextClicked(null);
		refused("请输入验证码");
		type(find, R.id.editText2, "123456");
		find.onNextClicked(null);
		refused("请获取验证码");
		assertEquals(null, shadowOf(find).getNextStartedActivity());
		// a wrong code is refused by the server when the new password is sent, and the old one stays
		getCode(find, R.id.editText1, "13800000001", R.id.button2);
		type(find, R.id.editText2, BackendServer.sentAuthCode("13800000001") + "9");
		find.onNextClicked(null);
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, waitForStarted(find, ResetPwdActivity.class)).setup().get();
		type(reset, R.id.et_new_pwd1, "654321");
		type(reset, R.id.et_new_pwd2, "654321");
		reset.findViewById(R.id.btn_reset).performClick();
		refused("验证码不正确，请重新输入");
		assertTrue(api("user/login", "username", "doctor", "password", "123456").getBoolean("success"));
	}

	@Test
	public void authCodeCountdownExpires() throws Exception {
		FindPwdActivity find = start(FindPwdActivity.class);
		getCode(find, R.id.editText1, "13800000001", R.id.button2);
		assertEquals("(60)秒", text(find, R.id.button2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(59)秒", text(find, R.id.button2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", text(find, R.id.button2));
		type(find, R.id.editText2, BackendServer.sentAuthCode("13800000001"));
		find.onNextClicked(null);
		refused("验证码已过期，请重新获取");
	}

	@Test
	public void resetPwdRefusals() throws Exception {
		ResetPwdActivity reset = start(ResetPwdActivity.class, "mobile", "13000000000");
		String[][] steps = { { "", "", "请输入新密码" }, { "a", "", "请输入确认密码" }, { "a", "b", "两次输入密码不一致，请重新输入" },
				{ "a", "a", "该手机号未注册" } };
		for (String[] step : steps) {
			type(reset, R.id.et_new_pwd1, step[0]);
			type(reset, R.id.et_new_pwd2, step[1]);
			reset.findViewById(R.id.btn_reset).performClick();
			refused(step[2]);
		}
	}

	@Test
	public void editProfileSavedAndShownAgain() throws Exception {
		loginDoctor();
		loadDepartments();
		ModifyUserInfoActivity form = start(ModifyUserInfoActivity.class);
		waitUntil(() -> form.spinner_office.getAdapter() != null);
		assertEquals("doctor 123456 13800000001 张明 北京市第一医院 男 心血管内科 主治医师", formText(form));
		type(form, R.id.et_real_name, "张明明");
		type(form, R.id.et_qq, "10001");
		form.spinner_sex.setSelection(1);
		form.spinner_office.setSelection(1);
		form.findViewById(R.id.btn_submit).performClick();
		waitForDialog("提交成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(form.isFinishing());
		JSONObject user = api("user/get_user", "uid", "1").getJSONArray("data").getJSONObject(0);
		assertEquals("张明明 10001 2 主任医师", user.getString("realname") + " " + user.getString("qq") + " "
				+ user.getInt("sex") + " " + user.getString("titleStr"));
		ModifyUserInfoActivity again = start(ModifyUserInfoActivity.class);
		waitUntil(() -> again.spinner_office.getAdapter() != null);
		assertEquals("doctor 123456 13800000001 张明明 北京市第一医院 女 心血管内科 主任医师", formText(again));
		assertEquals("10001", text(again, R.id.et_qq));
	}

	private static String formText(ModifyUserInfoActivity f) {
		return text(f, R.id.et_account) + " " + text(f, R.id.et_pwd1) + " " + text(f, R.id.et_mobile) + " "
				+ text(f, R.id.et_real_name) + " " + text(f, R.id.et_hospital) + " " + f.spinner_sex.getSelectedItem() + " "
				+ f.spinner_department.getSelectedItem() + " " + f.spinner_office.getSelectedItem();
	}

	/** A filled registration form with a valid auth code; the title is still "请选择". */
	private static RegistActivity registForm(String account, String mobile) throws Exception {
		loadDepartments();
		RegistActivity reg = start(RegistActivity.class);
		waitUntil(() -> reg.spinner_office != null);
		getCode(reg, R.id.EditText05, mobile, R.id.Button01);
		type(reg, R.id.EditText08, BackendServer.sentAuthCode(mobile));
		type(reg, R.id.EditText07, account);
		type(reg, R.id.EditText02, "abc123");
		type(reg, R.id.EditText09, "abc123");
		type(reg, R.id.EditText06, "王新");
		type(reg, R.id.EditText04, "协和医院");
		reg.spinner_sex.setSelection(1);
		reg.spinner_department.setSelection(1);
		return reg;
	}

	/** As SplashActivity does at app start. */
	private static void loadDepartments() throws Exception {
		UserDataManager.getInstance().requestForDepartmentInfo();
		waitUntil(() -> UserDataManager.getInstance().getDepartmentArray().length() > 0);
	}

	private static void getCode(BaseActivity a, int mobileId, String mobile, int buttonId) throws Exception {
		type(a, mobileId, mobile);
		a.findViewById(buttonId).performClick();
		waitUntil(() -> a.authCodeMobile != null && !loadingShown());
	}

	private static void registRefused(RegistActivity reg, int id, String value, String message) throws Exception {
		type(reg, id, value);
		reg.onRegistClicked(null);
		refused(message);
	}

	private static void logIn(LoginActivity login, String account, String password) {
		type(login, R.id.et_account, account);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Waits for the refusal dialog and closes it. */
	private static void refused(String message) throws Exception {
		waitForDialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
