package com.app.dajiayiguan;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class PBHttpHelper {

	private static AsyncHttpClient client = new AsyncHttpClient();
	// android-async-http 1.4.4 holds a handler only weakly while its answer waits in the looper, so a GC
	// can drop the answer (its issue #453); handlers stay here until their finish message has run
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		pending.add(responseHandler);
		client.post(url, params, new Keeper(responseHandler, Looper.myLooper()));
	}

	private static class Keeper implements ResponseHandlerInterface {
		private final AsyncHttpResponseHandler h;
		private final Looper looper;

		Keeper(AsyncHttpResponseHandler h, Looper looper) {
			this.h = h;
			this.looper = looper;
		}

		public void sendFinishMessage() {
			h.sendFinishMessage();
			Runnable release = new Runnable() {
				public void run() {
					pending.remove(h);
				}
			};
			if (looper == null) {
				release.run();
			} else {
				new Handler(looper).post(release);
			}
		}

		public void sendResponseMessage(HttpResponse r) throws IOException { h.sendResponseMessage(r); }
		public void sendStartMessage() { h.sendStartMessage(); }
		public void sendProgressMessage(int done, int total) { h.sendProgressMessage(done, total); }
		public void sendSuccessMessage(int code, Header[] headers, byte[] body) { h.sendSuccessMessage(code, headers, body); }
		public void sendFailureMessage(int code, Header[] headers, byte[] body, Throwable e) { h.sendFailureMessage(code, headers, body, e); }
		public void sendRetryMessage() { h.sendRetryMessage(); }
		public URI getRequestURI() { return h.getRequestURI(); }
		public Header[] getRequestHeaders() { return h.getRequestHeaders(); }
		public void setRequestURI(URI uri) { h.setRequestURI(uri); }
		public void setRequestHeaders(Header[] headers) { h.setRequestHeaders(headers); }
		public void setUseSynchronousMode(boolean sync) { h.setUseSynchronousMode(sync); }
	}
}
