package net.sourceforge.zbar.android.CameraTest;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CameraTestActivity extends Activity implements SurfaceHolder.Callback {

	private static CameraListener cameraListener;

	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private SurfaceView mPreview;
	private boolean surfaceReady = false;
	private TextView scanText;

	public static void setCameraListener(CameraListener listener) {
		cameraListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		scanText = (TextView) findViewById(R.id.scanText);
		mPreview = new SurfaceView(this);
		mPreview.getHolder().addCallback(this);
		((FrameLayout) findViewById(R.id.cameraPreview)).addView(mPreview);

		findViewById(R.id.ScanButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void startScan() {
		if (mCamera != null) {
			return;
		}
		mCamera = Camera.open();
		// 打开后立即设置回调，每一帧都拿去识别
		mCamera.setPreviewCallback(previewCb);
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		if (surfaceReady) {
			startPreview();
		}
		scanText.setText("扫描中...");
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	private Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// NV21 的前 width*height 字节是亮度
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
					0, 0, mPreviewSize.width, mPreviewSize.height, false);
			String text;
			try {
				text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			} catch (ReaderException e) {
				return; // 这一帧没有二维码
			}
			scanText.setText(text);
			releaseCamera();
			cameraListener.onCameraComplete(text);
			finish();
		}
	};
}
