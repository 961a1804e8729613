package net.sourceforge.zbar.android.CameraTest;

public final class R {
	public static final class id {
		public static final int ScanButton = 2131230876;
		public static final int cameraPreview = 2131230874;
		public static final int scanText = 2131230875;
	}
	public static final class layout {
		public static final int main = 2130903096;
	}
	public static final class string {
		public static final int app_name = 2130968576;
	}
}
