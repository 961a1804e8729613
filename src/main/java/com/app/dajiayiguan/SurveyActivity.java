package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyActivity extends BaseActivity {

	ArrayAdapter<String> mSurveyAdapter;
	JSONArray mSurveyArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_survey, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("培训调查");

		mSurveyAdapter = new ArrayAdapter<String>(this, R.layout.layout_survey_item);
		ListView listView = (ListView) v.findViewById(R.id.listView1);
		listView.setAdapter(mSurveyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = mSurveyArray.optJSONObject(position);
				Intent intent = new Intent(currentActivity, WebviewActivity.class);
				intent.putExtra("url", item.optString("surveyHref"));
				intent.putExtra("title", item.optString("surveyName"));
				intent.putExtra("share", "1");
				intent.putExtra("surveyNo", item.optString("surveyNo"));
				startActivity(intent);
			}
		});

		requestSurveyList((String) getIntent().getExtras().get("trainNo"));
	}

	private void requestSurveyList(String trainNo) {
		RequestParams params = new RequestParams();
		params.put("train_no", trainNo);
		String jsessionid = UserDataManager.getInstance().getSessionID();

		ActivityToolkit.getInstance().showLoadingDialog();
		PBHttpHelper.post(UserDataManager.API_PATH + "survey/get_survey_list;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					final JSONArray dataArray = obj.optJSONArray("data");
					if (success && dataArray != null) {
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								mSurveyArray = dataArray;
								for (int i = 0; i < dataArray.length(); i++) {
									mSurveyAdapter.add(dataArray.optJSONObject(i).optString("surveyName"));
								}
							}
						});
					}
				} catch (Exception e) {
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
}
