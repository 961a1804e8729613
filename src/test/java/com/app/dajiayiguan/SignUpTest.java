/*
 * Tests training check-in for a logged-in doctor, by location and by scanned QR code. signUp opens
 * the check-in screen for a train with its coordinates and first sets
 * MyTrainsDetailsActivity.user_status to 2, so the tests can see the screen raise it to 4 on
 * success. userStatus reads the same train's status back from the server's train list. Location
 * fixes reach the screen through the shadow LocationManager, either as a last known location or as
 * a simulated update, and scan feeds synthetic camera preview frames to the scanner activity.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;

import backend.BackendServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.sourceforge.zbar.android.CameraTest.CameraTestActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

public class SignUpTest extends AppTestBase {
	private static SignUpActivity signUp(String trainNo, String x, String y) throws Exception {
		loginDoctor();
		MyTrainsDetailsActivity.user_status = 2;
		return start(SignUpActivity.class, "trainNo", trainNo, "baiduCoordinateX", x, "baiduCoordinateY", y);
	}

	private static int userStatus(String trainNo) throws Exception {
		JSONArray mine = api("train/trainlist", "page_number", "1").getJSONArray("data");
		for (int i = 0; i < mine.length(); i++) {
			if (trainNo.equals(mine.getJSONObject(i).getString("trainNo"))) {
				return mine.getJSONObject(i).getInt("user_status");
			}
		}
		// 0 when the train is not on the first page of the list.
		return 0;
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static LocationManager locations(SignUpActivity a) {
		return (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Scans text with the QR screen: a blank frame first (ignored), then a 640x480 NV21 frame holding the code. */
	private static void scan(SignUpActivity signUp, String text) throws Exception {
		signUp.findViewById(R.id.Button01).performClick();
		CameraTestActivity cam = Robolectric.buildActivity(CameraTestActivity.class,
				waitForStarted(signUp, CameraTestActivity.class)).setup().get();
		// mCamera is private, so reflection fetches it to reach its shadow and push preview
		// frames.
		Field f = CameraTestActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		ShadowCamera camera = shadowOf((Camera) f.get(cam));
		// An NV21 frame is a full luma plane plus a half-size chroma plane: 640*480 = 307200
		// bytes, plus 153600, which makes 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Every byte at 128 gives a flat grey frame with nothing to decode, so the scanner must
		// stay open.
		Arrays.fill(frame, (byte) 128);
		camera.invokePreviewCallback(frame);
		assertFalse(cam.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// Only the luma plane is painted white; the chroma bytes stay at 128.
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				// The 400x400 code is centred in the 640x480 frame: (640-400)/2 = 120 columns in
				// and (480-400)/2 = 40 rows down. Dark modules are 0 and light ones 255.
				frame[(y + 40) * 640 + x + 120] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		camera.invokePreviewCallback(frame);
		// Decoding the code finishes the scanner activity.
		assertTrue(cam.isFinishing());
	}

	@Test
	public void checkInByPlace() throws Exception {
		SignUpActivity a = signUp("T02", "116.398", "39.917");
		// The train is at latitude 39.917 and longitude 116.398; a fix 0.017 degrees of latitude
		// north, about 1.9 km, is accepted.
		shadowOf(locations(a)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.917 + 0.017, 116.398));
		a.findViewById(R.id.button1).performClick();
		AlertDialog dlg = waitForDialog("签到成功");
		assertEquals(4, userStatus("T02"));
		assertEquals(4, MyTrainsDetailsActivity.user_status);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(a.isFinishing());
	}

	private static long fixesUsed() {
		// Counts the dajiayiguan log lines starting with "local dis:", used here as the number of
		// fixes the screen measured.
		return ShadowLog.getLogsForTag("dajiayiguan").stream().filter(l -> l.msg.startsWith("local dis:")).count();
	}

	@Test
	public void checkInWaitsForOneFixAndUsesItOnce() throws Exception {
		SignUpActivity a = signUp("T02", "116.398", "39.917");
		// The button is pressed before any fix exists, so the screen must wait for the simulated
		// update and then use it exactly once.
		a.findViewById(R.id.button1).performClick();
		shadowOf(locations(a)).simulateLocation(at(39.917 + 0.01, 116.398));
		waitUntil(() -> fixesUsed() > 0);
		assertEquals(1, fixesUsed());
		waitForDialog("签到成功");
	}

	@Test
	public void checkInTooFarAwayIsRefused() throws Exception {
		SignUpActivity a = signUp("T02", "116.398", "39.917");
		a.findViewById(R.id.button1).performClick();
		// 0.019 degrees north, about 2.1 km, is refused, so the accepted distance ends between
		// this and the 0.017 offset.
		shadowOf(locations(a)).simulateLocation(at(39.917 + 0.019, 116.398));
		waitForDialog("位置不正确，签到失败");
		assertEquals(2, userStatus("T02"));
	}

	@Test
	public void checkInByQrCode() throws Exception {
		SignUpActivity a = signUp("T02", "116.398", "39.917");
		scan(a, BackendServer.checkinUrl(UserDataManager.SERVER_URL, "T02"));
		waitForDialog("签到成功");
		assertEquals(4, userStatus("T02"));
		assertEquals(4, MyTrainsDetailsActivity.user_status);
	}

	@Test
	public void refusalsShowServerMessage() throws Exception {
		// T01 checked in at its own coordinates is still refused, and the server's message is
		// shown.
		SignUpActivity a = signUp("T01", "116.397", "39.916");
		shadowOf(locations(a)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.916, 116.397));
		a.findViewById(R.id.button1).performClick();
		waitForDialog("报名尚未审核通过，不能签到").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStarted(a, MyTrainsDetailsActivity.class);

		// the same server under another host name: the scanned URL is posted without the session
		scan(a, BackendServer.checkinUrl(UserDataManager.SERVER_URL.replace("127.0.0.1", "localhost"), "T02"));
		// The session-less post is refused, and both the server status and the static field stay
		// at 2.
		waitForDialog("请先登录");
		assertEquals(2, userStatus("T02"));
		assertEquals(2, MyTrainsDetailsActivity.user_status);
	}
}
