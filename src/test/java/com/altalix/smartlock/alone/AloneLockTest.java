/*
 * Drives the stand-alone Bluetooth lock flows under Robolectric against a BleLockStub that
 * BleLockTestSupport installs, plus the test server. login clears Bluetooth state left in static
 * fields, registers an account, binds the lock to it on the server and adds the user on the lock;
 * withLock then waits until tab 0 shows the lock. Screens the app starts are built by follow and
 * kept in the screens stack, where settle destroys finished ones and resumes the one beneath; the
 * @After methods close them all and cancel tab 0's timer. Time moves through
 * BleLockTestSupport.runFor and runUntil, and tests check both what the lock received and what the
 * server stores.
 */
package com.altalix.smartlock.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.BleLockTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AddCardCodeActivity;
import com.altalix.smartlock.activity.AddCardResultActivity;
import com.altalix.smartlock.activity.AddEmpowerActivity;
import com.altalix.smartlock.activity.AddFingerCodeActivity;
import com.altalix.smartlock.activity.AddFingerNameActivity;
import com.altalix.smartlock.activity.AddFingerResultActivity;
import com.altalix.smartlock.activity.AloneAddCardActivity;
import com.altalix.smartlock.activity.AloneCardActivity;
import com.altalix.smartlock.activity.AloneCmdKeyActivity;
import com.altalix.smartlock.activity.AloneCmdKeyDetailActivity;
import com.altalix.smartlock.activity.AloneDisconnectActivity;
import com.altalix.smartlock.activity.AloneFingerprintActivity;
import com.altalix.smartlock.activity.AloneLockBindScanActivity;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.AloneLockHisActivity;
import com.altalix.smartlock.activity.AloneLockResultActivity;
import com.altalix.smartlock.activity.AloneReqDetailScanActivity;
import com.altalix.smartlock.activity.EmpowerDetailActivity;
import com.altalix.smartlock.activity.EmpowerMangerActivity;
import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.PayActivity;
import com.altalix.smartlock.activity.UpdBinActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BluetoothScanner;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.AesUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/** Jobs 5, 7.4-7.7 and 8.2-8.3: the stand-alone BLE lock, from tab 0 and the device list. */
@RunWith(RobolectricTestRunner.class)
public class AloneLockTest {
	/**
	 * One password for every account registered here, so switchTo can log in as any of them.
	 */
	static final String PWD = "secret7";

	/**
	 * The lock in reach after login; tests read what it received through written, passwords,
	 * users, fingerprints, cards and opened.
	 */
	BleLockStub lock;
	MainActivity main;
	/**
	 * Tab 0's fragment, set by homeShown; endTabZeroLinkWindow cancels its timer.
	 */
	NBLockFragment home;
	/**
	 * The ucode register returned, passed as the token in server queries.
	 */
	String ucode;
	/**
	 * Screens started through follow, bottom first, so the last is the one on top.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Registers {@code phone}, binds a stand-alone lock to it on the server and on the lock (as
	 * the bind screens do) and logs in; {@code inReach} puts the lock in Bluetooth range.
	 */
	void login(String phone, boolean inReach) throws Exception {
		AppTestSupport.server();
		// what an earlier test's app left in static fields: its scanner, its link
		ReflectionHelpers.setStaticField(BluetoothScanner.class, "instance", null);
		// The link and the connected flag are cleared too, so a wait on Constants.bleConnected
		// waits for this test's own connection.
		BlueService.bleConnection = null;
		Constants.bleConnected = false;
		BleLockTestSupport.reset();
		// The lock code contains the phone without its first digit, so each test's lock code
		// differs with its phone.
		lock = new BleLockStub("01111100" + phone.substring(1) + "0000161202");
		// Bluetooth on; a lock out of reach is not among those advertising
		BleLockTestSupport.install(inReach ? lock : new BleLockStub("011111FFFFFFFFFFFFFFFF161202"));
		RequestBuilder api = new RequestBuilder(RuntimeEnvironment.getApplication());
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		// The ucode is read from the data object of register's JSON answer.
		ucode = JsonParser.parseString(api.register(phone, PWD, "110101199003071234",
				AppTestSupport.server().lastSmsCode(phone), "u" + phone.substring(7), Constants.CLIENT_TYPE))
				.getAsJsonObject().getAsJsonObject("data").get("ucode").getAsString();
		// Binds the lock's code to the account with a province, city and district; the detail page
		// later shows these joined.
		api.bindRoleWithRegion("57", ucode, lock.qrCode, "1", Constants.CLIENT_TYPE, "广东省", "深圳市", "科技园1号");
		main = AppTestSupport.login(phone, PWD);
		// The user id exists only after login, so the lock learns of the user last.
		lock.addUser(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null));
	}

	/** {@link #login}, then waits until tab 0 shows the lock. */
	void withLock(String phone, boolean inReach) throws Exception {
		login(phone, inReach);
		homeShown();
	}

	/** Waits until tab 0 shows the lock. */
	void homeShown() {
		home = (NBLockFragment) main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
		ListView opens = (ListView) home.getView().findViewById(R.id.lvNBDevice);
		// Tab 0 counts as showing the lock once the global aloneLockCode equals this lock's code,
		// its open list has an adapter and appPrefs is no longer showing.
		BooleanSupplier shown = () -> lock.qrCode.equals(Constants.aloneLockCode) && opens.getAdapter() != null
				&& !home.appPrefs.isShowing();
		run(shown);
		// selecting the lock in the spinner loads its last opens once more
		BleLockTestSupport.runFor(1000);
		// Waiting again after that reload keeps a test from acting while tab 0 is still loading.
		run(shown);
	}

	/** The screens are closed at the end, as when the user leaves the app. */
	@After
	public void closeScreens() {
		// Screens close top first, the reverse of the order they were started, skipping any
		// already destroyed.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).pause().stop().destroy();
			}
		}
	}

	/** Each test stands for a new run of the app: tab 0's pending link stop (30 s, wall clock) ends with it. */
	@After
	public void endTabZeroLinkWindow() {
		// home is null when a test never reached homeShown; the Timer is read by reflection from
		// the fragment's bleTimer field.
		if (home != null) {
			((Timer) ReflectionHelpers.getField(home, "bleTimer")).cancel();
		}
	}

	void run(BooleanSupplier condition) {
		BleLockTestSupport.runUntil(condition);
	}

	/** The next screen the app starts, shown over the others as Android would. */
	<T extends Activity> T follow(Class<T> expected) {
		Intent[] next = new Intent[1];
		// Polls the application's queue of started activities; an intent with no component is
		// removed by getNextStartedActivity and polling goes on.
		run(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null);
		// The queued screen must be the expected class, or the test fails here.
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		// Finished screens are removed first, so the stack matches what is on screen before the
		// new one goes on top.
		settle();
		if (!screens.isEmpty()) {
			// The current top is paused and stopped, as when another activity covers it.
			screens.get(screens.size() - 1).pause().stop();
		}
		// The new screen is built from the intent the app sent, so its extras reach onCreate.
		ActivityController<T> screen = Robolectric.buildActivity(expected, next[0]).setup();
		screens.add(screen);
		return screen.get();
	}

	/** As Android does: screens that finished are destroyed, and the one below them comes back. */
	void settle() {
		boolean back = false;
		// Walks from the top down; back is reassigned on each removal and is true when the removed
		// screen had nothing above it, since then i equals the new size. Example: with three
		// screens and only index 2 finishing, removal leaves size 2 and i is 2, so back is true;
		// if only index 0 finished, size becomes 2 while i is 0, so back stays false.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (screens.get(i).get().isFinishing()) {
				screens.remove(i).pause().stop().destroy();
				back = i == screens.size();
			}
		}
		if (back && !screens.isEmpty()) {
			// The uncovered screen runs restart, start and resume, undoing the pause and stop it
			// got from follow.
			screens.get(screens.size() - 1).restart().start().resume();
		}
	}

	/** Tab 0's settings row, once the lock is connected: the detail page, showing it connected. */
	AloneLockDetailActivity detail() {
		// The test waits for the link before tapping, so the detail page can show it connected.
		run(() -> Constants.bleConnected);
		main.findViewById(R.id.llSet).performClick();
		AloneLockDetailActivity detail = follow(AloneLockDetailActivity.class);
		// lineText1 holds the detail page's link state; the wait ends when it reads connected.
		run(() -> text(detail, R.id.lineText1).equals("已连接"));
		// the commands the app times after connecting are out
		BleLockTestSupport.runFor(2000);
		return detail;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** How many rows a list shows. */
	static int rows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// A list with no adapter yet counts as zero rows, so row waits can start before data
		// loads.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** A list row as its adapter makes it (with the row's click listeners). */
	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new row, so clicks reach the listeners the
		// adapter sets on it.
		return list.getAdapter().getView(i, null, list);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The rows the server keeps for this lock, of one pass type (0 password, 4 card, 5 fingerprint). */
	JsonObject passes(String type) {
		// The eid comes from preferences, so the query covers the lock the app has selected; the
		// answer's data object holds elist.
		return JsonParser.parseString(new RequestBuilder(main).getPasswordListByType(ucode,
				PreferenceUtils.getString2(main, Constants.KEY_EID, null), type)).getAsJsonObject().getAsJsonObject("data");
	}

	@Test
	public void openFromHomeTab() throws Exception {
		withLock("13970000001", true);
		// the lock drops the link when idle, as battery locks do: opening is refused, the app reconnects
		lock.idleMillis = 3000;
		run(() -> Constants.bleConnected);
		run(() -> !Constants.bleConnected);
		// idleMillis goes back to 0 before the tap, as the other tests run the lock.
		lock.idleMillis = 0;
		main.findViewById(R.id.openAloneLock).performClick();
		// While the link is down the tap shows only the refusal toast and nothing opens.
		assertEquals("蓝牙未连接，请按门锁*9激活蓝牙", toast());
		run(() -> Constants.bleConnected);
		// Two seconds lets the commands the app sends after connecting go out before opening.
		BleLockTestSupport.runFor(2000);
		main.findViewById(R.id.openAloneLock).performClick();
		run(() -> "开门成功".equals(toast()));
		// Exactly one open reached the lock, not one per tap.
		assertEquals(1, lock.opened);
	}

	@Test
	public void openFromHomeTabOnceTheLinksWindowHasPassed() throws Exception {
		withLock("13970000014", true);
		run(() -> Constants.bleConnected);
		// tab 0 stops its Bluetooth service 30 s (wall clock) after each connect
		Instant idle = Instant.now().plusSeconds(40);
		while (Instant.now().isBefore(idle)) {
			BleLockTestSupport.runFor(1000);
		}
		// Once the window has passed, tvBlue shows the disconnected text.
		assertEquals("未连接", text(main, R.id.tvBlue));
		main.findViewById(R.id.openAloneLock).performClick();
		assertEquals("蓝牙未连接，请按门锁*9激活蓝牙", toast());
		run(() -> "已连接".equals(text(main, R.id.tvBlue)));
		BleLockTestSupport.runFor(2000);
		main.findViewById(R.id.openAloneLock).performClick();
		// a second tap at once is refused and leaves no "opening" dialog up
		main.findViewById(R.id.openAloneLock).performClick();
		assertEquals("点击过快，请稍后再点击", toast());
		assertFalse(home.appPrefs.isShowing());
		// The first tap still opens the lock even though the second was refused.
		run(() -> "开门成功".equals(toast()));
		assertEquals(1, lock.opened);
		// the app then drops the link, and the link shows as down
		run(() -> !Constants.bleConnected);
	}

	@Test
	public void detailShowsTheLockAndRenamesAndReaddressesIt() throws Exception {
		withLock("13970000002", true);
		ListView list = devices();
		run(() -> Constants.bleConnected);
		// devices() leaves the refreshed list with one row; clicking it opens the detail page.
		list.performItemClick(row(list, 0), 0, 0);
		AloneLockDetailActivity detail = follow(AloneLockDetailActivity.class);
		run(() -> text(detail, R.id.lineText1).equals("已连接"));
		// The battery line shows the lock's level as 80%.
		assertEquals("80%", text(detail, R.id.tvBattery3));
		// The address joins the province, city and district given to the bind call in login.
		assertEquals("广东省深圳市科技园1号", text(detail, R.id.tvAddress));
		renameAndReaddress(detail);

		detail.findViewById(R.id.ivBack).performClick();
		BleLockTestSupport.runFor(1000);
		// Going back sends CMD_FINISH to the lock and returns RESULT_OK to the caller.
		assertNotNull(lock.lastWritten(Constants.CMD_FINISH));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void detailFromTheHomeTabAfterAFreshLogin() throws Exception {
		withLock("13970000011", true);
		AloneLockDetailActivity detail = detail();
		// A fresh account's lock is named Lock followed by its eid.
		assertEquals("Lock " + PreferenceUtils.getString2(main, Constants.KEY_EID, null), text(detail, R.id.tvLockName));
		renameAndReaddress(detail);
	}

	/** The detail page's rename and address change, on the server. */
	void renameAndReaddress(AloneLockDetailActivity detail) {
		detail.findViewById(R.id.llRename).performClick();
		View rename = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(rename, R.id.etRename, "前门");
		// The left button confirms; the wait covers the name changing asynchronously.
		rename.findViewById(R.id.btnLeft).performClick();
		run(() -> text(detail, R.id.tvLockName).equals("前门"));

		detail.findViewById(R.id.tvAddress).performClick();
		View address = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Only city and district are typed, so the province from the bind stays and the address
		// becomes the three joined.
		type(address, R.id.etCity, "广州市");
		type(address, R.id.etDistrict, "天河路2号");
		address.findViewById(R.id.btnLeft).performClick();
		run(() -> text(detail, R.id.tvAddress).equals("广东省广州市天河路2号"));
		String row = new RequestBuilder(main).getDevList(ucode);
		// The raw JSON from getDevList must hold both new values; it is also the failure message.
		assertTrue(row, row.contains("\"ename\":\"前门\"") && row.contains("\"district\":\"天河路2号\""));
	}

	@Test
	public void authorisedUserAcceptsOnTheLockOpensItAndIsDeleted() throws Exception {
		withLock("13970000012", true);
		// the admin authorises a second account from the lock's detail page
		detail().findViewById(R.id.llRight).performClick();
		follow(EmpowerMangerActivity.class).findViewById(R.id.btnAddUser).performClick();
		AddEmpowerActivity add = follow(AddEmpowerActivity.class);
		// The phone field is found through the decor view, like the other form fields here.
		type(add.getWindow().getDecorView(), R.id.etPhone, "13970000013");
		add.findViewById(R.id.btnAdd).performClick();
		run(() -> add.getString(R.string.empower_add_ok).equals(toast()));
		// the invited user accepts on the device list, by the lock, then opens it from tab 0
		switchTo("13970000013");
		homeShown();
		// The lock stores users as upper-case hex of the user id, the form lock.users holds.
		String uid = BleLockStub.uidHex(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null)).toUpperCase();
		String token = PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null);
		// The invitation's accept button on the device row leads through the bind scan to the
		// result screen, whose OK adds the user to the lock.
		row(devices(), 0).findViewById(R.id.btnRecAdmin).performClick();
		follow(AloneLockBindScanActivity.class);
		follow(AloneLockResultActivity.class).findViewById(R.id.btnOK_lock).performClick();
		assertTrue(lock.users.contains(uid));
		assertTrue(new RequestBuilder(main).getDevList(token).contains(lock.qrCode));
		// written is cleared so the wait below sees only frames sent after the tabs come back.
		lock.written.clear();
		// The result screen starts MainActivity again, which replaces main.
		main = follow(MainActivity.class);
		homeShown();
		// tab 0 has connected again and read the lock's settings
		run(() -> lock.lastWritten(Constants.SETTING_CODE) != null);
		BleLockTestSupport.runFor(2000);
		main.findViewById(R.id.openAloneLock).performClick();
		run(() -> "开门成功".equals(toast()));
		assertEquals(1, lock.opened);

		// the admin deletes the user: from the service and from the lock
		switchTo("13970000012");
		homeShown();
		ListView list = devices();
		list.performItemClick(row(list, 0), 0, 0);
		follow(AloneLockDetailActivity.class).findViewById(R.id.llRight).performClick();
		ExpandableListView users = follow(EmpowerMangerActivity.class).findViewById(R.id.exLvEmpower);
		run(() -> users.getExpandableListAdapter() != null && users.getExpandableListAdapter().getGroupCount() == 1);
		// Flat position 1 in the expandable list is the row just after group 0, which opens the
		// user's detail page.
		users.performItemClick(null, 1, 0);
		EmpowerDetailActivity user = follow(EmpowerDetailActivity.class);
		// the lock is in reach and linked again, so the delete also reaches it
		run(() -> Constants.bleConnected);
		user.findViewById(R.id.btnDelete).performClick();
		// This dialog confirms with its left button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		run(user::isFinishing);
		// The user detail page returns result code 2 after a delete.
		assertEquals(2, shadowOf(user).getResultCode());
		assertFalse(lock.users.contains(uid));
		assertFalse(new RequestBuilder(main).getDevList(token).contains(lock.qrCode));
		// the deleted user has no lock left to open on tab 0
		switchTo("13970000013");
		run(() -> main.findViewById(R.id.llnoDevice).getVisibility() == View.VISIBLE);
	}

	/** Logs out (as the user does from the settings) and logs in as {@code phone}. */
	void switchTo(String phone) throws Exception {
		// logout starts the login form, which is finished at once; closeScreens then destroys
		// every stacked screen and the stack is emptied, so follow starts afresh.
		main.logout();
		AppTestSupport.follow(main, LoginActivity.class).finish();
		closeScreens();
		screens.clear();
		main = AppTestSupport.login(phone, PWD);
	}

	/** The device tab, refreshed: the list of the user's devices. */
	ListView devices() {
		main.findViewById(R.id.rbDev).performClick();
		// The device tab's views exist only after the tab switch, so the refresh button is looked
		// up once it appears.
		run(() -> main.findViewById(R.id.tvRefreshDev) != null);
		main.findViewById(R.id.tvRefreshDev).performClick();
		// The wait expects exactly one device in the refreshed list.
		run(() -> rows(main, R.id.lvDevice) == 1);
		return (ListView) main.findViewById(R.id.lvDevice);
	}

	@Test
	public void unbindOnTheLockThenOnTheServer() throws Exception {
		withLock("13970000003", true);
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.ivMore).performClick();
		// The more menu is a PopupWindow, reached through the application shadow's latest popup.
		shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llUnBindPop).performClick();
		View asked = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(detail.getString(R.string.unbind_lock_dialogcontent), ((TextView) asked.findViewById(R.id.tvContent)).getText().toString());
		// The first dialog confirms with its right button; btUnbind then asks again, confirmed
		// with the left.
		asked.findViewById(R.id.btnRight).performClick();
		detail.findViewById(R.id.btUnbind).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btnLeft).performClick();
		run(detail::isFinishing);
		run(() -> !new RequestBuilder(main).getDevList(ucode).contains(lock.qrCode));
		// The server no longer lists the lock, and the lock has no users left.
		assertTrue(lock.users.isEmpty());
	}

	@Test
	public void firmwareIsDownloadedAndSentToTheLock() throws Exception {
		withLock("13970000004", true);
		// With firmwareSize set, the detail page shows the update row rlUpd.
		lock.firmwareSize = 160;
		AloneLockDetailActivity detail = detail();
		run(() -> detail.findViewById(R.id.rlUpd).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.rlUpd).performClick();
		UpdBinActivity upd = follow(UpdBinActivity.class);
		run(() -> upd.findViewById(R.id.viewSuccess).getVisibility() == View.VISIBLE);
		// The image goes out as 11 frames counted across the two frame headers.
		assertEquals(11, countWritten(Constants.HEADER_UPGRADE_PACKAGE) + countWritten(Constants.HEADER_PREFIX));
		upd.findViewById(R.id.btnOKBack).performClick();
		assertNotNull(lock.lastWritten(Constants.CANCEL_COMMAND));
		// Leaving the success view sends CANCEL_COMMAND and returns result code 1.
		assertEquals(1, shadowOf(upd).getResultCode());
	}

	int countWritten(String head) {
		int n = 0;
		// written is read while holding its monitor, and each header is upper-cased before
		// comparing with the stored frames.
		synchronized (lock.written) {
			for (String frame : lock.written) {
				n += frame.startsWith(head.toUpperCase()) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void renewalOrderIsLeftUnpaid() throws Exception {
		withLock("13970000005", true);
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.llPay).performClick();
		PayActivity pay = follow(PayActivity.class);
		assertEquals("0.01元", text(pay, R.id.shouldpaymoney));
		pay.findViewById(R.id.btnConfirm).performClick();
		WXPayEntryActivity result = follow(WXPayEntryActivity.class);
		// Confirming the order leads to WeChat's pay result screen, which shows the failed state.
		assertEquals("支付失败", text(result, R.id.tvState));
	}

	@Test
	public void passwordIsAddedOnTheLockListedRenamedAndDeleted() throws Exception {
		withLock("13970000006", true);
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.llCmd).performClick();
		AloneCmdKeyActivity keys = follow(AloneCmdKeyActivity.class);
		AloneCmdKeyDetailActivity add = newPassword(keys, "保姆", "246810", "246811");
		add.findViewById(R.id.btnKeyEffective).performClick();
		// The two entries differ, so the first try is refused with a toast.
		assertEquals("两次密码不一致，请检查后重新输入", toast());
		type(add.getWindow().getDecorView(), R.id.etPwdKey2, "246810");
		((CheckBox) add.findViewById(R.id.cbTemp)).setChecked(true);
		add.findViewById(R.id.tvEndTime).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker date = (DatePicker) picker.findViewById(R.id.datepicker);
		// A temporary password needs an end time; the picker is moved a year ahead and confirmed.
		date.updateDate(date.getYear() + 1, date.getMonth(), date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends when tvEndTime starts with the picked year.
		run(() -> text(add, R.id.tvEndTime).startsWith(String.valueOf(date.getYear())));
		add.findViewById(R.id.btnKeyEffective).performClick();
		// The lock holds the password and the add screen has finished.
		run(() -> lock.passwords.containsValue("246810") && add.isFinishing());
		settle();
		run(() -> passes("0").getAsJsonArray("elist").size() == 1);
		JsonObject row = passes("0").getAsJsonArray("elist").get(0).getAsJsonObject();
		assertEquals("保姆", row.get("pname").getAsString());
		// The server stores the timed password with timeType 1; the untimed one below gets 0.
		assertEquals("1", row.get("timeType").getAsString());
		// one whose end time was picked and then unticked goes to the lock and the service without an end
		AloneCmdKeyDetailActivity plain = newPassword(keys, "钟点工", "135790", "135791");
		((CheckBox) plain.findViewById(R.id.cbTemp)).setChecked(true);
		plain.findViewById(R.id.tvEndTime).performClick();
		// pick fills in the end time, which the checkbox then clears again.
		AppTestSupport.pick(2027, 12, 20, 10, 20);
		plain.findViewById(R.id.btnKeyEffective).performClick();
		assertEquals("两次密码不一致，请检查后重新输入", toast());
		type(plain.getWindow().getDecorView(), R.id.etPwdKey2, "135790");
		((CheckBox) plain.findViewById(R.id.cbTemp)).setChecked(false);
		plain.findViewById(R.id.btnKeyEffective).performClick();
		run(() -> lock.passwords.containsValue("135790") && plain.isFinishing());
		String frame = lock.lastWritten(Constants.addKeyCmdHead);
		// The add-key frame's payload after its header is AES-decrypted with the lock's key; with
		// no end time it ends in eight zeros.
		assertTrue(AesUtils.decrypt(lock.pubKey, frame.substring(Constants.addKeyCmdHead.length())).endsWith("00000000"));
		settle();
		run(() -> passes("0").getAsJsonArray("elist").size() == 2);
		assertEquals("0", passes("0").getAsJsonArray("elist").get(1).getAsJsonObject().get("timeType").getAsString());

		ListView list = (ListView) keys.findViewById(R.id.lvKeys);
		run(() -> rows(keys, R.id.lvKeys) == 2);
		// Tapping llkey on row 0 opens the rename dialog, which the server then reflects.
		row(list, 0).findViewById(R.id.llkey).performClick();
		View rename = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(rename, R.id.etRename, "阿姨");
		rename.findViewById(R.id.btnLeft).performClick();
		run(() -> "阿姨".equals(passes("0").getAsJsonArray("elist").get(0).getAsJsonObject().get("pname").getAsString()));

		// tvEdit switches the list to edit mode so each row's delete control shows.
		keys.findViewById(R.id.tvEdit).performClick();
		row(list, 0).findViewById(R.id.rlDelete).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btnLeft).performClick();
		// Deleting row 0 removes the first password from both the lock and the server.
		run(() -> !lock.passwords.containsValue("246810") && passes("0").getAsJsonArray("elist").size() == 1);
	}

	/** The list's add screen, with a name and the password typed twice. */
	AloneCmdKeyDetailActivity newPassword(AloneCmdKeyActivity keys, String name, String pwd, String again) {
		keys.findViewById(R.id.btnAddKey).performClick();
		AloneCmdKeyDetailActivity add = follow(AloneCmdKeyDetailActivity.class);
		View form = add.getWindow().getDecorView();
		// tvKeyName is cast to EditText, so it must be an editable field despite its tv prefix.
		type(form, R.id.tvKeyName, name);
		type(form, R.id.etPwdKey, pwd);
		type(form, R.id.etPwdKey2, again);
		return add;
	}

	@Test
	public void fingerprintIsEnrolledListedAndDeleted() throws Exception {
		withLock("13970000007", true);
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.llFinger).performClick();
		AloneFingerprintActivity fingers = follow(AloneFingerprintActivity.class);
		fingers.findViewById(R.id.btnAddFingerprint).performClick();
		AddFingerNameActivity name = follow(AddFingerNameActivity.class);
		type(name.getWindow().getDecorView(), R.id.etFingerName, "右手拇指");
		((CheckBox) name.findViewById(R.id.cbTemp)).setChecked(true);
		name.findViewById(R.id.tvEndTime).performClick();
		// pick sets the end time that the list later shows as 2027-12-20 10:20:00.
		AppTestSupport.pick(2027, 12, 20, 10, 20);
		name.findViewById(R.id.btnConfirm).performClick();
		AddFingerCodeActivity code = follow(AddFingerCodeActivity.class);
		// Either ivRight showing or the code screen finishing ends the wait; follow then expects
		// the result screen.
		run(() -> code.findViewById(R.id.ivRight).getVisibility() == View.VISIBLE || code.isFinishing());
		AddFingerResultActivity result = follow(AddFingerResultActivity.class);
		assertEquals(View.VISIBLE, result.findViewById(R.id.llAddFingerOk).getVisibility());
		assertEquals(1, lock.fingerprints.size());
		run(() -> passes("5").getAsJsonArray("elist").size() == 1);
		result.findViewById(R.id.btnOK).performClick();
		settle();
		run(() -> AppTestSupport.screenText(fingers.findViewById(R.id.lvFingerprints)).contains("到期时间:2027-12-20 10:20:00"));
		deleteFirst(fingers, R.id.lvFingerprints);
		run(() -> lock.fingerprints.isEmpty() && passes("5").getAsJsonArray("elist").size() == 0);
	}

	/** Edit mode, then the first row's delete, confirmed. */
	void deleteFirst(Activity screen, int listId) {
		// The list must hold exactly one row before edit mode is ticked.
		run(() -> rows(screen, listId) == 1);
		((CheckBox) screen.findViewById(R.id.cbEdit)).setChecked(true);
		row((ListView) screen.findViewById(listId), 0).findViewById(R.id.rlDelete).performClick();
		// This dialog confirms with its right button.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btnRight).performClick();
	}

	@Test
	public void cardIsEnrolledListedAndDeleted() throws Exception {
		withLock("13970000008", true);
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.llCard).performClick();
		AloneCardActivity cards = follow(AloneCardActivity.class);
		cards.findViewById(R.id.btnAddFingerprint).performClick();
		AloneAddCardActivity name = follow(AloneAddCardActivity.class);
		type(name.getWindow().getDecorView(), R.id.etFingerName, "门卡一");
		((CheckBox) name.findViewById(R.id.cbTemp)).setChecked(true);
		name.findViewById(R.id.btnConfirm).performClick();
		assertEquals("请设置时间", toast());
		// Ticking temporary with no time picked is refused with a toast, and no CMD_HEAD frame
		// reaches the lock.
		assertNull(lock.lastWritten(Constants.CMD_HEAD));
		((CheckBox) name.findViewById(R.id.cbTemp)).setChecked(false);
		name.findViewById(R.id.btnConfirm).performClick();
		// The code screen is only passed through; the result screen follows on its own.
		follow(AddCardCodeActivity.class);
		AddCardResultActivity result = follow(AddCardResultActivity.class);
		assertEquals(View.VISIBLE, result.findViewById(R.id.llAddFingerOk).getVisibility());
		assertEquals(1, lock.cards.size());
		run(() -> passes("4").getAsJsonArray("elist").size() == 1);
		result.findViewById(R.id.btnOK).performClick();
		settle();
		deleteFirst(cards, R.id.lvFingerprints);
		run(() -> lock.cards.isEmpty() && passes("4").getAsJsonArray("elist").size() == 0);
	}

	@Test
	public void historyIsSyncedFromTheLockUploadedAndShownOnTheHomeTab() throws Exception {
		withLock("13970000009", true);
		// the user opened the lock with the app twice, three hours apart: the lock keeps the records
		Date earlier = new Date(System.currentTimeMillis() - 3 * 3600000L), later = new Date();
		for (Date when : new Date[] {earlier, later}) {
			// Two app opens are recorded on the lock under the user's hex id, three hours apart.
			lock.record("01", "00", BleLockStub.uidHex(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null)), when);
		}
		run(() -> Constants.bleConnected);
		BleLockTestSupport.runFor(2000);
		main.findViewById(R.id.rlhis).performClick();
		AloneLockHisActivity his = follow(AloneLockHisActivity.class);
		his.findViewById(R.id.tvOffshelf).performClick();
		// The sync toast must report exactly two records.
		run(() -> "同步成功，本次同步2条数据".equals(toast()));
		assertNotNull(lock.lastWritten(Constants.aloneHisCode));
		run(() -> rows(his, R.id.exLvHis) == 2);
		ListView list = (ListView) his.findViewById(R.id.exLvHis);
		SimpleDateFormat minute = new SimpleDateFormat("HH:mm");
		// Rows come newest first, each showing its time as HH:mm in brackets.
		assertTrue(AppTestSupport.screenText(row(list, 0)).contains("[" + minute.format(later) + "]"));
		assertTrue(AppTestSupport.screenText(row(list, 1)).contains("[" + minute.format(earlier) + "]"));
		his.findViewById(R.id.ivBack).performClick();
		settle();
		main.findViewById(R.id.tvHis).performClick();
		// Tab 0's history then lists the uploaded records as two rows.
		run(() -> rows(main, R.id.lvNBDevice) == 2);
	}

	@Test
	public void lockOutOfReachLeadsToTheDisconnectedPageAndARescan() throws Exception {
		withLock("13970000010", false);
		// tab 0's first link attempt (3 s after it shows) starts its 30 s window before the detail page's
		BleLockTestSupport.runFor(3000);
		main.findViewById(R.id.llSet).performClick();
		follow(AloneLockDetailActivity.class);
		// the page gives the lock 30 s (real time) to answer
		long end = System.currentTimeMillis() + 45000;
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
				&& System.currentTimeMillis() < end) {
			BleLockTestSupport.runFor(200);
		}
		AloneDisconnectActivity gone = follow(AloneDisconnectActivity.class);
		// Putting the lock back in reach before the rescan lets the scan find and link it.
		BleLockTestSupport.install(lock);
		gone.findViewById(R.id.llRescan).performClick();
		AloneReqDetailScanActivity scan = follow(AloneReqDetailScanActivity.class);
		run(scan::isFinishing);
		// The scan screen finishes once the lock is linked again.
		assertTrue(Constants.bleConnected);
	}
}
