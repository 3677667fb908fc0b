/*
 * Starts the app as the platform would: Robolectric creates the Application, the package manager
 * supplies the launcher intent, and that activity is built through its full setup. If the launcher
 * finishes at once, the test follows it to the screen it started. It then prints that screen's
 * visible text and checks that it is the tutorial.
 */
package com.altalix.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.altalix.smartlock.activity.TutorialActivity;
import com.altalix.smartlock.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the Application, then the manifest's launcher, as Android would; prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheFirstScreen() throws Exception {
		// Called only for its side effect, before any activity exists; the returned object is not
		// used here.
		AppTestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		// Taken from the manifest, not hard-coded, so the test follows whatever activity the
		// manifest marks as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		if (first.isFinishing()) { // the first run shows the tutorial
			first = AppTestSupport.follow(first, TutorialActivity.class);
		}
		// The text is read from the decor view, so it covers everything in the window, not just
		// the content layout.
		String shown = AppTestSupport.screenText(first.getWindow().getDecorView());
		System.out.println("First screen: " + first.getClass().getSimpleName() + "\n" + shown);
		assertEquals(TutorialActivity.class, first.getClass());
	}
}
