/*
 * Drives the consultation-doctor screen after it is opened with departments loaded. It checks the
 * first page of doctors and the trailing "more" row, then waits for the first row's logo to
 * replace its placeholder with the cached server picture. It then narrows the list to one
 * department and taps a doctor, checking the url, title and share extras of the web page intent.
 */
package com.app.dajiayiguan;

import static com.app.dajiayiguan.DatumTest.row;
import static com.app.dajiayiguan.DatumTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class DoctorsTest extends AppTestBase {
	@Test
	public void doctorsPageFilterByDepartmentAndOpen() throws Exception {
		ConsultationDoctorActivity a = DatumTest.openWithDepartments(ConsultationDoctorActivity.class);
		ListView lv = (ListView) a.mContentLayout.getChildAt(0);
		// 21 rows: 20 doctors, then the "more" row at index 20.
		waitUntil(() -> lv.getAdapter().getCount() == 21);
		assertEquals("more", titles(lv).get(20));
		assertEquals("北京协和医院心血管内科主任医师", ((TextView) row(lv, 0).findViewById(R.id.textView2)).getText().toString());
		String logo = ActivityToolkit.MD5.getMD5(UserDataManager.SERVER_URL + "/files/img/logo_101.png");
		// The logo counts as loaded only when its file is cached under the MD5 of its full URL and
		// the row's picture no longer comes from the icon_doctor placeholder.
		waitUntil(() -> UserDataManager.getInstance().isCacheFileExist(logo) && shadowOf(logo(lv)).getCreatedFromResId() != R.drawable.icon_doctor);
		row(lv, 20).performClick();
		// After loading more, row 20 becomes a doctor row with a textView1, while the count stays
		// at 21.
		waitUntil(() -> row(lv, 20).findViewById(R.id.textView1) != null);
		assertEquals(21, lv.getAdapter().getCount());

		DatumTest.pickDepartment(a, "消化内科");
		// The chosen department has 6 rows, with 陈丽 first.
		waitUntil(() -> lv.getAdapter().getCount() == 6);
		assertEquals("陈丽", titles(lv).get(0));
		DatumTest.tap(row(lv, 0));
		Intent web = waitForStarted(a, WebviewActivity.class);
		assertEquals(UserDataManager.SERVER_URL + "/page/expert?id=102", web.getStringExtra("url"));
		assertEquals("会诊医生", web.getStringExtra("title"));
		assertEquals("1", web.getStringExtra("share"));
	}

	private static Drawable logo(ListView lv) {
		return ((ImageView) row(lv, 0).findViewById(R.id.imageView1)).getDrawable();
	}
}
