package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity {

    private int countDown = -1 ;
    boolean authSuccess = false ;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT ;
		
		View v = View.inflate(this, R.layout.activity_find_pwd, null) ;
        mContentLayout.addView(v, params) ;
        
        mTitleView.setText("找回密码");
        
        final Button auth_btn = (Button)mContentLayout.findViewById(R.id.button2);
        
        final EditText editText = (EditText)mContentLayout.findViewById(R.id.editText2);
        editText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ( s == null ){
					return ;
				}
				String inputText = s.toString() ;
				
				if ( authCode == null || inputText == null || countDown <= 0 ){
					return ;
				}
				
				if ( authCode.equals(inputText) == true ){
					authSuccess = true ;
					setStopCountDown(true) ;
					
					editText.setFocusableInTouchMode(false) ;
					editText.clearFocus() ;
					
					auth_btn.setText("验证成功") ;
				}
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onNextClicked(View v){
		String mobile = ((EditText)findViewById(R.id.editText1)).getText().toString();
		if ( mobile == null || mobile.length() < 3 ){
			ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定", null, null) ;
			return ;
		}
		
		String authCode = ((EditText)findViewById(R.id.editText2)).getText().toString();
		if ( authCode == null || authCode.length() == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "请输入验证码", "确定", null, null) ;
			return ;
		}
		
		if ( this.authCode == null || this.authCode.length() == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "请获取验证码", "确定", null, null) ;
			return ;
		}
		
		if ( countDown == 0 ){
			ActivityToolkit.getInstance().showDialog("提示", "验证码已过期，请重新获取", "确定", null, null) ;
			return;
		}
		else if ( authSuccess == false ){
			ActivityToolkit.getInstance().showDialog("提示", "验证码不正确，请重新输入", "确定", null, null) ;
			return ;
		}
    	
        Intent intent = new Intent(this, ResetPwdActivity.class);
        intent.putExtra("mobile", mobile) ;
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
					
					JSONArray dataArray = obj.optJSONArray("data") ;
					JSONObject dataObject = dataArray.optJSONObject(0) ;
					authCode = dataObject.optString("authcode") ;
					
					ActivityToolkit.getInstance().logDebug("authCode received") ;
					
				} catch (JSONException e) {
					e.printStackTrace();
				} ;
			}
		}) ;
    	
    	startCountDown(60) ;
    	
	}
	
	//更新获取验证码按钮的倒计时显示
    @Override
	protected void setAuthCodeCountDown(int count){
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
