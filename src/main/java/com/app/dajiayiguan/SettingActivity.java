/*
 * Runs the settings screen. Its buttons are routed by view id through onItemClicked to a services
 * page, a rating dialog, an update check, an about page or logout. The update check posts the
 * installed version code and session id to the server, then shows the reply in a dialog. Logout
 * clears user data and closes both this screen and the main screen.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The zero sizes are overwritten at once, so the inflated layout fills the base content
		// container in both directions.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		View v = View.inflate(this, R.layout.activity_set, null);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("系统设置");
	}
	/*
	 * 检查版本
	 */
	public void checkVersion(){
		RequestParams params = new RequestParams();
		int versionCode = ActivityToolkit.getInstance().getPackageCode();
		// The version code is sent as a string form field, while the session id is placed in the
		// path as ";jsessionid=".
		params.put("version", ""+versionCode);
		String jsessionid = UserDataManager.getInstance().getSessionID();
		
		ActivityToolkit.getInstance().showLoadingDialog();
		PBHttpHelper.post(UserDataManager.API_PATH+"version/getVersion;jsessionid="+jsessionid, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if(success){
						// Any successful reply is treated as an available update, and the download
						// address is read from the first element of the "data" array.
						final String softHref = obj.optJSONArray("data").optJSONObject(0).optString("softHref");
						currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", "发现新版本，是否升级", "升级", "取消", new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										// Only a button whose tag is 1 opens the download address
										// in the browser; any other tag does nothing here.
										int result = (Integer)v.getTag();
										if(result == 1){
											ActivityToolkit.getInstance().openURLByBrowser(softHref);
										}										
									}
								});
							}
						});
					}
					else{
						final String errorMsg = obj.optString("errorMsg");
						currentActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
					}
				} catch (Exception e) {
					// A malformed reply is only logged, and the loading dialog has already been
					// hidden above.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	public void showSelectDialog(){
		// btnIds and urls are parallel arrays in which the button at index i opens urls[i], so
		// both must keep the same length and order.
		final int[] btnIds = {R.id.ImageButton03,R.id.ImageButton02,R.id.ImageButton01,R.id.imageButton1};
		final String[] urls = {"http://www.wandoujia.com/apps/com.app.dajiayiguan",
							   "http://www.baidu.com",
							   "http://www.baidu.com",
							   "http://www.baidu.com"
							   };
		ActivityToolkit.showLayoutDialog(this, R.layout.dialog_prise, btnIds, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// This is a linear search for the clicked id; an id that is not in btnIds opens
				// nothing.
				for(int i=0; i<btnIds.length; i++){
					if(id == btnIds[i]){
						ActivityToolkit.getInstance().openDownloadLink(urls[i]);
						break;
					}
				}
			}
			
		});
	}
	
	public void onItemClicked(View v){
		
		if(v.getId() == R.id.button1){//服务
			Intent intent = new Intent(this, ServiceActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.Button01){//赞一个
			
			showSelectDialog();
		}else if(v.getId() == R.id.Button03){//检查更新
			
			checkVersion();
		}else if(v.getId() == R.id.Button02){//关于
			
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.button2){//退出账号
			
			// User data is cleared before the login screen starts. MainActivity's static reference
			// is finished and then nulled, so the main screen is not left behind login and is not
			// finished twice.
			UserDataManager.getInstance().onExitForSafe();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			this.finish();
			
			if(MainActivity.activity != null){
				MainActivity.activity.finish();
				MainActivity.activity=null;
			}
		}
	}
}
