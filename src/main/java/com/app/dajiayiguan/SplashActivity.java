/*
 * Shows the launch screen while loading stored user data and starting analytics, then routes the
 * user after a 2000 ms delay. A stored first-open flag of 0 leads to StartActivity. Otherwise
 * autoLogin posts the saved credentials and opens MainActivity or LoginActivity depending on the
 * reply. Each route finishes this activity so it does not stay behind the next screen.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// The shared toolkit is given this activity as its context before any user-data or network
		// call is made.
		ActivityToolkit.getInstance().setContext(this);
		
		UserDataManager.getInstance().loadUserData();
		UserDataManager.getInstance().requestForDepartmentInfo();
		
		this.initBaiduAnalytics();
		
		Handler handler = new Handler();
		// The routing decision waits 2000 ms on this thread's looper, which keeps the splash
		// layout on screen meanwhile.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int kFirstOpenFlag = ActivityToolkit.getInstance().getNSDefaultInt("kFirstOpenFlag");
				if (kFirstOpenFlag == 0x00) {
					Intent intent = new Intent(SplashActivity.this,StartActivity.class);
					SplashActivity.this.startActivity(intent);
					SplashActivity.this.finish();
				}
				else {
					autoLogin();
				}
			}
		}, 2000);
	}

	public void initBaiduAnalytics(){
		StatService.setAppKey("YOUR_BAIDU_APP_KEY"); 
        StatService.setAppChannel(this,"RepleceWithYourChannel", true);
        
        StatService.setSessionTimeOut(30);//session的有效期，单位为秒

        StatService.setOn(SplashActivity.this, 1); 
        
        StatService.setLogSenderDelayed(0); //日志发送延迟，单位为秒，0 表示立即发送
        
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0); //应用启动时立即发送
        
        StatService.setDebugOn(false);//用于控制调试信息的开关.
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // The context is set again on every resume so the toolkit points back at this activity
	    // after another screen has replaced it.
	    ActivityToolkit.getInstance().setContext(this);
	    StatService.onResume(this);	    
	}
	@Override
	public void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}
	
	public void autoLogin(){
		
		String username_login = UserDataManager.getInstance().getUserName_login();
		String password_login = UserDataManager.getInstance().getPassWord_login();
		
		// 如果没有帐户密码 则直接到登陆页进行登陆
		if(username_login == null || username_login.length() <= 0 ||
		   password_login == null || password_login.length() <= 0){
			openLoginActivity();
			return;
		}
		
		String channelid = UserDataManager.getInstance().getChannelId();
		RequestParams params = new RequestParams();
		params.put("username", username_login);
		params.put("password", password_login);
		// channelid is sent only when it is non-empty, while deviceType is always "3".
		if(channelid != null && channelid.length() > 0){
			params.put("channelid", channelid);
		}
		params.put("deviceType", "3");
		PBHttpHelper.post(UserDataManager.API_PATH+"user/login", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().logDebug("data:"+data);
				
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// When there is an error message, a dialog opens whose tag-1 button leads to
					// login. With no message, the login screen opens at once. In both cases the
					// main screen is not opened.
					if(!success){
						String errorMsg = obj.optString("errorMsg");
						if(errorMsg != null && errorMsg.length() > 0){
							SplashActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											int result = (Integer)v.getTag();
											if(result == 1){
												SplashActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														openLoginActivity();
													}
												});
											}
										}
									});
								}
							});
						}
						else {
							openLoginActivity();
						}
						return;
					}
					
					// The login credentials are stored inside the first data object before the
					// whole response is saved and reloaded, so the saved file carries them
					// alongside the server's data.
					JSONObject dataObj = obj.optJSONArray("data").optJSONObject(0);
					dataObj.put("username_login", username_login);
					dataObj.put("password_login", password_login);
					
					UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
					UserDataManager.getInstance().loadUserData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This is reached after any successful reply, whether or not parsing and saving
				// worked, because exceptions above are only logged.
				SplashActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						openMainActivity();
					}			
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				// A network failure shows a toast and then falls back to the login screen.
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
				
				SplashActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						openLoginActivity();
					}			
				});
			}
		});
	}
	
	/**
	 * Both open methods finish this activity after starting the next one, so pressing back does
	 * not return to the splash screen.
	 */
	public void openLoginActivity(){		
		final Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}
	
	public void openMainActivity(){
		final Intent intent = new Intent(SplashActivity.this,MainActivity.class);
		SplashActivity.this.startActivity(intent);
		SplashActivity.this.finish();
	}
}
