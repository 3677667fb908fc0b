/*
 * Robolectric tests that drive the app's screens for a networked Bluetooth lock and its box,
 * checking both what each screen shows and what the stub server then holds. Each test first calls
 * start, which fills the api, ucode, uid and lock fields by registering a user through
 * RequestBuilder, binding a box and a lock on the server and logging in; the helpers below rely on
 * those fields being set. From MainActivity the helpers reach the device list, the detail screens,
 * dialogs and popups, and they advance the looper with runUntil and runFor so replies and screen
 * changes can land. The Bluetooth lock stub is only in reach after
 * BleLockTestSupport.install(lock) is called, so tests that open the lock install it at the point
 * where the app should find it.
 */
package com.altalix.smartlock.btlock;

import static com.altalix.smartlock.BleLockTestSupport.follow;
import static com.altalix.smartlock.BleLockTestSupport.runFor;
import static com.altalix.smartlock.BleLockTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.BleLockTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AddBTUserActivity;
import com.altalix.smartlock.activity.AddEmpowerActivity;
import com.altalix.smartlock.activity.AloneReqDetailScanActivity;
import com.altalix.smartlock.activity.BTKeyActivity;
import com.altalix.smartlock.activity.BTUserDetailActivity;
import com.altalix.smartlock.activity.BoxDetailActivity;
import com.altalix.smartlock.activity.CMDDetailActivity;
import com.altalix.smartlock.activity.CMDKeyActivity;
import com.altalix.smartlock.activity.CMDShareActivity;
import com.altalix.smartlock.activity.CheckAdminActivity;
import com.altalix.smartlock.activity.CheckIDActivity;
import com.altalix.smartlock.activity.ContactsActivity;
import com.altalix.smartlock.activity.EmpowerDetailActivity;
import com.altalix.smartlock.activity.EmpowerMangerActivity;
import com.altalix.smartlock.activity.LockDetailActivity;
import com.altalix.smartlock.activity.LockHisActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.ModifyAdminActivity;
import com.altalix.smartlock.activity.OpenActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.fragment.BaseFragment;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The networked Bluetooth lock and its box, reached from the device list after logging in. */
@RunWith(RobolectricTestRunner.class)
public class NetLockTest {

	/**
	 * Login password of the registered user; each test registers a different phone with it.
	 */
	private static final String PWD = "pw1234";
	/**
	 * Admin password given to bindLock in start; the check screen accepts it and the change tests
	 * replace it.
	 */
	private static final String ADMIN = "135790";

	/**
	 * Talks to the stub server directly, so tests can set up data and check server state beside
	 * the UI.
	 */
	private RequestBuilder api;
	/**
	 * The code from the registration reply, passed to most server calls below.
	 */
	private String ucode;
	/**
	 * The logged-in user's id, read from preferences after login.
	 */
	private String uid;
	/**
	 * Bluetooth stub for the bound lock; its users, opened count and written commands are what the
	 * open tests check.
	 */
	private BleLockStub lock;

	/**
	 * Registers the phone, binds a box and a networked lock under it (admin password ADMIN) on the
	 * server and logs in with Bluetooth on; the lock (not yet in reach) lets its admin in.
	 */
	private MainActivity start(String phone) throws Exception {
		// Clears the shared Bluetooth support state and turns Bluetooth on before the new lock
		// stub is created.
		BleLockTestSupport.reset();
		BleLockTestSupport.bluetoothOn();
		// The lock's QR code contains the phone, so each test's distinct phone gives it a distinct
		// lock.
		lock = new BleLockStub("011111" + phone + "00000123456");
		api = new RequestBuilder(RuntimeEnvironment.getApplication());
		AppTestSupport.server();
		// Asks for an SMS code so that register can pass the one the stub server recorded, read
		// back with lastSmsCode.
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		ucode = data(api.register(phone, PWD, "110101199003071234", AppTestSupport.server().lastSmsCode(phone),
				"tester", Constants.CLIENT_TYPE)).get("ucode").getAsString();
		// The box is bound with its own code built from the same phone; the box detail test checks
		// that this code is shown.
		api.bindBox("1", ucode, "011101" + phone + "00000123456", Constants.CLIENT_TYPE);
		// bindLock's reply carries a task number in result_data, which queryBindState is then
		// asked about.
		int task = data(api.bindLock("2", ucode, null, lock.qrCode, ADMIN, 0, Constants.CLIENT_TYPE, null))
				.get("result_data").getAsInt();
		api.queryBindState("38", ucode, lock.qrCode, task, Constants.CLIENT_TYPE);
		MainActivity main = AppTestSupport.login(phone, PWD);
		uid = PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null);
		// Only users added here are let in by the lock stub; the refusal test clears them again.
		lock.addUser(uid);
		return main;
	}

	/**
	 * Parses a JSON reply and returns its data object; Gson gives null when there is no data
	 * member, so callers would then fail on get.
	 */
	private static JsonObject data(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
	}

	/** The device tab once the lock tab has loaded (its lock and last opens), its list refreshed from the server. */
	private static ListView devices(MainActivity main) {
		// If login landed on the lock tab, waits for its list, lets its requests finish and its
		// progress dialog close, then switches to the device tab so lvDevice exists.
		if (main.getSupportFragmentManager().findFragmentById(R.id.linearlayout) instanceof NBLockFragment) {
			runUntil(() -> ((ListView) main.findViewById(R.id.lvNBDevice)).getAdapter() != null);
			runFor(3000); // the lock tab asks for its last opens twice; both replies land before it goes
			NBLockFragment home = (NBLockFragment) main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
			runUntil(() -> !home.appPrefs.isShowing());
			main.findViewById(R.id.rbDev).performClick();
			runFor(200);
		}
		ListView list = main.findViewById(R.id.lvDevice);
		// Refreshing asks the server again; the wait needs the progress dialog gone and exactly
		// two rows, the box and the lock.
		main.findViewById(R.id.tvRefreshDev).performClick();
		// the rows the login stored show at once; the refreshed ones replace them when the reply lands
		BaseFragment tab = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
		runUntil(() -> !tab.appPrefs.isShowing() && list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	private static int row(ListView list, int etype) {
		// With exactly two rows, returns 0 when the first row has the asked etype and 1 otherwise;
		// for example, if the box is first, asking for etype 2 gives 1.
		return ((GetDevListModel) list.getAdapter().getItem(0)).etype == etype ? 0 : 1;
	}

	/** The lock's detail screen, opened from its row, with the lock's details loaded. */
	private static LockDetailActivity detail(MainActivity main) {
		ListView list = devices(main);
		// A null view is enough for performItemClick; the position is the lock's row.
		list.performItemClick(null, row(list, 2), 0);
		LockDetailActivity detail = follow(main, LockDetailActivity.class);
		// The battery text stays empty until the lock's details have arrived, so waiting on it
		// means the screen is loaded.
		runUntil(() -> ((TextView) detail.findViewById(R.id.tvBattery)).getText().length() > 0);
		return detail;
	}

	/** Presses the box row's open button. */
	private static void pressOpen(MainActivity main) {
		ListView list = devices(main);
		int box = row(list, 1);
		// getView builds the row from the adapter, so the click reaches that row's own open-button
		// listener.
		list.getAdapter().getView(box, null, list).findViewById(R.id.btnOpen).performClick();
	}

	/** Clicks a view of the dialog on top. */
	private static void inDialog(int id) {
		// Acts on whichever dialog was shown last, so callers must open the dialog right before.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Types into the InputDialog on top and presses its save button. */
	private static void input(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etRename)).setText(text);
		// btnLeft is the save button of this input dialog.
		dialog.findViewById(R.id.btnLeft).performClick();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void back(Activity to, Activity from) {
		// Waits until the finished screen is finishing, then runs the receiving screen's result
		// handling with its result code and data, which Robolectric does not do by itself.
		runUntil(from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The next toast shown. */
	private static String toast() {
		runUntil(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Resetting makes the next call wait for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	private static int icon(Activity activity, int id) {
		// Gives the resource id the image's drawable was made from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	@Test
	public void lockDetailRefreshesRenamesSwitchesConvenientOpenAndUnbinds() throws Exception {
		MainActivity main = start("13960000001");
		LockDetailActivity detail = detail(main);
		// The detail screen stores the lock's eid in preferences; later server checks use it.
		String eid = PreferenceUtils.getString2(detail, Constants.KEY_EID, null);
		assertEquals("Lock " + eid, text(detail, R.id.tvLockName));
		assertTrue(text(detail, R.id.tvControlName).startsWith("Box "));
		assertEquals("100%", text(detail, R.id.tvBattery));

		// Renaming goes through the input dialog; the name is then checked on screen and in the
		// server's lock detail.
		detail.findViewById(R.id.llRename).performClick();
		input("FrontDoor");
		runUntil(() -> "FrontDoor".equals(text(detail, R.id.tvLockName)));
		assertTrue(data(api.getLockDetail("6", ucode, eid, Constants.CLIENT_TYPE)).toString().contains("FrontDoor"));

		// The convenient-open icon changes at once on click, before the dialog is confirmed;
		// confirming with btnRight stores CONVENIENT_OPEN for the device in the local database.
		assertEquals(R.drawable.convenient_close, icon(detail, R.id.ivConvenient));
		detail.findViewById(R.id.ivConvenient).performClick();
		assertEquals(R.drawable.convenient_open, icon(detail, R.id.ivConvenient));
		assertEquals(detail.getString(R.string.convenient_content), text(ShadowDialog.getLatestDialog(), R.id.tvContent));
		inDialog(R.id.btnRight);
		assertEquals(Constants.CONVENIENT_OPEN, new DbHelper(detail).getDevice(eid).manualopenlock);

		// Unbinding goes through the more-menu popup and a confirm dialog; the screen then
		// finishes with RESULT_OK and the server list no longer has the eid.
		detail.findViewById(R.id.ivMore).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.llUnBindPop).performClick();
		inDialog(R.id.btnRight);
		runUntil(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertFalse(api.getDevList(ucode).contains("\"eid\":\"" + eid + "\""));
	}

	/**
	 * Same as text(Activity, int), but for a view inside a dialog.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The admin password check that changing the password starts with. */
	private static CheckAdminActivity checkAdmin(LockDetailActivity detail) {
		// Changing the password is reached from the more-menu popup; the short run lets the check
		// screen settle before typing.
		detail.findViewById(R.id.ivMore).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.llModifyPwd).performClick();
		CheckAdminActivity check = follow(detail, CheckAdminActivity.class);
		runFor(500);
		return check;
	}

	private static void checkPassword(CheckAdminActivity check, String pwd) {
		((EditText) check.findViewById(R.id.etAdminPwd)).setText(pwd);
		check.findViewById(R.id.btnCheckPwd).performClick();
	}

	@Test
	public void wrongAdminPasswordsAreRefusedUntilTheCheckFreezes() throws Exception {
		LockDetailActivity detail = detail(start("13960000002"));
		CheckAdminActivity check = checkAdmin(detail);
		// Three wrong passwords in a row: the first two give adminpwd_error and the third gives
		// adminpwd_freeze with a dialog whose left button closes the check screen.
		checkPassword(check, "000000");
		assertEquals(check.getString(R.string.adminpwd_error), toast());
		assertEquals("密码错误，还可尝试2次", text(check, R.id.tvErrorNum));
		checkPassword(check, "111111");
		assertEquals(check.getString(R.string.adminpwd_error), toast());
		checkPassword(check, "222222");
		assertEquals(check.getString(R.string.adminpwd_freeze), toast());
		assertEquals("管理员密码已被冻结，请1801秒后再试", text(ShadowDialog.getLatestDialog(), R.id.tvContent));
		inDialog(R.id.btnLeft);
		assertTrue(check.isFinishing());

		// Reopening the check shows the freeze dialog again, and then even the right ADMIN
		// password is refused with adminpwd_freeze.
		CheckAdminActivity again = checkAdmin(detail);
		runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
				&& text(ShadowDialog.getLatestDialog(), R.id.tvContent).contains("秒后再试"));
		checkPassword(again, ADMIN);
		assertEquals(again.getString(R.string.adminpwd_freeze), toast());
	}

	@Test
	public void adminPasswordIsChangedAfterTheCheck() throws Exception {
		LockDetailActivity detail = detail(start("13960000003"));
		CheckAdminActivity check = checkAdmin(detail);
		checkPassword(check, ADMIN);
		ModifyAdminActivity modify = follow(check, ModifyAdminActivity.class);
		((EditText) modify.findViewById(R.id.etNewPwd1)).setText("246802");
		((EditText) modify.findViewById(R.id.etNewPwd2)).setText("246820");
		modify.findViewById(R.id.btnNewConfirm).performClick();
		assertEquals("两次密码不一致，请检查后重新输入", toast());
		((EditText) modify.findViewById(R.id.etNewPwd2)).setText("246802");
		modify.findViewById(R.id.btnNewConfirm).performClick();
		assertEquals(modify.getString(R.string.modify_success), toast());
		String eid = PreferenceUtils.getString2(detail, Constants.KEY_EID, null);
		// Asking the server about the new password gives result_code 14, the same value the reset
		// test expects after its change.
		assertEquals(14, data(api.checkAdminPwd("28", ucode, eid, "246802", Constants.apiVersion)).get("result_code").getAsInt());
	}

	@Test
	public void forgottenAdminPasswordIsResetWithAnSmsCode() throws Exception {
		LockDetailActivity detail = detail(start("13960000004"));
		CheckAdminActivity check = checkAdmin(detail);
		check.findViewById(R.id.tvForget).performClick();
		CheckIDActivity id = follow(check, CheckIDActivity.class);
		((EditText) id.findViewById(R.id.etPhone)).setText("13960000099");
		id.findViewById(R.id.btnTime).performClick();
		assertEquals(id.getString(R.string.phone_different), toast());
		((EditText) id.findViewById(R.id.etPhone)).setText("13960000004");
		com.altalix.smartlock.stub.LockServiceStub server = AppTestSupport.server();
		// Keeps the registration code so the wait below can tell when the server has issued a new
		// one.
		String registration = server.lastSmsCode("13960000004");
		id.findViewById(R.id.btnTime).performClick();
		runUntil(() -> !registration.equals(server.lastSmsCode("13960000004")));
		((EditText) id.findViewById(R.id.etCaptcha)).setText(server.lastSmsCode("13960000004"));
		// The new SMS code is typed in; checking it leads straight to the same change screen the
		// admin check uses.
		id.findViewById(R.id.btnCheckID).performClick();
		ModifyAdminActivity modify = follow(id, ModifyAdminActivity.class);
		((EditText) modify.findViewById(R.id.etNewPwd1)).setText("975310");
		((EditText) modify.findViewById(R.id.etNewPwd2)).setText("975310");
		modify.findViewById(R.id.btnNewConfirm).performClick();
		assertEquals(modify.getString(R.string.modify_success), toast());
		String eid = PreferenceUtils.getString2(detail, Constants.KEY_EID, null);
		assertEquals(14, data(api.checkAdminPwd("28", ucode, eid, "975310", Constants.apiVersion)).get("result_code").getAsInt());
	}

	@Test
	public void boxDetailShowsItsLockRefreshesRenamesAndUnbinds() throws Exception {
		MainActivity main = start("13960000005");
		ListView list = devices(main);
		list.performItemClick(null, row(list, 1), 0);
		// Opening the box row leads to the box detail screen, which shows its code and the lock
		// under it.
		BoxDetailActivity box = follow(main, BoxDetailActivity.class);
		runUntil(() -> text(box, R.id.tvCName).length() > 0);
		assertEquals("011101" + "13960000005" + "00000123456", text(box, R.id.tvCNum));
		View locks = box.findViewById(R.id.hLvLock);
		// The first item in the box's lock strip names the lock.
		assertTrue(AppTestSupport.screenText(((android.widget.AdapterView<?>) locks).getAdapter().getView(0, null, null))
				.startsWith("[Lock "));

		// Refreshing the box gives refresh_ok; renaming then shows the new name and puts it in the
		// server's device list.
		box.findViewById(R.id.ivRefresh).performClick();
		assertEquals(box.getString(R.string.refresh_ok), toast());
		box.findViewById(R.id.llRename).performClick();
		input("HallBox");
		runUntil(() -> "HallBox".equals(text(box, R.id.tvCName)));
		String eid = PreferenceUtils.getString2(box, Constants.KEY_EID, null);
		assertTrue(api.getDevList(ucode).contains("HallBox"));

		// Box unbinding uses the same popup and confirm steps as the lock, and the box's eid
		// leaves the server list.
		box.findViewById(R.id.ivMore).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.llUnBindPop).performClick();
		inDialog(R.id.btnRight);
		runUntil(box::isFinishing);
		assertFalse(api.getDevList(ucode).contains("\"eid\":\"" + eid + "\""));
	}

	@Test
	public void listOpenButtonOpensTheLockAfterTheConfirmScreen() throws Exception {
		MainActivity main = start("13960000006");
		// The open button first shows the scan screen; only once the lock is installed, so in
		// reach, does OpenActivity start, and the scan screen finishes.
		pressOpen(main);
		AloneReqDetailScanActivity scan = follow(main, AloneReqDetailScanActivity.class);
		BleLockTestSupport.install(lock);
		OpenActivity open = follow(scan, OpenActivity.class);
		assertTrue(scan.isFinishing());
		// Tapping the icon opens the lock once; the later check shows the ok icon still there
		// after three more seconds.
		open.findViewById(R.id.ivIcon).performClick();
		runUntil(() -> lock.opened == 1);
		runFor(1000);
		assertEquals(R.drawable.open_lock_ok, icon(open, R.id.ivIcon));
		runFor(3000);
		assertEquals(R.drawable.open_lock_ok, icon(open, R.id.ivIcon));
	}

	@Test
	public void lockThatDoesNotKnowTheUserRefusesAndTheFailureShows() throws Exception {
		MainActivity main = start("13960000007");
		// With no users the lock stub refuses; the wait is for an open command being written,
		// after which the fail icon shows and the lock was never opened.
		lock.users.clear();
		pressOpen(main);
		AloneReqDetailScanActivity scan = follow(main, AloneReqDetailScanActivity.class);
		BleLockTestSupport.install(lock);
		OpenActivity open = follow(scan, OpenActivity.class);
		open.findViewById(R.id.ivIcon).performClick();
		runUntil(() -> lock.lastWritten(Constants.OPEN_PREFIX) != null);
		runFor(1000);
		assertEquals(R.drawable.open_lock_fail, icon(open, R.id.ivIcon));
		assertEquals(0, lock.opened);
	}

	@Test
	public void withConvenientOpenTheLockOpensByItselfOnceInReach() throws Exception {
		MainActivity main = start("13960000008");
		LockDetailActivity detail = detail(main);
		// Turning convenient open on and leaving the detail screen; once the lock is installed it
		// opens with no tap and no new screen is started.
		detail.findViewById(R.id.ivConvenient).performClick();
		inDialog(R.id.btnRight);
		detail.findViewById(R.id.ivBack).performClick();
		// Clearing the started screens ensures the null check below sees only what the app starts
		// after the lock is installed.
		shadowOf(main).clearNextStartedActivities();
		BleLockTestSupport.install(lock);
		runUntil(() -> lock.opened == 1);
		runFor(1000);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void btKeyIsGivenToAContactRenamedAndTakenBack() throws Exception {
		LockDetailActivity detail = detail(start("13960000009"));
		detail.findViewById(R.id.llBt).performClick();
		BTKeyActivity keys = follow(detail, BTKeyActivity.class);
		ExpandableListView list = keys.findViewById(R.id.exLvBtKey);
		keys.findViewById(R.id.btnAddUser).performClick();
		AddBTUserActivity add = follow(keys, AddBTUserActivity.class);
		// The phone book entry has spaces, which etPhone keeps, while the server's key list shows
		// the number without them.
		AppTestSupport.phoneBook("Grandma", "139 6000 0099");
		add.findViewById(R.id.btnDir).performClick();
		ContactsActivity contacts = follow(add, ContactsActivity.class);
		((ListView) contacts.findViewById(R.id.lvContacts)).performItemClick(null, 0, 0);
		back(add, contacts);
		assertEquals("139 6000 0099", text(add, R.id.etPhone));
		add.findViewById(R.id.btnAdd).performClick();
		assertEquals(add.getString(R.string.add_btuser_ok), toast());
		back(keys, add);
		// One group in the key list means the added user has arrived from the server.
		runUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
		assertTrue(AppTestSupport.screenText(list.getExpandableListAdapter().getChildView(0, 0, true, null, list))
				.contains("13960000099"));

		// Flat position 1 is the row after the first group header, which is the added user.
		list.performItemClick(null, 1, 0);
		BTUserDetailActivity user = follow(keys, BTUserDetailActivity.class);
		user.findViewById(R.id.llRename).performClick();
		input("Grandma");
		runUntil(() -> "Grandma".equals(text(user, R.id.tvNick)));
		user.findViewById(R.id.btnDelete).performClick();
		// In this delete dialog the left button carries out the delete; the list then empties.
		inDialog(R.id.btnLeft);
		back(keys, user);
		runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0);
	}

	/** Picks a time on the TimePickerDialog on top, {@code years} from now. */
	private static void pick(int years) {
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker date = picker.findViewById(R.id.datepicker);
		// Month and day stay as shown, so pick(0) keeps today and pick(1) moves exactly a year
		// ahead; the short run lets the picked time reach the screen.
		date.updateDate(date.getYear() + years, date.getMonth(), date.getDayOfMonth());
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(100);
	}

	@Test
	public void commandKeyIsCreatedForATimeSpanSharedAndModified() throws Exception {
		LockDetailActivity detail = detail(start("13960000010"));
		detail.findViewById(R.id.llCmd).performClick();
		CMDKeyActivity keys = follow(detail, CMDKeyActivity.class);
		ListView list = keys.findViewById(R.id.lvKeys);
		// The empty-list view showing means the empty key list has loaded.
		runUntil(() -> keys.findViewById(R.id.llnohis).getVisibility() == View.VISIBLE);
		// Edit mode is turned on and off again, so the list is in normal mode before a key is
		// added.
		keys.findViewById(R.id.cbEdit).performClick();
		keys.findViewById(R.id.cbEdit).performClick();
		keys.findViewById(R.id.btnAddKey).performClick();
		CMDDetailActivity create = follow(keys, CMDDetailActivity.class);
		((EditText) create.findViewById(R.id.etPwdKey)).setText("246810");
		((EditText) create.findViewById(R.id.etKeyName)).setText("Tenant");
		// A temporary key needs a start and an end; here they are today and a year from now.
		create.findViewById(R.id.cbTemp).performClick();
		create.findViewById(R.id.tvFromTime).performClick();
		pick(0);
		create.findViewById(R.id.tvEndTime).performClick();
		pick(1);
		create.findViewById(R.id.btnKeyEffective).performClick();
		back(keys, create);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		String row = AppTestSupport.screenText(list.getAdapter().getView(0, null, list));
		// The row masks the password, keeping the first digit and the last two, so 246810 shows as
		// 2***10.
		assertTrue(row, row.contains("[2***10]") && row.contains("[临时]"));

		list.performItemClick(null, 0, 0);
		CMDDetailActivity modify = follow(keys, CMDDetailActivity.class);
		assertEquals(modify.getString(R.string.effective), text(modify, R.id.tvPwdState));
		assertEquals("Tenant", text(modify, R.id.etKeyName));
		modify.findViewById(R.id.ivShare).performClick();
		CMDShareActivity share = follow(modify, CMDShareActivity.class);
		((EditText) share.findViewById(R.id.etPerson)).setText("13960000099");
		share.findViewById(R.id.btnShare).performClick();
		// Sharing starts an SMS intent to the typed number with the key's password in its body.
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals("smsto:13960000099", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("246810"));

		((EditText) modify.findViewById(R.id.etKeyName)).setText("Nanny");
		modify.findViewById(R.id.btnKeyEffective).performClick();
		back(keys, modify);
		String eid = PreferenceUtils.getString2(keys, Constants.KEY_EID, null);
		assertTrue(api.getCmdKeyList("17", ucode, eid, Constants.CLIENT_TYPE).contains("\"pname\":\"Nanny\""));
	}

	@Test
	public void authorisedUserIsAddedAndDeleted() throws Exception {
		LockDetailActivity detail = detail(start("13960000011"));
		// The authorised-user flow matches the Bluetooth key one: add by phone, see it in the
		// list, then open it and delete it.
		detail.findViewById(R.id.llRight).performClick();
		EmpowerMangerActivity users = follow(detail, EmpowerMangerActivity.class);
		ExpandableListView list = users.findViewById(R.id.exLvEmpower);
		users.findViewById(R.id.btnAddUser).performClick();
		AddEmpowerActivity add = follow(users, AddEmpowerActivity.class);
		((EditText) add.findViewById(R.id.etPhone)).setText("13960000098");
		add.findViewById(R.id.btnAdd).performClick();
		assertEquals(add.getString(R.string.empower_add_ok), toast());
		back(users, add);
		runUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
		assertTrue(AppTestSupport.screenText(list.getExpandableListAdapter().getChildView(0, 0, true, null, list))
				.contains("13960000098"));

		// Flat position 1 is the added user's row after the first group header.
		list.performItemClick(null, 1, 0);
		EmpowerDetailActivity user = follow(users, EmpowerDetailActivity.class);
		user.findViewById(R.id.btnDelete).performClick();
		inDialog(R.id.btnLeft);
		back(users, user);
		runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0);
	}

	@Test
	public void historyShowsTheLatestOpensAndTheNextPageOnPullUp() throws Exception {
		LockDetailActivity detail = detail(start("13960000012"));
		String eid = PreferenceUtils.getString2(detail, Constants.KEY_EID, null);
		StringBuilder opens = new StringBuilder("[");
		// Builds a JSON array of 25 opens numbered 1 to 25, with a comma before every entry after
		// the first.
		for (int i = 1; i <= 25; i++) {
			opens.append(i > 1 ? "," : "").append("{\"openUid\":\"").append(uid).append("\",\"number\":\"").append(i)
					.append("\",\"type\":\"1\",\"time\":\"190101120\"}");
		}
		api.uploadAloneLockHistory(uid, eid, opens.append("]").toString());
		detail.findViewById(R.id.llHis).performClick();
		LockHisActivity his = follow(detail, LockHisActivity.class);
		ExpandableListView list = his.findViewById(R.id.exLvHis);
		// The first page holds 20 of the 25 opens, all in the first group.
		runUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 20);
		// Scrolls to the last row before the pull-up gesture.
		list.setSelection(list.getCount() - 1);
		runFor(100);
		View pull = his.findViewById(R.id.swipyrefreshlayout);
		// An upward drag from y 400 to y 10 on the refresh layout, ending with a release, asks for
		// the next page; the wait then needs all 25 opens across the groups.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 10, 0));
		runUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0
				&& count(list) == 25);
	}

	private static int count(ExpandableListView list) {
		// Adds the children of every group, giving 0 when there are no groups.
		int n = 0;
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			n += list.getExpandableListAdapter().getChildrenCount(g);
		}
		return n;
	}
}
