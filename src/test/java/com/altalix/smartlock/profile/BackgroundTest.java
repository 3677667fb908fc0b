/*
 * Checks app parts that run outside the normal screens. The manifest must route the boot and
 * power-connected broadcasts to exactly one receiver each, the test screen must resolve by class
 * and keep the cursor after typed text, and an exception thrown on a plain thread must end up as a
 * file in a smartLock folder under Downloads.
 */
package com.altalix.smartlock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.EditText;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.TestActivity;
import com.altalix.smartlock.receiver.BootBroadcastReceiver;
import com.altalix.smartlock.receiver.PowerConnectionReceiver;
import com.altalix.smartlock.util2.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** The receivers the manifest registers, the developer screen and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Fails unless exactly one manifest receiver answers the action, and returns that receiver's
	 * class name.
	 */
	static String receiverFor(String action) {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(new Intent(action), 0);
		assertEquals(1, found.size());
		return found.get(0).activityInfo.name;
	}

	@Test
	public void bootAndPowerBroadcastsReachTheirReceivers() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(BootBroadcastReceiver.class.getName(), receiverFor(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(PowerConnectionReceiver.class.getName(), receiverFor(Intent.ACTION_POWER_CONNECTED));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Broadcasts are delivered on the main looper, so it is idled before the receiver's log
		// line is searched.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(ShadowLog.getLogsForTag(Constants.TAG).stream()
				.anyMatch(l -> l.msg.equals("-------------PowerConnectionReceiver")));
	}

	@Test
	public void theTestScreenOpensByItsName() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TestActivity.class);
		assertEquals(TestActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
		EditText input = test.findViewById(R.id.et1);
		input.setText("12.5");
		// 4 is the length of 12.5, so the cursor must sit at the end of the text.
		assertEquals(4, input.getSelectionStart());
	}

	@Test
	public void anUncaughtErrorIsWrittenToTheCrashLog() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "smartLock");
		dir.getParentFile().mkdirs();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("lock gone");
		});
		worker.start();
		// join returns only after the thread has ended, and an uncaught exception is handled on
		// that thread before it ends, so any log file is written by then.
		worker.join();
		File[] logs = dir.listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("lock gone"));
	}
}
