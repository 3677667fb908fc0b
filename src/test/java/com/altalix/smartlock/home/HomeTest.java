/*
 * Tests the main activity's three tabs (lock, devices, me) and the screens they open, and holds
 * the shared helpers that BindTest imports. account registers and logs in a user through
 * RequestBuilder, qr makes random device codes, and netLock and eid arrange and read devices on
 * the server, so tests can set up data before the UI loads it. showTab, rows, next and toast wait
 * on the UI by polling with AppTestSupport.waitFor. showTab also waits until the current tab's
 * request threads have ended, which it detects by the threads' class-name prefix. Static app state
 * such as ActionConstants.city and Constants.unlockFinished is set by the tests that depend on it,
 * and unlockFinished is put back in a finally block.
 */
package com.altalix.smartlock.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.ActionConstants;
import com.altalix.smartlock.activity.AdviceActivity;
import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.AloneLockHisActivity;
import com.altalix.smartlock.activity.Bind2ReceiveLockSetAdminActivity;
import com.altalix.smartlock.activity.BoxDetailActivity;
import com.altalix.smartlock.activity.LockDetailActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.SetActivity;
import com.altalix.smartlock.activity.UserInfoActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.fragment.DevFragment;
import com.altalix.smartlock.fragment.MeFragment;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.models.GetDevModel;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Jobs 2.1-2.7: the three tabs of MainActivity and what each leads to. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The password for every account registered or logged in here and in BindTest.
	 */
	static final String PWD = "secret5";
	static final Gson GSON = new Gson();

	/** Registers a user through RequestBuilder and returns {uid, ucode}. */
	static String[] account(String phone) throws Exception {
		// Each call builds a fresh RequestBuilder on the application context.
		RequestBuilder api = api();
		AppTestSupport.server();
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		// The verification code is read back from the test server's record for this phone, and the
		// nickname is "u" plus the phone's digits from index 7: 13950000002 gives u0002, which the
		// lock-tab test looks for.
		api.register(phone, PWD, "110101199003071234", AppTestSupport.server().lastSmsCode(phone), "u" + phone.substring(7), Constants.CLIENT_TYPE);
		// Parses the login reply; index 0 of the result is the uid and index 1 is the ucode.
		LoginModel login = GSON.fromJson(api.login(phone, "imei", PWD, Constants.REGISTER_TYPE, Constants.CLIENT_TYPE), LoginModel.class);
		return new String[]{login.data.uid, login.data.ucode};
	}

	static RequestBuilder api() {
		return new RequestBuilder(RuntimeEnvironment.getApplication());
	}

	/** A QR code as the locks and boxes carry it: "01", the type, 22 more digits. */
	static String qr(String type) {
		// "01" plus a four-character type gives six characters, and the loop appends random digits
		// until there are 28.
		StringBuilder sb = new StringBuilder("01" + type);
		// An unseeded Random, so each call gives a different code in practice and tests do not
		// share device codes.
		Random random = new Random();
		while (sb.length() < 28) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** Binds a box and a networked lock to it (admin password {@code adminPwd}); returns the lock's eid. */
	static String netLock(String ucode, String lockQr, String adminPwd) {
		RequestBuilder api = api();
		// A fresh box is bound first; the lock is then bound under this account.
		api.bindBox("1", ucode, qr("1101"), Constants.CLIENT_TYPE);
		String task = api.bindLock("2", ucode, null, lockQr, adminPwd, 0, Constants.CLIENT_TYPE, null);
		// The bind reply's result_data is the task id that the state query below uses.
		int taskid = GSON.fromJson(task, com.altalix.smartlock.models.BindLockModel.class).data.result_data;
		api.queryBindState("38", ucode, lockQr, taskid, Constants.CLIENT_TYPE);
		// Returns the account's first etype-2 device, so the result is this lock only if the
		// account had no other etype-2 device.
		return eid(ucode, 2);
	}

	/** The eid of the user's first device of this etype, as the server lists it. */
	static String eid(String ucode, int etype) {
		// Walks the server's device list in its given order; returns null when no device has the
		// etype.
		for (com.altalix.smartlock.models.GetDevListModel d : GSON.fromJson(api().getDevList(ucode), GetDevModel.class).data.elist) {
			if (d.etype == etype) {
				return d.eid;
			}
		}
		return null;
	}

	static Fragment tab(MainActivity main) {
		AppTestSupport.waitFor(() -> true);
		// The visible tab is whatever fragment currently fills the R.id.linearlayout container.
		return main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
	}

	/**
	 * Switches tabs as a user would: once the current tab's requests have answered, and, on the
	 * lock tab, after its Bluetooth connect 3 s in (their replies need the tab attached).
	 */
	public static Fragment showTab(MainActivity main, int radio) {
		// Request threads are classes nested in the current fragment, so their class names begin
		// with the fragment's class name plus "$", for example NBLockFragment$....
		String requests = tab(main).getClass().getName() + "$";
		// Advances the main looper past the lock tab's delayed Bluetooth connect (3100 ms), or 100
		// ms on the other tabs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tab(main) instanceof NBLockFragment ? 3100 : 100));
		// a reply handled here may ask for more (the lock list asks for the history), so idle and look again
		BooleanSupplier answered = () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(requests));
		// Done only when no request thread was running both before and after this idle; a reply
		// handled during the idle that starts another request makes the loop go round again.
		AppTestSupport.waitFor(() -> {
			boolean before = answered.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			return before && answered.getAsBoolean();
		});
		// The radio click switches the tab, unless the app refuses the switch.
		main.findViewById(radio).performClick();
		return tab(main);
	}

	/** The next screen started (from any activity or fragment), without opening it. */
	static Intent next(Activity from) {
		// A one-element array, because the lambda cannot assign to a local variable.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so consecutive calls see
		// consecutive started screens.
		AppTestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	static String started(Activity from) {
		return next(from).getComponent().getClassName();
	}

	/** Waits until the list shows {@code rows} rows, and returns the screen text of the list. */
	static String rows(ListView list, int rows) {
		// Waits for an exact count, which also covers an adapter that has not been set yet.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return text(list);
	}

	static String text(ListView list) {
		StringBuilder text = new StringBuilder();
		// Each row is rendered freshly through the adapter with no recycled view; a null adapter
		// gives an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			text.append(AppTestSupport.screenText(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	static void toast(String expected) {
		// Compares only the latest toast, so an earlier toast with the same text is also accepted.
		AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tabsSwitchButNotWhileALockOpensAndTheLocationIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The location permissions and an enabled GPS provider let MainActivity's location client
		// take the simulated fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Cleared so that the wait below cannot be satisfied by a value left from an earlier test.
		ActionConstants.city = null;
		MainActivity main = AppTestSupport.login("13950000001", PWD);

		Address address = new Address(Locale.CHINA);
		address.setAdminArea("浙江省");
		address.setLocality("杭州市");
		address.setThoroughfare("文三路");
		// The location client's Geocoder is reached by reflection and made to return the single
		// address above for any lookup.
		Object client = ReflectionHelpers.getField(main, "locationClient");
		shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(Collections.singletonList(address));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(120.15);
		shadowOf(manager).simulateLocation(fix);
		AppTestSupport.waitFor(() -> "杭州市".equals(ActionConstants.city));
		// The address's admin area goes to province, and its thoroughfare goes to district.
		assertEquals("浙江省", ActionConstants.province);
		assertEquals("文三路", ActionConstants.district);

		// The lock tab is the one shown after login.
		assertTrue(tab(main) instanceof NBLockFragment);
		assertTrue(showTab(main, R.id.rbDev) instanceof DevFragment);
		assertTrue(showTab(main, R.id.rbMe) instanceof MeFragment);
		// While unlockFinished is false, the test expects a click on the lock tab to be refused:
		// the Me tab stays shown and a toast appears.
		Constants.unlockFinished = false;
		try {
			assertTrue(showTab(main, R.id.rbNBDev) instanceof MeFragment);
			// ToastUtils shows its toast from a thread of its own
			AppTestSupport.waitFor(() -> "开门中，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(((RadioButton) main.findViewById(R.id.rbDev)).isChecked());
		} finally {
			// Restored even when an assertion fails, so that later tests can switch to the lock
			// tab.
			Constants.unlockFinished = true;
		}
	}

	@Test
	public void leavingTheLockTabAtOnceDropsItsDelayedConnect() throws Exception {
		MainActivity main = AppTestSupport.login("13950000040", PWD);
		String requests = NBLockFragment.class.getName() + "$";
		// Waits until the lock tab's request threads are done, so that only its delayed connect is
		// left pending.
		AppTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(requests)));
		main.findViewById(R.id.rbMe).performClick();
		// Runs past the 3 s delay; the tab must still be Me, so the delayed connect must not bring
		// the lock tab back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(tab(main) instanceof MeFragment);
	}

	@Test
	public void lockTabShowsTheLockItsCountsAndLastOpens() throws Exception {
		String[] user = account("13950000002");
		// Characters 2 to 21 of a type-1111 code: the type plus its first 16 random digits, 20
		// characters in all.
		String lockId = qr("1111").substring(2, 22);
		api().bindRoleWithRegion("57", user[1], lockId, "1", Constants.CLIENT_TYPE, "浙江省", "杭州市", "文三路");
		String eid = eid(user[1], 2);
		// One history record with this user as the opener, which is why openCount is expected to
		// be 1 below.
		api().uploadAloneLockHistory(user[0], eid, "[{\"openUid\":\"" + user[0] + "\",\"number\":\"1\",\"type\":\"1\",\"time\":\"190101120\"}]");

		MainActivity main = AppTestSupport.login("13950000002", PWD);
		View tab = tab(main).getView();
		// The list row shows the nickname that account gave this phone.
		assertTrue(rows((ListView) tab.findViewById(R.id.lvNBDevice), 1).contains("u0002"));
		assertEquals("Lock " + eid, ((Spinner) tab.findViewById(R.id.spinnerLockList)).getSelectedItem());
		assertEquals("0", ((TextView) tab.findViewById(R.id.dayCount)).getText().toString());
		assertEquals("1", ((TextView) tab.findViewById(R.id.openCount)).getText().toString());

		tab.findViewById(R.id.rlhis).performClick();
		// The history screen is not opened; only its intent and the lock-name extra are checked.
		Intent his = next(main);
		assertEquals(AloneLockHisActivity.class.getName(), his.getComponent().getClassName());
		assertEquals("Lock " + eid, his.getStringExtra(Constants.EXTRA_LOCK_NAME));
		tab.findViewById(R.id.imageMsg).performClick();
		assertEquals(AlertMsgActivity.class.getName(), started(main));
		tab.findViewById(R.id.llSet).performClick();
		assertEquals(AloneLockDetailActivity.class.getName(), started(main));
		// Opening the settings stores the lock's eid in the preferences.
		assertEquals(eid, PreferenceUtils.getString2(main, Constants.KEY_EID, null));
	}

	@Test
	public void deviceListComesFromTheServerRefreshesAndOpensTheDetailScreens() throws Exception {
		String[] user = account("13950000003");
		// netLock binds a box as well, so the device list has two rows.
		String lockEid = netLock(user[1], qr("0B11"), "123456");
		MainActivity main = AppTestSupport.login("13950000003", PWD);
		View tab = showTab(main, R.id.rbDev).getView();
		ListView list = tab.findViewById(R.id.lvDevice);
		tab.findViewById(R.id.tvRefreshDev).performClick();
		String text = rows(list, 2);
		assertTrue(text, text.contains("[Lock " + lockEid + "]") && text.contains("[已为您守护0天] [开关0次]"));

		// Clearing the adapter means the row wait after the pull can only pass if the pull reloads
		// the list.
		list.setAdapter(null);
		View pull = tab.findViewById(R.id.swipyrefreshlayout);
		// A synthetic drag from y=10 down to y=400 on the swipe layout starts a pull-to-refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 400, 0));
		toast(main.getString(R.string.refresh_ok));
		rows(list, 2);

		// The server's row order is not fixed, so the lock row is found by its etype of 2.
		int lockRow = ((com.altalix.smartlock.models.GetDevListModel) list.getAdapter().getItem(0)).etype == 2 ? 0 : 1;
		list.performItemClick(null, lockRow, lockRow);
		Intent detail = next(main);
		assertEquals(LockDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(user[0], detail.getStringExtra(Constants.EXTRA_OWNER));
		assertEquals("1", detail.getStringExtra(Constants.EXTRA_IS_ADMIN));
		// The default of 1 makes this assertion prove that the extra was set to 0.
		assertEquals(0, detail.getIntExtra(Constants.EXTRA_ONLINE, 1));
		assertEquals(lockEid, PreferenceUtils.getString2(main, Constants.KEY_EID, null));
		// The remaining row is the box.
		list.performItemClick(null, 1 - lockRow, 1 - lockRow);
		assertEquals(BoxDetailActivity.class.getName(), started(main));
	}

	@Test
	public void offlineTheListComesFromTheDatabase() throws Exception {
		String[] user = account("13950000004");
		String lockEid = netLock(user[1], qr("0B11"), "123456");
		MainActivity main = AppTestSupport.login("13950000004", PWD);
		showTab(main, R.id.rbDev).getView().findViewById(R.id.tvRefreshDev).performClick();
		rows((ListView) tab(main).getView().findViewById(R.id.lvDevice), 2);

		// Without an active network, the tab is expected to load its list from the local database.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Leaving the tab and coming back makes the device tab reload.
		showTab(main, R.id.rbMe);
		View tab = showTab(main, R.id.rbDev).getView();
		assertTrue(rows((ListView) tab.findViewById(R.id.lvDevice), 2).contains("[Lock " + lockEid + "]"));
		tab.findViewById(R.id.tvRefreshDev).performClick();
		toast(main.getString(R.string.check_network));
	}

	/** A invites B's phone to a lock (atype 9 BT key, 46 authorised user); B opens the device tab. */
	static void invited(String phoneA, String phoneB, String atype) throws Exception {
		String[] owner = account(phoneA);
		String eid = netLock(owner[1], qr("0B11"), "123456");
		// The invited phone's account must exist before it logs in, and login is expected to
		// create it.
		api().addBluetoothUser(atype, owner[1], eid, phoneB, Constants.CLIENT_TYPE);
	}

	@Test
	public void aSharedKeyIsAccepted() throws Exception {
		invited("13950000005", "13950000006", "9");
		MainActivity main = AppTestSupport.login("13950000006", PWD);
		View tab = showTab(main, R.id.rbDev).getView();
		ListView list = tab.findViewById(R.id.lvDevice);
		tab.findViewById(R.id.tvRefreshDev).performClick();
		// The invitation row carries the shared-key label until it is accepted.
		assertTrue(rows(list, 1).contains(main.getString(R.string.com_btkey)));
		// The accept button is clicked on a freshly rendered row view, whose listener is set up by
		// the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnRec).performClick();
		// Accepted once the row shows the lock and the invitation label is gone.
		AppTestSupport.waitFor(() -> text(list).contains("[Lock ") && !text(list).contains(main.getString(R.string.com_btkey)));
	}

	@Test
	public void adminRightsAreAcceptedWithANewAdminPassword() throws Exception {
		invited("13950000007", "13950000008", "46");
		MainActivity main = AppTestSupport.login("13950000008", PWD);
		View tab = showTab(main, R.id.rbDev).getView();
		ListView list = tab.findViewById(R.id.lvDevice);
		tab.findViewById(R.id.tvRefreshDev).performClick();
		assertTrue(rows(list, 1).contains(main.getString(R.string.com_empower)));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnRecAdmin).performClick();
		Intent request = next(main);
		// next only records the intent, so the set-admin screen is built from that same intent
		// here.
		Bind2ReceiveLockSetAdminActivity set = Robolectric.buildActivity(Bind2ReceiveLockSetAdminActivity.class, request).setup().get();
		((TextView) set.findViewById(R.id.etAdminPwd)).setText("654321");
		set.findViewById(R.id.btnSetAdminPwd).performClick();
		AppTestSupport.waitFor(set::isFinishing);
		// The screen finishes with result code 2 once the password is accepted.
		assertEquals(2, shadowOf(set).getResultCode());
		// The result is fed back to the main activity by hand, using the same request intent, so
		// that it reacts as it would to a real return.
		shadowOf(main).receiveResult(request, 2, null);
		AppTestSupport.waitFor(() -> text(list).contains("[Lock ") && !text(list).contains(main.getString(R.string.com_empower)));
	}

	@Test
	public void anInvitedLockIsDeletedByALongPress() throws Exception {
		invited("13950000009", "13950000010", "9");
		MainActivity main = AppTestSupport.login("13950000010", PWD);
		View tab = showTab(main, R.id.rbDev).getView();
		ListView list = tab.findViewById(R.id.lvDevice);
		tab.findViewById(R.id.tvRefreshDev).performClick();
		rows(list, 1);
		// Calls the long-click listener directly with no row view; the dialog it opens offers the
		// delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.tvView1);
		assertEquals(main.getString(R.string.del_invite), confirm.getText().toString());
		confirm.performClick();
		toast(main.getString(R.string.del_ok));
		// With its only row gone, the tab shows its empty view.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.viewBindNull).getVisibility());
	}

	@Test
	public void meTabShowsTheUserAndLeadsToItsScreens() throws Exception {
		MainActivity main = AppTestSupport.login("13950000011", PWD);
		// Set before the Me tab opens, so that the message badge starts out visible.
		PreferenceUtils.putBoolean(main, "redPointIsShow", true);
		View tab = showTab(main, R.id.rbMe).getView();
		assertTrue(tab.findViewById(R.id.cIvHead) instanceof CircleImageView);
		assertEquals("tester", ((TextView) tab.findViewById(R.id.tvName)).getText().toString());
		// The phone shows its first three and last four digits, with the middle masked.
		assertEquals("139****0011", ((TextView) tab.findViewById(R.id.tvPhone)).getText().toString());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tvMsgNum).getVisibility());

		tab.findViewById(R.id.rlMsg).performClick();
		assertEquals(AlertMsgActivity.class.getName(), started(main));
		// Opening the messages hides the badge.
		assertEquals(View.GONE, tab.findViewById(R.id.tvMsgNum).getVisibility());
		// A default of true makes this assertion prove that the preference was written as false.
		assertFalse(PreferenceUtils.getBoolean2(main, "redPointIsShow", true));
		tab.findViewById(R.id.llUser).performClick();
		assertEquals(UserInfoActivity.class.getName(), started(main));
		tab.findViewById(R.id.rlAdvice).performClick();
		assertEquals(AdviceActivity.class.getName(), started(main));
		tab.findViewById(R.id.rlSet).performClick();
		assertEquals(SetActivity.class.getName(), started(main));
		tab.findViewById(R.id.shapeMsg).performClick();
		// The shapeMsg entry only shows this toast.
		assertEquals("敬请期待~", ShadowToast.getTextOfLatestToast());
	}
}
