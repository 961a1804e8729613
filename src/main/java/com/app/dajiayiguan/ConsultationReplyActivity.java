/*
 * Lets the user submit a new consultation request: checks that title and content are non-empty,
 * posts them with the session id, and closes the screen when the server reports success.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ConsultationReplyActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_consultation_reply, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("发起申请");
	}

	public void onSubmitBtnClicked(View v) {
		String title = ((EditText) mContentLayout.findViewById(R.id.editText1)).getText().toString();
		String content = ((EditText) mContentLayout.findViewById(R.id.editText2)).getText().toString();

		// Checks run in order and only the first failure shows a dialog; nothing is sent until
		// both fields have text.
		if (title.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "标题不能为空", "确定", null, null);
			return;
		}
		if (content.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "内容不能为空", "确定", null, null);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("c_title", title);
		params.put("c_content", content);
		String jsessionid = UserDataManager.getInstance().getSessionID();

		ActivityToolkit.getInstance().showLoadingDialog();
		// The session id travels in the path as a ;jsessionid= parameter, not as a form field.
		PBHttpHelper.post(UserDataManager.API_PATH + "consultation/new_consultation;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// On success the screen simply closes; an unparsable response is only printed
					// and leaves the screen open.
					if (success) {
						finish();
					} else {
						final String errorMsg = obj.optString("errorMsg");
						// The error dialog goes through runOnUiThread, since showDialog must run
						// on the UI thread.
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// A network failure hides the dialog and shows a toast; the entered text stays for
				// a retry.
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		});
	}
}
