package net.sourceforge.zbar.android.CameraTest;

public interface CameraListener {
	/* 扫描到二维码时调用，url 为二维码的文字 */
	public void onCameraComplete(String url);
}
