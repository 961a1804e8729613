/*
 * Checks the user in either by device location or by scanning a code, using trainNo and a target
 * point taken from the intent extras. The location button compares the last known location with
 * that point and calls signUp only when close enough. Scanning starts CameraTestActivity with this
 * activity as listener. The scanned address comes back through onCameraComplete and is posted to a
 * Handler that calls signUpAuto. On success, both paths set MyTrainsDetailsActivity.user_status to
 * 4 and finish this screen once the success dialog is clicked.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import net.sourceforge.zbar.android.CameraTest.CameraListener;
import net.sourceforge.zbar.android.CameraTest.CameraTestActivity;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements CameraListener {

	/**
	 * This is set only from the intent extras and stays null when the activity is started without
	 * extras.
	 */
	String trainNo = null;
	/**
	 * Both coordinates stay 0.0 unless the extras carry two non-empty strings; a non-numeric
	 * string makes Double.parseDouble throw inside onCreate.
	 */
	double baiduCoordinateX = 0.0;
	double baiduCoordinateY = 0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		View v = View.inflate(this, R.layout.activity_signup, null);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("签到页");
		
		if(this.getIntent().getExtras() != null){
			trainNo = (String)this.getIntent().getExtras().get("trainNo");
			String cX = (String)this.getIntent().getExtras().get("baiduCoordinateX");
			String cY = (String)this.getIntent().getExtras().get("baiduCoordinateY");
			if(cX != null && cX.length() > 0 && cY != null && cY.length() > 0){
				baiduCoordinateX = Double.parseDouble(cX);
				baiduCoordinateY = Double.parseDouble(cY);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onItemBtnClicked(View v){
		if(v.getId() == R.id.button1){
			ActivityToolkit.getInstance().showLoadingDialog();
			ActivityToolkit.getInstance().getLocation(new ActivityToolkit.PBActivityToolkit(){
				@Override
				public void onGetLastKnownLocation(Location currentLocation) {
					double curLatitude = currentLocation.getLatitude();
					double curLongitude = currentLocation.getLongitude();
					
					// The target Y and X follow the current latitude and longitude, in that order.
					double dis = ActivityToolkit.getInstance().getDistance(curLatitude, curLongitude, baiduCoordinateY, baiduCoordinateX);
					ActivityToolkit.getInstance().logDebug("local dis:"+(int)dis);
					// When the distance is below 2000, the loading dialog stays up until signUp's
					// reply hides it. Otherwise the dialog is hidden here and a wrong-location
					// dialog is shown.
					if (dis < 2000) {
						signUp();						
					} else {
						ActivityToolkit.getInstance().hideLoadingDialog();
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", "位置不正确，签到失败", "确定", null, null);
							}
						});
					}
				}
			});
		}
		else if(v.getId() == R.id.Button01){
			// 扫描二维码签到
			Intent intent = new Intent(currentActivity, CameraTestActivity.class);
			// The listener is set statically on CameraTestActivity before it starts, so scan
			// results reach onCameraComplete on this instance.
			CameraTestActivity.setCameraListener(this);
			currentActivity.startActivity(intent);
		}
	}
	
	public void signUp(){
		String jsessionid = UserDataManager.getInstance().getSessionID();
		String uid = UserDataManager.getInstance().getUid();
		
		ActivityToolkit.getInstance().logDebug("trainno:"+trainNo+" uid"+uid);
		RequestParams params = new RequestParams();
		params.put("train_no", trainNo);
		params.put("uid",uid);
		PBHttpHelper.post(UserDataManager.API_PATH+"train/checkin;jsessionid="+jsessionid, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(final String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							// On failure the server's errorMsg is shown, and a button tag of 1
							// opens MyTrainsDetailsActivity without closing this screen.
							if(!success){
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示",errorMsg, "确定", null, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int result = (Integer)v.getTag();
										if(result == 1){
											Intent intent = new Intent(currentActivity, MyTrainsDetailsActivity.class);
											currentActivity.startActivity(intent);
										}
									}
								});
							}else{
								// This static field on MyTrainsDetailsActivity is set before the
								// dialog appears, so it holds even if the dialog is never clicked.
								MyTrainsDetailsActivity.user_status = 4;	// 签到成功
								ActivityToolkit.getInstance().showDialog("提示",  "签到成功", "确定", null, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										SignUpActivity.this.finish();
									}
								});
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Posts to the scanned address with no parameters and handles the reply as signUp does. The
	 * difference is that the failure dialog passes no button text.
	 */
	public void signUpAuto(String url){
		String jsessionid = UserDataManager.getInstance().getSessionID();
		// The session id is added only for addresses on the API server, so it is never sent to
		// another host. For example, "a/checkin?x=1" becomes "a/checkin;jsessionid=S?x=1", which
		// keeps the query after the matrix parameter; an address without "?" gets the id appended
		// at the end.
		if(isApiServer(url)){
			int idx = url.indexOf("?");
			if(idx > -1){
				url = url.substring(0, idx) + ";jsessionid="+jsessionid+url.substring(idx);
			}
			else {
				url += ";jsessionid="+jsessionid;
			}
		}
		ActivityToolkit.getInstance().logDebug("signupauto:"+url);
		
		PBHttpHelper.post(url, null, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(final String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							if(!success){
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示",errorMsg, null, null, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int result = (Integer)v.getTag();
										if(result == 1){
											Intent intent = new Intent(currentActivity, MyTrainsDetailsActivity.class);
											currentActivity.startActivity(intent);
										}
									}
								});
							}
							else {
								
								MyTrainsDetailsActivity.user_status = 4;	// 签到成功
								ActivityToolkit.getInstance().showDialog("提示",  "签到成功", "确定", null, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										SignUpActivity.this.finish();
									}
								});
								
							} 
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		});
	}
	
	
	/**
	 * Scheme and host are matched case-insensitively and the port exactly against API_PATH.
	 * Uri.getPort returns -1 when no port is written, so an explicit default port does not match
	 * an address that omits it.
	 */
	private boolean isApiServer(String url){
		if(url == null){
			return false;
		}
		Uri target = Uri.parse(url);
		Uri api = Uri.parse(UserDataManager.API_PATH);
		return target.getHost() != null && target.getHost().equalsIgnoreCase(api.getHost())
				&& target.getScheme() != null && target.getScheme().equalsIgnoreCase(api.getScheme())
				&& target.getPort() == api.getPort();
	}
	
	/**
	 * onCameraComplete writes this field and the handler reads it, so a second scan before the
	 * message is handled replaces the first address.
	 */
	String urlString;
	/**
	 * The handler is bound to the looper of the thread that builds the activity, so signUpAuto
	 * runs there rather than inside the scanner's callback.
	 */
	Handler signUpHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
       		signUpAuto(urlString);
        }
    };
	@Override
	public void onCameraComplete(String url) {
		// 根据扫描到的 url 自动签到
		urlString = url;
		signUpHandler.sendEmptyMessage(0);
	}
}
