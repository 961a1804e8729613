/*
 * Receives a PBAsyncFileLoader's outcome as a success flag, and its progress in percent.
 */
package com.app.dajiayiguan;

// PBAsyncFileLoader 的回调，都在主线程调用
public abstract class FileLoaderCallback {

	public abstract void fileLoaded(PBAsyncFileLoader loader, boolean isSuccess);

	public abstract void fileLoadingPercent(PBAsyncFileLoader loader, int percent);
}
