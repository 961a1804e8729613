/*
 * Base for the app's screens: every subclass gets the shared layout_base frame with a back button,
 * a title and an optional right button, and adds its own content view into mContentLayout after
 * calling super.onCreate. On create and on resume it registers itself as the ActivityToolkit
 * context, so toolkit dialogs and toasts appear on the visible screen. It also offers a
 * once-per-second countdown driven by a main-looper Handler, a department submenu built from
 * UserDataManager's tree, a half-second click throttle, and MD5-named image caching through
 * PBAsyncFileLoader. Subclasses react by overriding the empty hooks onRightButtonClicked,
 * setAuthCodeCountDown, onClickSubMenuAllButton and onClickSubMenuOfficeButton.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

	protected RelativeLayout mContentLayout;
	protected TextView mTitleView;
	protected ImageView mRightImageView;
	protected TextView mTextRightView;
	private View mRightButton;

	/**
	 * Always this activity; anonymous callbacks in subclasses use it to reach runOnUiThread.
	 */
	public Activity currentActivity;
	// 已发验证码的手机号；验证码只以短信发到该手机，由服务器校验
	protected String authCodeMobile;

	protected View view_subMenu;
	protected View btn_pressed;

	/**
	 * Holds the last bitmap setDownloadPic showed in each ImageView; a later call for the same
	 * view replaces its entry.
	 */
	protected Map<ImageView, Bitmap> bitmapPool = new HashMap<ImageView, Bitmap>();
	// 正在下载的图片地址，避免同一张图片重复下载
	private static Set<String> picLoading = new HashSet<String>();

	/**
	 * Bound to the main looper, so countdown ticks run on the UI thread and the hook may touch
	 * views.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int countDown;
	private boolean stopCountDown;
	/**
	 * Starts 1000 ms in the past, so the very first click passes even while uptimeMillis is still
	 * under 500.
	 */
	private long lastClickTime = -1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_base);

		currentActivity = this;
		ActivityToolkit.getInstance().setContext(this);

		mContentLayout = (RelativeLayout) findViewById(R.id.base_content);
		mTitleView = (TextView) findViewById(R.id.base_title);
		mRightImageView = (ImageView) findViewById(R.id.base_right_image);
		mTextRightView = (TextView) findViewById(R.id.base_right_text);
		mRightButton = findViewById(R.id.base_right_button);

		findViewById(R.id.base_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClicked();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityToolkit.getInstance().setContext(this);
	}

	public void setRightButtonVisible(boolean visible) {
		mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setRightButtonIcon(int resId) {
		mRightImageView.setImageResource(resId);
		mTextRightView.setVisibility(View.GONE);
	}

	protected void onRightButtonClicked() {
	}

	// 验证码倒计时：每秒调用一次 setAuthCodeCountDown，直到0或被停止
	public void startCountDown(int seconds) {
		countDown = seconds;
		stopCountDown = false;
		// Drops any pending tick first, so a restart does not leave two chains counting down
		// together.
		mHandler.removeCallbacks(countDownTask);
		mHandler.post(countDownTask);
	}

	private Runnable countDownTask = new Runnable() {
		@Override
		public void run() {
			// Stopping takes effect at the next tick; a later startCountDown clears the flag and
			// begins again.
			if (stopCountDown) {
				return;
			}
			// Starting at 3 reports 3, 2, 1 and 0, one second apart; after 0 no further tick is
			// posted.
			setAuthCodeCountDown(countDown);
			if (countDown > 0) {
				countDown--;
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public void setStopCountDown(boolean stop) {
		stopCountDown = stop;
	}

	protected void setAuthCodeCountDown(int count) {
	}

	// 科室子菜单：“全部”一行，然后每个科室一行
	protected void initSubMenuView() {
		// Inflated and attached only once; later calls reuse the view and only rebuild its rows.
		if (view_subMenu == null) {
			view_subMenu = LayoutInflater.from(this).inflate(R.layout.layout_submenu, null, false);
			view_subMenu.setVisibility(View.GONE);
			mContentLayout.addView(view_subMenu);
		}
		setRightButtonVisible(true);

		LinearLayout linearlayout = (LinearLayout) view_subMenu.findViewById(R.id.linearLayout3);
		// Clears the old rows so repeated calls do not duplicate the list.
		linearlayout.removeAllViews();
		addSubMenuRow(linearlayout, "全部", 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressSubMenuRow(v);
				onClickSubMenuAllButton();
				closeSubMenu();
			}
		});
		// getDepartmentInfo() must not return null; a missing children array leaves only the 全部
		// row.
		addDepartmentRows(linearlayout, UserDataManager.getInstance().getDepartmentInfo().optJSONArray("children"), 0);
	}

	private void addDepartmentRows(LinearLayout linearlayout, JSONArray children, int depth) {
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length(); i++) {
			JSONObject obj = children.optJSONObject(i);
			// The id is copied into a final local so each row's listener reports its own
			// department.
			final int id = obj.optInt("id");
			addSubMenuRow(linearlayout, obj.optString("name"), depth, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressSubMenuRow(v);
					onClickSubMenuOfficeButton(id);
					closeSubMenu();
				}
			});
			// Depth-first: each department's row is followed by its children's rows, one level
			// deeper, before the next sibling.
			addDepartmentRows(linearlayout, obj.optJSONArray("children"), depth + 1);
		}
	}

	private void addSubMenuRow(LinearLayout linearlayout, String text, int depth, View.OnClickListener l) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		LinearLayout row = new LinearLayout(this);
		// Row height is 40 dp converted to pixels: at density 2.0 that is 80 px.
		row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40 * dm.density)));
		row.setBackgroundResource(R.drawable.normal_bk_4);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setOnClickListener(l);

		TextView tv = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The left margin is in raw pixels and grows by 30 per level: depth 0 gives 20, depth 2
		// gives 80.
		lp.setMargins(20 + 30 * depth, 5, 5, 5);
		tv.setLayoutParams(lp);
		tv.setText(text);
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(tv);

		linearlayout.addView(row);
		// the row's tag is its label, recoloured when another row is pressed
		row.setTag(tv);
	}

	private void pressSubMenuRow(View v) {
		// Only one row stays highlighted: the previous one is reset to grey before the new one is
		// coloured.
		if (btn_pressed != null) {
			((TextView) btn_pressed.getTag()).setTextColor(Color.DKGRAY);
		}
		btn_pressed = v;
		((TextView) v.getTag()).setTextColor(0xff3cc8fc);
	}

	public void closeSubMenu() {
		if (view_subMenu != null) {
			view_subMenu.setVisibility(View.GONE);
		}
	}

	protected void onClickSubMenuAllButton() {
	}

	protected void onClickSubMenuOfficeButton(int id) {
	}

	// 半秒内的第二次点击无效
	public boolean canClick() {
		long now = SystemClock.uptimeMillis();
		// Example: with clicks at 1000 ms and 1300 ms, the second is rejected and a click at 1500
		// passes. A rejected click does not move lastClickTime.
		if (now - lastClickTime < 500) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	// 图片以url的MD5命名缓存；已缓存则直接显示(不调用done)，否则下载，保存后在UI线程调用done
	public void setDownloadPic(final String url, ImageView iv, int w, int h, final Runnable done) {
		final String fileName;
		try {
			fileName = ActivityToolkit.MD5.getMD5(url);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		final String localFile = UserDataManager.getInstance().getCacheStoragePath() + fileName;
		if (UserDataManager.getInstance().isCacheFileExist(fileName)) {
			// The cached file is decoded and scaled to fit w x h on the calling thread.
			Bitmap bitmap = ActivityToolkit.resizeBitmap(BitmapFactory.decodeFile(localFile), w, h);
			iv.setImageBitmap(bitmap);
			bitmapPool.put(iv, bitmap);
			return;
		}
		// add returns false when the url is already in flight, so a second request for it returns
		// without loading and its done never runs.
		if (!picLoading.add(url)) {
			return;
		}
		new PBAsyncFileLoader(url, localFile, new FileLoaderCallback() {
			@Override
			public void fileLoaded(PBAsyncFileLoader loader, boolean isSuccess) {
				// Cleared on failure too, so a failed url can be requested again.
				picLoading.remove(url);
				if (!isSuccess) {
					return;
				}
				// After a download iv is not set here; showing the image is left to done.
				try {
					// 解码成功才写入缓存(连同"~"标记文件)
					if (UserDataManager.getInstance().saveFileToCache(BitmapFactory.decodeFile(localFile), fileName) != null) {
						done.run();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void fileLoadingPercent(PBAsyncFileLoader loader, int percent) {
			}
		}).load();
	}
}
