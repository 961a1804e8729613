/*
 * Inflates the layout whose id was set before onCreateView and, for the two tab layouts that hold
 * a pager, turns it into a rotating ad banner with one indicator dot per page. The banner starts
 * with two built-in drawables. It then asks the server for the ad list once, keeps that list in
 * _dataArray, saves each ad image to a local file named by the MD5 of its URL, and rebuilds the
 * pages and dots from those files. A daemon Timer posts to a Handler every five seconds to step to
 * the next page, and onPageSelected moves the highlighted dot.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftMainFragment extends Fragment implements ViewPager.OnPageChangeListener {
	/**
	 * Layout to inflate. It also decides whether a banner is built and which ad type is requested,
	 * so setContentResId must be called before the view is created.
	 */
	private int contentId;

	public void setContentResId(int id) {
		this.contentId = id;
	}

	ViewGroup _viewGroup;
	JSONArray _dataArray = null;
	private ImageView[] tips;
	private ImageView[] mImageViews;
	private Bitmap[] mImages;
	private int[] imgIdArray;
	private View contentView = null;
	private ViewPager viewPager;
	Context _context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		contentView = inflater.inflate(contentId, container, false);

		final Context context = inflater.getContext();
		_context = context;

		// Only the tab1 and tab3 layouts hold the viewPager and viewGroup ids. Any other layout is
		// returned as inflated, with no banner, request or timer.
		if (contentId == R.layout.layout_tab1 || contentId == R.layout.layout_tab3) {
			ViewGroup group = (ViewGroup) contentView.findViewById(R.id.viewGroup);
			viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
			_viewGroup = group;

			// Placeholder pages shown until the downloaded ads replace them. Both tips and
			// mImageViews are sized from this array.
			imgIdArray = new int[] { R.drawable.pic_banner1, R.drawable.pic_banner2 };
			tips = new ImageView[imgIdArray.length];
			for (int i = 0; i < tips.length; i++) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
				tips[i] = imageView;
				if (i == 0) {
					tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layoutParams.leftMargin = 5;
				layoutParams.rightMargin = 5;
				group.addView(imageView, layoutParams);
			}

			mImageViews = new ImageView[imgIdArray.length];
			for (int i = 0; i < mImageViews.length; i++) {
				ImageView imageView = new ImageView(context);
				mImageViews[i] = imageView;
				imageView.setBackgroundResource(imgIdArray[i]);
			}

			// The count of 2 matches the two drawables above. updatePageViewer later sets a new
			// adapter sized to the downloaded list.
			viewPager.setAdapter(new MyAdapter(2));// 绑定适配器
			viewPager.setOnPageChangeListener(this); // 绑定监听器
			viewPager.setCurrentItem(0);
			
			// _dataArray outlives the view. When the view is created again, the stored list is
			// reused and only its files are loaded, with no new request.
			if (_dataArray==null){
				if (contentId == R.layout.layout_tab1){
					requestAdImageUrls(1);
				} else {
					requestAdImageUrls(2);
				}
			} else {
				downloadFiles(_dataArray);
			}
			
			// A TimerTask can be scheduled only once, so the timer is created only when none
			// exists. Scheduling task a second time would throw IllegalStateException.
			if (timer == null) {
				timer = new Timer(true);
				timer.schedule(task, 5000, 5000); // 延时5000ms后执行，每5000ms执行一次
			}
		}

		return contentView;
	}
 

	/**
	 * Takes one local path per ad, removes the old dots and pages, then builds new ones in the
	 * same order and sets a fresh adapter. This keeps the pages, the dots and _dataArray aligned
	 * by index.
	 */
	private void updatePageViewer(ArrayList<String> files) {
		for (int i = 0; i < tips.length; i++) {
			_viewGroup.removeView(tips[i]);
		}

		tips = new ImageView[files.size()];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(_context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			_viewGroup.addView(imageView, layoutParams);
		}

		for (int i = 0; i < mImageViews.length; i++) {
			viewPager.removeView(mImageViews[i]);
		}

		mImageViews = new ImageView[files.size()];
		mImages = new Bitmap[files.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			// Captured so that a tap on this page opens the ad at the same position in _dataArray.
			final  int index = i; 
			ImageView imageView = new ImageView(_context);
			mImageViews[i] = imageView;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					JSONObject jsonObj;
					try {
						jsonObj = (JSONObject) _dataArray.get(index);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					String url = jsonObj.optString("href");
					String adImageName = jsonObj.optString("adName");
					// A tap on an ad without an href does nothing.
					if (url == null || url.length() == 0) {
						return;
					}

					Intent intent = new Intent(_context, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", adImageName);
					intent.putExtra("share", "1");
					startActivity(intent);
				}
			});
			// mImages was just reallocated, so each file is decoded here. decodeFile returns null
			// for a file it cannot read, which leaves that page without an image.
			if (mImages[i] == null) {
				Bitmap bm = BitmapFactory.decodeFile(files.get(i));
				imageView.setImageBitmap(bm);
				mImages[i] = bm;
			} else	imageView.setImageBitmap(mImages[i]);
		}

		viewPager.setAdapter(new MyAdapter(files.size()));// 绑定适配器
	}

	/**
	 * Set while the ad request is in flight and cleared in both callbacks, so a second request
	 * made before a reply is dropped.
	 */
	boolean isloading = false;

	/**
	 * @param type 广告类型
	 */
	private void requestAdImageUrls(int type) {

		if (isloading) {
			return;
		}

		RequestParams params = new RequestParams();

		params.put("type", type+"");
		String sessionID = UserDataManager.getInstance().getSessionID();
		String method = "advertisement/getad;jsessionid=";

		final String url = UserDataManager.API_PATH + method + sessionID;
		isloading = true;
		PBHttpHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				isloading = false;
				try {
					JSONObject result = new JSONObject(data);
					boolean success = result.optBoolean("success");
					if (success) {
						JSONArray jary = result.optJSONArray("data");
						// A missing or empty data array leaves the current pages and _dataArray
						// unchanged.
						if (jary == null || jary.length() == 0)
							return;
						
						_dataArray = jary;
						downloadFiles(jary);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error) {
				isloading = false;
				error.printStackTrace();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			}
		});
	}
	
	/**
	 * fileCount and _isdownloadingfiles are shared with the loader callbacks. _imageList is the
	 * list passed to updatePageViewer and is cleared at the start of each pass.
	 */
	int fileCount = 0;
	ArrayList<String> _imageList = null;
	boolean _downloadFlags[] = null;
	boolean _isdownloadingfiles = false;
	/**
	 * Each local file is named by the MD5 of its image URL, so a URL that was downloaded before is
	 * read from disk. fileCount counts the downloads still pending. The call is skipped while a
	 * download is pending.
	 */
	public void downloadFiles(JSONArray dataArray) {
		if (_imageList == null) {
			_imageList = new ArrayList<String>();
		}
		
		if (_isdownloadingfiles) return;
		_imageList.clear();
		
		// The pass stops at the first entry that is not an object, lacks imageHref or cannot be
		// hashed, so ads after that entry are not loaded in that pass.
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject jsonObj;
			try {
				jsonObj = dataArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			String url = jsonObj.optString("imageHref");
			if (url == null || url.length() == 0) {
				return;
			}

			String fileName;
			try {
				// The MD5 of the URL becomes the file name, so the same URL maps to the same file
				// on later runs.
				fileName = ActivityToolkit.getInstance().new MD5().getMD5(url);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return;
			}
			final String localFile = UserDataManager.getInstance()
					.getLocalFileFullPath(fileName);

			// The path takes its ad's place in the list now, so page i shows ad i's picture
			// whatever order the downloads finish in.
			_imageList.add(localFile);
			File saveFile = new File(localFile);
			if (!saveFile.exists()) {

				// downloading
				_isdownloadingfiles = true;
				fileCount++;
				PBAsyncFileLoader fileLoader = new PBAsyncFileLoader(url,
						localFile, new FileLoaderCallback() {

							@Override
							public void fileLoaded(PBAsyncFileLoader loader,
									boolean isSuccess) {
								// The pager is rebuilt when fileCount reaches zero, whether or
								// not isSuccess is true.
								fileCount--;
								// Example: with three ads of which two are missing, fileCount
								// rises to 2. The first callback brings it to 1 and the second to
								// 0, and only then is the pager rebuilt with all three paths.
								if (fileCount <= 0) {
									_isdownloadingfiles = false;
									updatePageViewer(_imageList);
								}

							}

							@Override
							public void fileLoadingPercent(
									PBAsyncFileLoader loader, int percent) {
							}
						});
				fileLoader.load();
			} else { // exists
				// A file already on disk rebuilds the pager at once with the paths gathered so
				// far, so the pager can grow page by page during the loop.
				updatePageViewer(_imageList);
			}

		}
	}

	Timer timer = null;
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so the page change
	 * runs there rather than on the Timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int current = viewPager.getCurrentItem();
			// Steps one page forward and wraps from the last page to page 0. With three pages the
			// order is 0, 1, 2, 0.
			if (current + 1 < viewPager.getAdapter().getCount()) {
				viewPager.setCurrentItem(current + 1);
			} else {
				viewPager.setCurrentItem(0);
			}
		};
	};

	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	// 回调方法，监听页面跳转时会用到
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

		// The modulo keeps the index within the dots. Both builders size tips and mImageViews
		// alike, so with matching adapter counts the index is the position itself.
		setImageBackground(arg0 % mImageViews.length);

	}

	// 设置滑动图片效果
	private void setImageBackground(int selectedIndex) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectedIndex) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	// ViewPager适配器
	public class MyAdapter extends PagerAdapter {

		private int _count = 0;

		public MyAdapter(int count) {
			super();
			_count = count;
		}

		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is its ImageView, and instantiateItem returns that view as the key.
			return arg0 == arg1;

		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position % mImageViews.length]);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			// The view is removed before it is added because a view can have only one parent, and
			// it may still be attached from an earlier call.
			int id = position % mImageViews.length;
			
			((ViewPager) container).removeView(mImageViews[id]);
			((ViewPager) container).addView(mImageViews[id], 0);
			return mImageViews[id];
		}
	}

}
