package com.app.dajiayiguan;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 在工作线程把url下载到localPath，进度和结果在主线程回调
public class PBAsyncFileLoader {

	public int percent = 0;
	private String url;
	private String localPath;
	private FileLoaderCallback callback;
	private HttpURLConnection conn;
	private volatile boolean stopped = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public PBAsyncFileLoader(String url, String localPath, FileLoaderCallback callback) {
		this.url = url;
		this.localPath = localPath;
		this.callback = callback;
	}

	public void setFileLoaderCallback(FileLoaderCallback callback) {
		this.callback = callback;
	}

	public void load() {
		new Thread() {
			@Override
			public void run() {
				final boolean success = download();
				if (!success) {
					new File(localPath).delete();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!stopped) {
							callback.fileLoaded(PBAsyncFileLoader.this, success);
						}
					}
				});
			}
		}.start();
	}

	// 停止下载，之后不再回调
	public void disConnect() {
		stopped = true;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private boolean download() {
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(localPath);
			byte[] buf = new byte[8192];
			long loaded = 0;
			int n;
			while (!stopped && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				loaded += n;
				if (total > 0 && (int) (loaded * 100 / total) != percent) {
					percent = (int) (loaded * 100 / total);
					final int p = percent;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!stopped) {
								callback.fileLoadingPercent(PBAsyncFileLoader.this, p);
							}
						}
					});
				}
			}
			out.close();
			in.close();
			return !stopped;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
