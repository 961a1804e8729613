package com.app.dajiayiguan;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;

public class PageViewActivity extends BaseActivity {

	ImageView[] mImageViews = new ImageView[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_page_view, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("查看图片");

		try {
			JSONArray hrefsAry = new JSONArray((String) getIntent().getExtras().get("hrefsAry"));
			mImageViews = new ImageView[hrefsAry.length()];
			for (int i = 0; i < hrefsAry.length(); i++) {
				mImageViews[i] = new ImageView(this);
				loadPic(hrefsAry.optString(i), mImageViews[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewPager1);
		viewPager.setAdapter(new PageAdapter());
		viewPager.setCurrentItem((Integer) getIntent().getExtras().get("index"));
	}

	/* 下载完成后再调一次，从缓存显示 */
	private void loadPic(final String url, final ImageView iv) {
		setDownloadPic(url, iv, 800, 800, new Runnable() {
			@Override
			public void run() {
				loadPic(url, iv);
			}
		});
	}

	// 每页一张图片
	class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position]);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mImageViews[position], 0);
			return mImageViews[position];
		}
	}
}
