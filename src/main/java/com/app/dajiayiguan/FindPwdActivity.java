/*
 * First step of password recovery: it takes a phone number, asks the server to send a verification
 * code, and forwards the number and the typed code to ResetPwdActivity. onGetAuthCodeClicked posts
 * the number and starts a 60-second countdown, whose ticks arrive through setAuthCodeCountDown.
 * That method updates countDown and the code button. onNextClicked checks the fields, that a code
 * request succeeded, and that countDown has not reached zero before moving on.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity {

    /**
     * -1 means no countdown has run; onNextClicked only blocks on exactly 0, the expired state.
     */
    private int countDown = -1 ;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT ;
		
		View v = View.inflate(this, R.layout.activity_find_pwd, null) ;
        mContentLayout.addView(v, params) ;
        
        mTitleView.setText("找回密码");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onNextClicked(View v){
		String mobile = ((EditText)findViewById(R.id.editText1)).getText().toString();
		// Only the length is checked; fewer than 3 characters counts as no number.
		if ( mobile == null || mobile.length() < 3 ){
			ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定", null, null) ;
			return ;
		}
		
		String authCode = ((EditText)findViewById(R.id.editText2)).getText().toString();
		if ( authCode == null || authCode.length() == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "请输入验证码", "确定", null, null) ;
			return ;
		}
		
		// authCodeMobile is set only in the success branch of the code request, so Next is refused
		// until the server has accepted a request.
		if ( this.authCodeMobile == null || this.authCodeMobile.length() == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "请获取验证码", "确定", null, null) ;
			return ;
		}
		
		if ( countDown == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "验证码已过期，请重新获取", "确定", null, null) ;
			return;
		}
    	
        // 验证码随重置密码提交，由服务器校验
        Intent intent = new Intent(this, ResetPwdActivity.class);
        intent.putExtra("mobile", mobile) ;
        intent.putExtra("auth_code", authCode) ;
        startActivity(intent) ;
	}

	public void onGetAuthCodeClicked(View v){
		String mobile = ((EditText)findViewById(R.id.editText1)).getText().toString();
		if ( mobile == null || mobile.length() < 3 ){
			ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定", null, null) ;
			return ;
		}
		
		RequestParams params = new RequestParams() ;
		params.put("mobile", ((EditText)findViewById(R.id.editText1)).getText().toString()) ;
		PBHttpHelper.post(UserDataManager.API_PATH+"user/get_auth_code", params, new AsyncHttpResponseHandler(){
			public void onSuccess(String data) {
				try {
					JSONObject obj = new JSONObject(data) ;
					boolean success = obj.optBoolean("success") ;
					// On failure a dialog appears only when "errorMsg" is non-empty, and the
					// return leaves authCodeMobile unchanged.
					if ( success == false ){
						final String errorMsg = obj.optString("errorMsg") ;
						if ( errorMsg != null && errorMsg.length() > 0 ){
							runOnUiThread(new Runnable(){
								public void run(){
									ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null) ;
								}
							});
						}
						return ;
					}
					
					// 验证码以短信发到该手机，不在应答中
					authCodeMobile = mobile ;
					
					ActivityToolkit.getInstance().logDebug("authCode sent") ;
					
				} catch (JSONException e) {
					e.printStackTrace();
				} ;
			}
		}) ;
    	
    	// Called outside the callback, so the countdown starts as soon as the request is sent,
    	// whatever the reply.
    	startCountDown(60) ;
    	
	}
	
	//更新获取验证码按钮的倒计时显示
    @Override
	protected void setAuthCodeCountDown(int count){
    	// Negative counts are clamped, e.g. -3 becomes 0, which restores the button label and
    	// makes it clickable; 45 shows "(45)" with the seconds label and keeps it unclickable.
    	if ( count <= 0 ){
    		count = 0 ;
    	}
    	
    	countDown = count ;
    	final Button btn = (Button)mContentLayout.findViewById(R.id.button2);
    	if ( countDown == 0 ){
    		btn.setText("获取验证码");
    		btn.setClickable(true) ;
    	}
    	else{
    		btn.setText("("+count+")秒");
    		btn.setClickable(false) ;
    	}
    }
    
}
