// Start example: runs the app from its launcher screen (SplashActivity) under Robolectric, against the backend
// stand-in of stubs/backend started on this machine, starts each activity that the current one asks for (as
// Android would), and prints the screen it ends on. Run: mvn -q test -Dtest=StartApp
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;
import com.app.dajiayiguan.R;
import com.app.dajiayiguan.SplashActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	static {
		System.setProperty("server.url", BackendServer.start());
	}

	@Test
	public void run() throws Exception {
		Activity current = Robolectric.setupActivity(SplashActivity.class);
		System.out.println("screen: " + current.getClass().getSimpleName());
		for (Intent next = waitForNext(current); next != null; next = waitForNext(current)) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, next).setup().get();
			System.out.println("screen: " + cls.getSimpleName());
		}
		TextView title = current.findViewById(R.id.base_title);
		System.out.println("ends on " + current.getClass().getSimpleName() + (title != null ? " \"" + title.getText() + "\"" : ""));
	}

	private static Intent waitForNext(Activity current) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}
}
