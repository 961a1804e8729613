/*
 * Collects UI and device helpers behind one shared instance whose Activity, set by setContext,
 * backs the toast, loading dialog, preferences, intents, location and network calls. BaseActivity
 * sets it in onCreate and onResume, so these calls target the most recently created or resumed
 * screen, and calling a context-based method before any setContext throws a NullPointerException.
 * The toast, loading-dialog and showDialogInUIThread methods post to that activity's UI thread, so
 * they may be called from background callbacks; showDialog and the static dialog builders must
 * already be on it. The static helpers take their inputs directly and do not use the shared
 * context.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ActivityToolkit {

	private static ActivityToolkit instance = null;
	/**
	 * Replaced on every setContext; only the latest activity is kept, not a stack of them.
	 */
	private Activity context;
	/**
	 * At most one loading dialog exists at a time; non-null means one is showing, and
	 * hideLoadingDialog must run before another can be shown.
	 */
	private ProgressDialog loadingDialog;

	public static ActivityToolkit getInstance() {
		if (instance == null) {
			instance = new ActivityToolkit();
		}
		return instance;
	}

	public void setContext(Activity activity) {
		context = activity;
	}

	public void logDebug(String msg) {
		Log.d("dajiayiguan", msg);
	}

	public void showToast(final String msg) {
		// The activity is captured now, so the toast appears on it even if setContext switches to
		// another screen before the runnable runs.
		final Activity act = context;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showLoadingDialog() {
		final Activity act = context;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second show while one is up is ignored, so show and hide calls do not nest:
				// one hide closes it after any number of shows.
				if (loadingDialog == null) {
					loadingDialog = ProgressDialog.show(act, null, "加载中...");
				}
			}
		});
	}

	public void hideLoadingDialog() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	// 对话框：点击按钮后关闭，listener收到的View的tag为1(确定)或0(取消)
	public static AlertDialog showCustomDialog(Activity activity, String title, String msg,
			String okText, String cancelText, final View.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		// Buttons get a null listener here and real ones after show(), because getButton returns
		// the button only once the dialog is shown. Replacing the button's own click listener also
		// stops the dialog from closing by itself, which is why l dismisses it.
		builder.setPositiveButton(okText == null ? "确定" : okText, null);
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, null);
		}
		final AlertDialog dlg = builder.show();
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// A null listener still closes the dialog.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
		Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		ok.setTag(1);
		ok.setOnClickListener(l);
		if (cancelText != null) {
			Button cancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
			cancel.setTag(0);
			cancel.setOnClickListener(l);
		}
		return dlg;
	}

	public void showDialog(String title, String msg, String okText, String cancelText,
			View.OnClickListener listener) {
		// Runs on the caller's thread; from a background callback use showDialogInUIThread
		// instead.
		showCustomDialog(context, title, msg, okText, cancelText, listener);
	}

	public void showDialogInUIThread(final String title, final String msg, final String okText,
			final String cancelText, final View.OnClickListener listener) {
		final Activity act = context;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showCustomDialog(act, title, msg, okText, cancelText, listener);
			}
		});
	}

	// 显示布局对话框，btnIds中的按钮点击后回调listener并关闭
	public static void showLayoutDialog(Activity activity, int layoutId, int[] btnIds,
			final View.OnClickListener listener) {
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(layoutId);
		// Each id must exist in layoutId, or findViewById returns null and this throws; listener
		// must not be null, since it is called without a check.
		for (int i = 0; i < btnIds.length; i++) {
			dlg.findViewById(btnIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before the dialog is dismissed, so views inside dlg are
					// still on screen when it runs.
					listener.onClick(v);
					dlg.dismiss();
				}
			});
		}
		dlg.show();
	}

	public int getNSDefaultInt(String key) {
		// Reads from the private preferences file NSUserDefaults; a key never written returns 0.
		return context.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).getInt(key, 0);
	}

	public void setNSDefaultInt(String key, int value) {
		// commit() writes synchronously, so a following getNSDefaultInt sees the new value.
		context.getSharedPreferences("NSUserDefaults", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	// 应用私有目录，别的应用读不到
	public File getFilesDir() {
		return context.getFilesDir();
	}

	public String getStaticPackageName() {
		// Taken from the Java package of this class, not from the installed application id that
		// getPackageName would give.
		return ActivityToolkit.class.getPackage().getName();
	}

	public int getPackageCode() {
		try {
			// Falls back to 0 when the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void openURLByBrowser(String url) {
		// startActivity throws ActivityNotFoundException when nothing can handle the URL;
		// openDownloadLink builds the identical intent.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void openDownloadLink(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// 把应用图标保存为 SD卡/icon.png，供分享使用
	public void copyIconToSDCard() {
		// decodeResource yields null when the icon is not a bitmap resource; the exception that
		// follows from compress is caught below, like any write failure.
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
		try {
			FileOutputStream out = new FileOutputStream(UserDataManager.getInstance().getSDCardStoragePath() + "/icon.png");
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MD5 {
		public static String getMD5(String str) throws NoSuchAlgorithmException {
			// Hashes the UTF-8 bytes, so the same text always maps to the same result.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255 before formatting: byte -1
				// becomes ff and byte 10 becomes 0a, giving 32 lowercase hex digits in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
	}

	public enum FileType {
		TYPE_NONE, TYPE_WORD, TYPE_EXCEL, TYPE_PPT, TYPE_PDF, TYPE_MP4, TYPE_AVI
	}

	// 没有能打开该文件的应用时抛出 ActivityNotFoundException
	public void openFileByType(FileType type, String path) {
		String mime;
		// TYPE_NONE falls to the default and sends the wildcard type, leaving the choice of app to
		// the system.
		switch (type) {
		case TYPE_WORD:
			mime = "application/msword";
			break;
		case TYPE_EXCEL:
			mime = "application/vnd.ms-excel";
			break;
		case TYPE_PPT:
			mime = "application/vnd.ms-powerpoint";
			break;
		case TYPE_PDF:
			mime = "application/pdf";
			break;
		case TYPE_MP4:
			mime = "video/mp4";
			break;
		case TYPE_AVI:
			mime = "video/x-msvideo";
			break;
		default:
			mime = "*/*";
			break;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mime);
		context.startActivity(intent);
	}

	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing Wi-Fi network info counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Callback for getLocation; it receives either a cached last-known fix or the first fresh one.
	 */
	public static abstract class PBActivityToolkit {
		public abstract void onGetLastKnownLocation(Location location);
	}

	// 先取GPS、再取网络的最后位置；都没有时等待第一次定位结果
	public void getLocation(final PBActivityToolkit callback) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first and the network provider's fix is only a fallback; a found fix is
		// delivered at once on the caller's thread, before returning.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			callback.onGetLastKnownLocation(location);
			return;
		}
		LocationListener listener = new LocationListener() {
			// 同一次定位可能经多个定位源(如gps和passive)到达，只回调第一次
			private boolean done;

			@Override
			public void onLocationChanged(Location loc) {
				// Removing this one listener stops its updates from every provider it was
				// registered with.
				lm.removeUpdates(this);
				if (done) {
					return;
				}
				done = true;
				callback.onGetLastKnownLocation(loc);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// Registers on every enabled provider with no minimum time or distance, delivering on the
		// main looper; with no enabled provider nothing is registered and the callback is never
		// called.
		for (String provider : lm.getProviders(true)) {
			lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
	}

	// 两点间的球面距离(米)
	public double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine form for the central angle s in radians, which stays accurate for short
		// distances.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		// Scales the angle by a sphere radius in metres: two points on the equator one degree of
		// longitude apart give b = 0.0174533, s = 0.0174533 and about 111319 m.
		return s * 6378137.0;
	}

	// 按比例缩放到 w x h 以内
	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
		// The smaller ratio keeps the aspect ratio and fits both bounds, and it also enlarges
		// bitmaps smaller than w x h. Example: 800x600 into 200x200 gives scale 0.25 and a 200x150
		// result.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		// Never rounds a side down to 0, which createScaledBitmap rejects.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
