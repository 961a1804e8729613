/*
 * Home screen: two tab buttons switch a shared content area between two LeftMainFragment instances
 * built with different layouts, and entry buttons each open another screen. showTab recolours the
 * buttons and swaps the fragment, reusing the same two fragment objects on every switch. A static
 * reference to the activity lets other screens reach it, and onDestroy cancels the fragments'
 * timers.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class MainActivity extends BaseActivity {

	// 退出登录时由设置页关闭
	public static Activity activity = null;

	/**
	 * Index 0 pairs with btn_tab1 and index 1 with btn_tab3, matching tabBtns.
	 */
	private LeftMainFragment[] fragments = new LeftMainFragment[2];
	private Button[] tabBtns = new Button[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_main, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("大家医馆");

		activity = this;

		tabBtns[0] = (Button) mContentLayout.findViewById(R.id.btn_tab1);
		tabBtns[1] = (Button) mContentLayout.findViewById(R.id.btn_tab3);

		fragments[0] = new LeftMainFragment();
		fragments[0].setContentResId(R.layout.layout_tab1);// 广告类型1
		fragments[1] = new LeftMainFragment();
		fragments[1].setContentResId(R.layout.layout_tab3);// 广告类型2

		showTab(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 两个页签的广告轮播计时器随主页结束
		for (LeftMainFragment f : fragments) {
			// A fragment whose timer was never started has a null timer and is skipped.
			if (f.timer != null) {
				f.timer.cancel();
			}
		}
	}

	public void showTab(int index) {
		for (int i = 0; i < tabBtns.length; i++) {
			tabBtns[i].setTextColor(Color.DKGRAY);
		}
		// index must be 0 or 1; the chosen tab is highlighted after all tabs are reset to grey.
		tabBtns[index].setTextColor(0xFF3CC8FC);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_tab_content, fragments[index]).commit();
	}

	public void onTabClicked(View v) {
		// Any id other than btn_tab1 selects the second tab.
		showTab(v.getId() == R.id.btn_tab1 ? 0 : 1);
	}

	public void onEntryClicked(View v) {
		int id = v.getId();
		Class<?> cls = null;
		if (id == R.id.btn_trains) {// 培训
			cls = TrainsActivity.class;
		} else if (id == R.id.btn_datum) {// 资料
			cls = DatumActivity.class;
		} else if (id == R.id.btn_consultations) {// 会诊
			cls = ConsultationsActivity.class;
		} else if (id == R.id.btn_doctors) {// 专家
			cls = ConsultationDoctorActivity.class;
		} else if (id == R.id.btn_score) {// 积分
			cls = MyScoreActivity.class;
		} else if (id == R.id.btn_feedback) {// 反馈
			cls = FeedBackActivity.class;
		} else if (id == R.id.btn_userinfo) {// 资料修改
			cls = ModifyUserInfoActivity.class;
		} else if (id == R.id.btn_setting) {// 设置
			cls = SettingActivity.class;
		}
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}
}
