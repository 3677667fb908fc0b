/*
 * Robolectric tests of the message screens. The service's admin endpoint raises warnings on a box
 * bound through RequestBuilder, and the Me tab opens the message list. The tests page that list,
 * open an alarm's detail with its replies, dial the office number and post a reply; a pushed
 * notification drives the unread badge. bindBox and warn set up data without the UI, so the
 * screens only read what is already stored.
 */
package com.altalix.smartlock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.AlertMsgAddReplayActivity;
import com.altalix.smartlock.activity.AlertMsgDetailActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.fragment.DevFragment;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** A new process: no screen of an earlier test is still resumed. */
	@Before
	public void noScreenResumed() {
		// Both flags are static, so a value left by an earlier test in the same process would
		// carry over; each test starts with them false.
		AlertMsgActivity.isResumed = false;
		DevFragment.resumed = false;
	}

	@Test
	public void messagesArePagedTwentyAtATime() throws Exception {
		MainActivity main = AppTestSupport.login("13990000001", "secret1");
		String box = bindBox(main, "0001");
		for (int i = 1; i <= 21; i++) {
			// 21 warnings, one more than a page, named notice1 to notice21 in the order they are
			// raised.
			warn(box, 8, "notice" + i, "");
		}
		AlertMsgActivity msgs = openMessages(main);
		ListView list = msgs.findViewById(R.id.lvInfo);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals(20, list.getAdapter().getCount());
		// The first page holds 20, newest first, so notice21 leads it.
		assertTrue(row(list, 0).contains("notice21"));
		AppTestSupport.pullUp(msgs, R.id.lvInfo);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 21);
		// The pull-up appends the one remaining message as index 20. The closing bracket keeps
		// notice10 to notice19 from matching.
		assertTrue(row(list, 20).contains("notice1]"));
		AppTestSupport.pullUp(msgs, R.id.lvInfo);
		// A third pull finds nothing more and shows the no-more toast.
		assertEquals(msgs.getString(R.string.list_no_more), AppTestSupport.waitForToast());
	}

	@Test
	public void anAlarmShowsItsRepliesCallsTheOfficeAndTakesAReply() throws Exception {
		MainActivity main = AppTestSupport.login("13990000002", "secret2");
		// A type-3 warning with an office number; the type selects the heading checked below.
		warn(bindBox(main, "0002"), 3, "tamper", "02155501234");
		AlertMsgActivity msgs = openMessages(main);
		ListView list = msgs.findViewById(R.id.lvInfo);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.llInfo).performClick();
		AlertMsgDetailActivity detail = AppTestSupport.follow(msgs, AlertMsgDetailActivity.class);
		ListView replies = detail.findViewById(R.id.lvReplay);
		AppTestSupport.waitFor(() -> replies.getAdapter() != null);
		String head = AppTestSupport.screenText(detail.getWindow().getDecorView());
		assertTrue(head, head.contains("[" + detail.getString(R.string.alert_wtype3) + "]") && head.contains("[tamper]"));
		assertTrue(row(replies, 1).contains(detail.getString(R.string.alertmsg_noreplay)));

		detail.findViewById(R.id.btnCall).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("02155501234", ((TextView) call.findViewById(R.id.tvContent)).getText().toString());
		// The dialog's content is the number itself, and btnLeft goes ahead with dialling it.
		call.findViewById(R.id.btnLeft).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:02155501234", dial.getDataString());

		detail.findViewById(R.id.btnReplay).performClick();
		AlertMsgAddReplayActivity add = AppTestSupport.follow(detail, AlertMsgAddReplayActivity.class);
		// Sending with nothing typed is refused first. Then 501 copies of one character are
		// refused as too long.
		add.findViewById(R.id.btnReplay).performClick();
		assertEquals(add.getString(R.string.input_replay), AppTestSupport.waitForToast());
		((EditText) add.findViewById(R.id.etContent)).setText(new String(new char[501]).replace('\0', '锁'));
		add.findViewById(R.id.btnReplay).performClick();
		assertEquals(add.getString(R.string.input_replay_longer), AppTestSupport.waitForToast());
		((EditText) add.findViewById(R.id.etContent)).setText("已报警请尽快处理");
		add.findViewById(R.id.btnReplay).performClick();
		AppTestSupport.waitFor(add::isFinishing);
		// The reply screen's result is handed back by hand; the wait below shows the detail then
		// lists the new reply.
		shadowOf(detail).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		AppTestSupport.waitFor(() -> row(replies, 1).contains("[已报警请尽快处理]"));
		assertTrue(row(replies, 1).contains("[tester]"));
	}

	@Test
	public void aPushedMessageShowsTheRedDotUntilTheMessagesAreOpened() throws Exception {
		MainActivity main = AppTestSupport.login("13990000003", "secret3");
		// A received-notification push arrives before the Me tab is opened.
		PushTest.push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1);
		main.findViewById(R.id.rbMe).performClick();
		AppTestSupport.waitFor(() -> main.findViewById(R.id.tvMsgNum) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvMsgNum).getVisibility());
		main.findViewById(R.id.rlMsg).performClick();
		// The badge is cleared at the click on the message row, before the message screen is
		// followed.
		assertEquals(View.GONE, main.findViewById(R.id.tvMsgNum).getVisibility());
		AppTestSupport.follow(main, AlertMsgActivity.class);
	}

	static AlertMsgActivity openMessages(MainActivity main) {
		main.findViewById(R.id.rbMe).performClick();
		// The message row is looked up only after the Me tab is selected, so the helper waits for
		// it first.
		AppTestSupport.waitFor(() -> main.findViewById(R.id.rlMsg) != null);
		main.findViewById(R.id.rlMsg).performClick();
		return AppTestSupport.follow(main, AlertMsgActivity.class);
	}

	static String row(ListView list, int i) {
		return AppTestSupport.screenText(list.getAdapter().getView(i, null, list));
	}

	/** Binds a box (by its QR code) to the logged-in user through the app's RequestBuilder. */
	static String bindBox(MainActivity main, String serial) {
		// The serial is appended to a fixed QR prefix. The returned code is also the device id
		// that warn posts against.
		String qr = "011101000000000000000099" + serial;
		new RequestBuilder(main).bindBox("1", PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null), qr, Constants.CLIENT_TYPE);
		return qr;
	}

	/** The service's admin side raising a warning on a device, as its back office would. */
	static void warn(String device, int wtype, String msg, String phone) throws Exception {
		// Posts a form body with eid, wtype, msg, phone and apartment. Only msg and the apartment
		// are URL-encoded; the device id and phone are sent as they are, and an empty phone is
		// passed as is.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.lockservice.example/ilock/api/admin/warn.do").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("eid=" + device + "&wtype=" + wtype + "&msg=" + URLEncoder.encode(msg, "UTF-8")
					+ "&phone=" + phone + "&apartment=" + URLEncoder.encode("A-101", "UTF-8")).getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test; the response stream is closed after the code
		// is read.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
