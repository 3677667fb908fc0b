/*
 * Robolectric tests that drive the app's NB lock screens against the service the app's
 * RequestBuilder calls. They cover binding a lock by its code, reading its detail and unbinding
 * it, passwords, temporary passwords, fingerprints, admins, open history and alarms. Shared
 * helpers build each test's path: detail logs in, binds the lock through RequestBuilder and opens
 * it from the refreshed device list, keys goes on to its password list, and newKey fills in a new
 * password. Checks poll through AppTestSupport.waitFor until a toast, view or row count matches,
 * so each step sees the server's answer before the next click.
 */
package com.altalix.smartlock.nblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AddNBEmpowerActivity;
import com.altalix.smartlock.activity.AddNBFingerNameActivity;
import com.altalix.smartlock.activity.BindNBLockActivity;
import com.altalix.smartlock.activity.CMDShareActivity;
import com.altalix.smartlock.activity.ContactsActivity;
import com.altalix.smartlock.activity.EmpowerMangerNBActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.NBCallPoliceActivity;
import com.altalix.smartlock.activity.NBCmdKeyActivity;
import com.altalix.smartlock.activity.NBCmdKeyDetailActivity;
import com.altalix.smartlock.activity.NBFingerprintActivity;
import com.altalix.smartlock.activity.NBLockDetailActivity;
import com.altalix.smartlock.activity.NBLockHisActivity;
import com.altalix.smartlock.activity.SelectLockTypeActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.home.HomeTest;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.NBCmsKeyDataModel;
import com.altalix.smartlock.stub.NbLockDevice;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NbLockTest {
	/**
	 * Every account these tests log in with uses this one password, including the account logged
	 * in again after unbinding.
	 */
	private static final String PWD = "secret8";


	/**
	 * Polls until the most recent toast reads exactly expected. Only the latest toast is compared,
	 * so a newer toast shown before the check would keep the wait from ending.
	 */
	static void toast(String expected) {
		AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the list shows {@code rows} rows, and returns the text they show. */
	static String rows(ListView list, int rows) {
		// Waits for an adapter holding exactly rows items, then joins the screen text of a freshly
		// built view for each row. With rows 0 it waits for an empty adapter and returns an empty
		// string.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			text.append(AppTestSupport.screenText(row(list, i)));
		}
		return text.toString();
	}

	/**
	 * Passes null as the recycled view, so the adapter builds a new row view on each call. That
	 * view reflects the adapter's data at that moment, and the tests click controls on it.
	 */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** Pulls the SwipyRefreshLayout down from its top. */
	static void pull(Activity screen) {
		// One drag at x 100 from y 10 down to y 400, that is 390 pixels over 20 milliseconds, sent
		// as down, move and up events straight to the layout.
		View layout = screen.findViewById(R.id.swipyrefreshlayout);
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/**
	 * Clicks the given button in whichever dialog was shown last. Callers pass btnLeft or
	 * btnRight, depending on which button goes ahead on that screen's dialog.
	 */
	static void confirm(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** The device tab, refreshed from the server; returns its list once it shows {@code rows} rows. */
	static ListView deviceList(MainActivity main, int rows) {
		// Switches to the device tab, waits until its refresh control exists, and asks for the
		// current list. Zero rows is checked by the empty-state view becoming visible instead of
		// by counting adapter items.
		HomeTest.showTab(main, R.id.rbDev);
		AppTestSupport.waitFor(() -> main.findViewById(R.id.tvRefreshDev) != null);
		main.findViewById(R.id.tvRefreshDev).performClick();
		ListView list = main.findViewById(R.id.lvDevice);
		if (rows == 0) {
			AppTestSupport.waitFor(() -> main.findViewById(R.id.viewBindNull).getVisibility() == View.VISIBLE);
		} else {
			rows(list, rows);
		}
		return list;
	}

	/** Logs in, binds the NB lock {@code deviceId} to the user and opens it from the device list. */
	static NBLockDetailActivity detail(String phone, String deviceId) throws Exception {
		MainActivity main = AppTestSupport.login(phone, PWD);
		// The bind goes through RequestBuilder with the token stored at login, so no binding
		// screen is involved; deviceList then picks it up with its refresh.
		new RequestBuilder(main).bindNbLock(PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null), deviceId);
		ListView list = deviceList(main, 1);
		// The single bound device's standalone value must be 3 before its row is clicked to open
		// the detail.
		assertEquals(3, ((GetDevListModel) list.getAdapter().getItem(0)).standalone);
		list.performItemClick(null, 0, 0);
		return AppTestSupport.follow(main, NBLockDetailActivity.class);
	}

	/** The NB lock's password list, opened from its detail. */
	static NBCmdKeyActivity keys(String phone, String deviceId) throws Exception {
		NBLockDetailActivity detail = detail(phone, deviceId);
		detail.findViewById(R.id.llCmd).performClick();
		return AppTestSupport.follow(detail, NBCmdKeyActivity.class);
	}

	/** Presses add on the password list and types the new password and its name. */
	static NBCmdKeyDetailActivity newKey(NBCmdKeyActivity keys, String pwd, String name) {
		// The password and name are typed but not submitted, so each test chooses what to press
		// next.
		keys.findViewById(R.id.btnAddKey).performClick();
		NBCmdKeyDetailActivity create = AppTestSupport.follow(keys, NBCmdKeyDetailActivity.class);
		((EditText) create.findViewById(R.id.etPwdKey)).setText(pwd);
		((EditText) create.findViewById(R.id.tvKeyName)).setText(name);
		return create;
	}

	@Test
	public void anNbLockIsBoundByItsCodeAndShowsInTheDeviceList() throws Exception {
		MainActivity main = AppTestSupport.login("13980000001", PWD);
		// A fresh account starts with no devices, checked through the empty-state view.
		deviceList(main, 0);
		main.findViewById(R.id.btnAdd).performClick();
		SelectLockTypeActivity select = AppTestSupport.follow(main, SelectLockTypeActivity.class);
		select.findViewById(R.id.btnNBLock).performClick();
		BindNBLockActivity bind = AppTestSupport.follow(select, BindNBLockActivity.class);
		((EditText) bind.findViewById(R.id.etBindID)).setText("123");
		// A three-character code is refused with the bind-failure toast, and the same screen takes
		// a second try.
		bind.findViewById(R.id.btnNBLock).performClick();
		toast("绑定失败");
		((EditText) bind.findViewById(R.id.etBindID)).setText("861234567890001");
		// A 15-digit code binds, and the screen returns to MainActivity. Its refreshed list then
		// shows the lock named NB followed by its code.
		bind.findViewById(R.id.btnNBLock).performClick();
		toast("注册完成");
		MainActivity back = AppTestSupport.follow(bind, MainActivity.class);
		assertTrue(rows(deviceList(back, 1), 1).contains("[NB 861234567890001]"));
	}

	@Test
	public void theDetailShowsTheLockAndUnbindsIt() throws Exception {
		NBLockDetailActivity detail = detail("13980000002", "861234567890002");
		// The detail titles the lock "NB " followed by its code and shows the battery as a
		// percentage.
		assertEquals("NB 861234567890002", ((TextView) detail.findViewById(R.id.tvLockName)).getText().toString());
		assertEquals("60%", ((TextView) detail.findViewById(R.id.tvBattery)).getText().toString());
		detail.findViewById(R.id.ivMore).performClick();
		// Unbind is reached through the more-menu popup; its row is found in the latest popup
		// window's content view.
		shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llUnBindPop).performClick();
		confirm(R.id.btnLeft);
		toast("解除绑定成功");
		// After the success toast the detail closes itself, and a new login's device list is empty
		// again.
		assertTrue(detail.isFinishing());
		deviceList(AppTestSupport.login("13980000002", PWD), 0);
	}

	@Test
	public void passwordsAreCreatedRenamedSharedAndAllDeleted() throws Exception {
		NBCmdKeyActivity keys = keys("13980000003", "861234567890003");
		NBCmdKeyDetailActivity create = newKey(keys, "908172", "door");
		create.findViewById(R.id.btnKeyEffective).performClick();
		// Saving is confirmed by a toast. The list is then pulled to reload it before its row is
		// read.
		toast("成功");
		pull(keys);
		ListView list = keys.findViewById(R.id.lvKeys);
		String key = rows(list, 1);
		// The row masks the password, keeping its first and last digits: 908172 shows as 9****2,
		// beside its name and the effective state.
		assertTrue(key, key.contains("[door]") && key.contains("[9****2]") && key.contains("[已生效]"));

		row(list, 0).findViewById(R.id.llkey).performClick();
		NBCmdKeyDetailActivity modify = AppTestSupport.follow(keys, NBCmdKeyDetailActivity.class);
		EditText name = modify.findViewById(R.id.tvKeyName);
		// Waiting for the saved name to load shows the screen is editing the stored key before
		// anything is typed.
		AppTestSupport.waitFor(() -> "door".equals(name.getText().toString()));
		modify.findViewById(R.id.ivShare).performClick();
		CMDShareActivity share = AppTestSupport.follow(modify, CMDShareActivity.class);
		((EditText) share.findViewById(R.id.etPerson)).setText("13980000099");
		share.findViewById(R.id.btnShare).performClick();
		// Sharing hands off to an SMS screen, and its body must carry the password itself, not the
		// masked form shown in the list.
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").contains("908172"));
		name.setText("front door");
		modify.findViewById(R.id.btnKeyEffective).performClick();
		toast("成功");
		pull(keys);
		// After the reload, the renamed key shows its new name in the same single row.
		AppTestSupport.waitFor(() -> AppTestSupport.screenText(row(list, 0)).contains("[front door]"));

		// Delete-all asks for confirmation in a dialog. After the success toast the list must
		// reach zero rows.
		keys.findViewById(R.id.tvdelall).performClick();
		confirm(R.id.btnLeft);
		toast("删除成功");
		rows(list, 0);
	}

	@Test
	public void aTemporaryPasswordKeepsItsEndTime() throws Exception {
		NBCmdKeyActivity keys = keys("13980000007", "861234567890007");
		NBCmdKeyDetailActivity create = newKey(keys, "357913", "guest");
		// Marking the password temporary makes an end time required: the first save only raises
		// the select-end-time toast.
		create.findViewById(R.id.cbTemp).performClick();
		create.findViewById(R.id.btnKeyEffective).performClick();
		toast(create.getString(R.string.select_end_time));
		create.findViewById(R.id.tvEndTime).performClick();
		AppTestSupport.pick(2027, 12, 20, 10, 20);
		create.findViewById(R.id.btnKeyEffective).performClick();
		toast("成功");
		pull(keys);
		ListView list = keys.findViewById(R.id.lvKeys);
		assertTrue(rows(list, 1).contains("[已生效]"));

		row(list, 0).findViewById(R.id.llkey).performClick();
		NBCmdKeyDetailActivity modify = AppTestSupport.follow(keys, NBCmdKeyDetailActivity.class);
		TextView end = modify.findViewById(R.id.tvEndTime);
		// Reopened, the key shows the picked end time with seconds appended as :00.
		AppTestSupport.waitFor(() -> "2027-12-20 10:20:00".equals(end.getText().toString()));
		modify.findViewById(R.id.tvFromTime).performClick();
		DatePicker from = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datepicker);
		// The start time was never picked, so its picker must open on today, the day the key was
		// created. DatePicker months count from 0, hence the +1.
		java.time.LocalDate created = java.time.LocalDate.now();
		assertEquals(created.getYear() + "-" + created.getMonthValue() + "-" + created.getDayOfMonth(),
				from.getYear() + "-" + (from.getMonth() + 1) + "-" + from.getDayOfMonth());

		// The key is already gone from the service: its delete on the list is refused, and the list is reloaded.
		NBCmsKeyDataModel guest = (NBCmsKeyDataModel) list.getAdapter().getItem(0);
		// The list item supplies the ids the key is known by. This call passes 1 as its last
		// argument, where the fingerprint test passes 2.
		new RequestBuilder(keys).deletePass(guest.nbid, guest.npid, 1);
		// A long press on the row opens the delete confirmation. The failure toast and the empty
		// reload are what follow.
		row(list, 0).findViewById(R.id.llkey).performLongClick();
		confirm(R.id.btnLeft);
		toast(keys.getString(R.string.operate_fail));
		rows(list, 0);
	}

	@Test
	public void fingerprintsAreNamedAndRenamed() throws Exception {
		NBLockDetailActivity detail = detail("13980000004", "861234567890004");
		detail.findViewById(R.id.llFinger).performClick();
		NBFingerprintActivity fingers = AppTestSupport.follow(detail, NBFingerprintActivity.class);
		fingers.findViewById(R.id.btnAddFingerprint).performClick();
		AddNBFingerNameActivity add = AppTestSupport.follow(fingers, AddNBFingerNameActivity.class);
		((EditText) add.findViewById(R.id.etFingerName)).setText("thumb");
		// Naming a new fingerprint confirms with the create toast; pull then reloads the list.
		add.findViewById(R.id.btnConfirm).performClick();
		toast("创建指纹成功");
		pull(fingers);
		ListView list = fingers.findViewById(R.id.lvFingerprints);
		assertTrue(rows(list, 1).contains("[thumb]"));

		row(list, 0).findViewById(R.id.renameFingerprint).performClick();
		// Renaming reuses AddNBFingerNameActivity, started from the row's rename control and
		// filled with the current name.
		AddNBFingerNameActivity rename = AppTestSupport.follow(fingers, AddNBFingerNameActivity.class);
		EditText name = rename.findViewById(R.id.etFingerName);
		AppTestSupport.waitFor(() -> "thumb".equals(name.getText().toString()));
		name.setText("index");
		rename.findViewById(R.id.btnConfirm).performClick();
		// A successful rename shows the same toast text as creation.
		toast("创建指纹成功");
		pull(fingers);
		AppTestSupport.waitFor(() -> AppTestSupport.screenText(row(list, 0)).contains("[index]"));

		NBCmsKeyDataModel index = (NBCmsKeyDataModel) list.getAdapter().getItem(0);
		// As with the temporary password, the fingerprint is removed through RequestBuilder first.
		// The row's delete is then refused and the list reloads empty; this screen's dialog goes
		// ahead with btnRight.
		new RequestBuilder(fingers).deletePass(index.nbid, index.npid, 2);
		row(list, 0).findViewById(R.id.rlDelete).performClick();
		confirm(R.id.btnRight);
		toast(fingers.getString(R.string.operate_fail));
		rows(list, 0);
	}

	@Test
	public void anAdminIsAddedFromTheContactsAndDeleted() throws Exception {
		// The number added later must belong to an account, so it logs in once first and its
		// screen is closed at once.
		AppTestSupport.login("13980000099", PWD).finish();
		// The same number is put into the phone book that the contacts screen lists.
		AppTestSupport.phoneBook("Friend", "13980000099");
		NBLockDetailActivity detail = detail("13980000005", "861234567890005");
		detail.findViewById(R.id.llRight).performClick();
		EmpowerMangerNBActivity admins = AppTestSupport.follow(detail, EmpowerMangerNBActivity.class);
		ListView list = admins.findViewById(R.id.exLvEmpower);
		// The owner is the only row, labelled main admin.
		assertTrue(rows(list, 1).contains("[主管理员]"));

		admins.findViewById(R.id.btnAddUser).performClick();
		AddNBEmpowerActivity add = AppTestSupport.follow(admins, AddNBEmpowerActivity.class);
		add.findViewById(R.id.btnDir).performClick();
		ContactsActivity contacts = AppTestSupport.follow(add, ContactsActivity.class);
		ListView people = contacts.findViewById(R.id.lvContacts);
		people.performItemClick(null, 0, 0);
		// Robolectric does not deliver an activity result by itself, so the contact screen's
		// result code and intent are handed to the add screen by hand.
		shadowOf(add).receiveResult(new Intent(add, ContactsActivity.class), shadowOf(contacts).getResultCode(),
				shadowOf(contacts).getResultIntent());
		assertEquals("13980000099", ((EditText) add.findViewById(R.id.etPhone)).getText().toString());
		add.findViewById(R.id.btnAdd).performClick();
		toast(add.getString(R.string.empower_add_ok));
		pull(admins);
		// After the reload there are two rows, and the new one is labelled sub-admin.
		assertTrue(rows(list, 2).contains("[子管理员]"));

		// Clicking the second row and confirming with btnRight deletes the sub-admin, leaving only
		// the owner.
		list.performItemClick(null, 1, 1);
		confirm(R.id.btnRight);
		rows(list, 1);
	}

	@Test
	public void historyAndAlarmsShowWhatTheLockReported() throws Exception {
		NBLockDetailActivity detail = detail("13980000006", "861234567890006");
		// NbLockDevice reports events for the same device code the account bound.
		NbLockDevice lock = new NbLockDevice("861234567890006");
		lock.reportOpen(3, 1);
		lock.reportAlarm(3);
		detail.findViewById(R.id.llHis).performClick();
		NBLockHisActivity history = AppTestSupport.follow(detail, NBLockHisActivity.class);
		ListView opens = history.findViewById(R.id.exLvHis);
		String open = rows(opens, 1);
		// The open reported before the screen was opened is listed by its method, with an
		// open-time label.
		assertTrue(open, open.contains("[密码开门] [开门时间:]"));
		lock.reportOpen(1, 7);
		pull(history);
		// The second report is listed first, newest at the top.
		rows(opens, 2);
		assertTrue(AppTestSupport.screenText(row(opens, 0)).contains("[APP开门]"));
		// A page holds 100 opens: pulling up shows the next, older page.
		for (int i = 0; i < 100; i++) {
			lock.reportOpen(2, 1);
		}
		pull(history);
		// With 102 opens reported, the refreshed first page holds the 100 newest.
		AppTestSupport.waitFor(() -> opens.getAdapter().getCount() == 100);
		AppTestSupport.pullUp(history, R.id.exLvHis);
		// The older page replaces the list rather than extending it. It holds the 2 oldest opens,
		// and the APP open, reported after the first, leads it.
		rows(opens, 2);
		assertTrue(AppTestSupport.screenText(row(opens, 0)).contains("[APP开门]"));

		// The llRescan row opens NBCallPoliceActivity, whose list holds the one alarm reported at
		// the start, shown as a tamper alarm.
		detail.findViewById(R.id.llRescan).performClick();
		NBCallPoliceActivity alarms = AppTestSupport.follow(detail, NBCallPoliceActivity.class);
		assertTrue(rows((ListView) alarms.findViewById(R.id.exLvHis), 1).contains("[防撬报警]"));
	}

	@Test
	public void addingAnAdminRefusesOneselfAndStrangersAndTheMainAdminStays() throws Exception {
		NBLockDetailActivity detail = detail("13980000007", "861234567890007");
		detail.findViewById(R.id.llRight).performClick();
		EmpowerMangerNBActivity admins = AppTestSupport.follow(detail, EmpowerMangerNBActivity.class);
		ListView list = admins.findViewById(R.id.exLvEmpower);
		rows(list, 1);
		// Clicking the main admin must open no dialog. The latest dialog is compared by identity
		// before and after the click, so even a null before must stay null.
		Object before = ShadowDialog.getLatestDialog();
		list.performItemClick(null, 0, 0);
		assertTrue(before == ShadowDialog.getLatestDialog());
		admins.findViewById(R.id.btnAddUser).performClick();
		AddNBEmpowerActivity add = AppTestSupport.follow(admins, AddNBEmpowerActivity.class);
		EditText phone = add.findViewById(R.id.etPhone);
		// The logged-in user's own number is refused, then a number with no account, and the add
		// screen stays open after both.
		phone.setText("13980000007");
		add.findViewById(R.id.btnAdd).performClick();
		toast("操作失败，不能添加自己");
		phone.setText("13980000077");
		add.findViewById(R.id.btnAdd).performClick();
		toast("操作失败，该用户不存在");
		assertFalse(add.isFinishing());
	}
}
