/*
 * Robolectric tests of the app's push handling. Each test signs in through AppTestSupport and then
 * fakes the push service by broadcasting its received or opened action, carrying an extras JSON
 * whose nottype selects the reaction. The tests check four things: the alias the JPushInterface
 * stub logs, the reload of an open message list, which screen an opened notification starts, and
 * sign-out after a sign-in elsewhere.
 */
package com.altalix.smartlock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.fragment.DevFragment;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The push receiver, driven by the broadcasts the push service sends with its extras. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The resumed flags are static and outlive each test in the same JVM, so every test starts
	 * with neither screen marked resumed.
	 */
	@Before
	public void noScreenResumed() {
		AlertMsgActivity.isResumed = false;
		DevFragment.resumed = false;
	}

	/** The push service's broadcast of a notification received or opened, with the server's extras. */
	static void push(String action, int type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action);
		intent.addCategory(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		// The extras travel as one JSON string; in the tests nottype 1 leads to the system message
		// page, 4 to the device page and 3 to the login page.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"content\":\"msg\",\"nottype\":" + type + "}");
		app.sendBroadcast(intent);
		AppTestSupport.waitFor(() -> true);
	}

	@Test
	public void loginSetsThePushAliasToTheUser() throws Exception {
		MainActivity main = AppTestSupport.login("13990000011", "secret11");
		String ucode = PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null);
		// The stub logs "setAliasAndTags alias=X tags=...". The trailing space stops an alias that
		// merely begins with ucode from matching, so this waits for the alias to be exactly the
		// stored token.
		AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("JPushInterface").stream()
				.anyMatch(l -> l.msg.contains("alias=" + ucode + " ")));
	}

	@Test
	public void aPushRefreshesTheOpenMessageList() throws Exception {
		MainActivity main = AppTestSupport.login("13990000012", "secret12");
		String box = MessagesTest.bindBox(main, "0012");
		AlertMsgActivity msgs = MessagesTest.openMessages(main);
		// Waiting for the empty-history view first makes the list's initial load finish with no
		// rows, so the row checked below can only come from the reload the push triggers.
		AppTestSupport.waitFor(() -> msgs.findViewById(R.id.llnohis).isShown());
		MessagesTest.warn(box, 5, "battery low", "");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1);
		ListView list = msgs.findViewById(R.id.lvInfo);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		assertTrue(MessagesTest.row(list, 0).contains("[battery low]"));
		// a push while rows show reloads them too
		MessagesTest.warn(box, 5, "battery empty", "");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1);
		// A count of 2 shows the second push loaded both warnings, not just the newest.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void anOpenedPushLeadsToItsScreen() throws Exception {
		AppTestSupport.login("13990000013", "secret13");
		Application app = RuntimeEnvironment.getApplication();
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, 1);
		// getNextStartedActivity removes the intent it returns, so each later call sees the
		// activity the next push started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertMsgActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("jpushSysMsgPage", next.getStringExtra("myPageTag"));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, 4);
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("jpushDevPage", next.getStringExtra("myPageTag"));
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, 3);
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("jpushOtherLoginPage", next.getStringExtra("myPageTag"));
	}

	@Test
	public void aSignInElsewhereSignsOutAndOpensLogin() throws Exception {
		MainActivity main = AppTestSupport.login("13990000014", "secret14");
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3);
		LoginActivity login = AppTestSupport.follow(main, LoginActivity.class);
		assertEquals("jpushOtherLoginPage", login.getIntent().getStringExtra("myPageTag"));
		// A sign-in elsewhere clears the stored user id.
		assertNull(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null));
		assertTrue(main.isFinishing());
	}
}
