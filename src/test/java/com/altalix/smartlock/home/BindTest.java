/*
 * Drives the app's binding flows end to end under Robolectric: each test logs in through
 * AppTestSupport, clicks through the add-device screens, follows every activity started along the
 * way, and hands the QR scanner a generated camera frame through scan. Server-side ownership is
 * arranged beforehand through HomeTest's helpers (account, netLock, api().bindBox), so a box or
 * lock can already belong to another account before the UI reaches it. lockScanner and setAdminPwd
 * bundle the navigation and the final step that the networked-lock tests share. Each test logs in
 * with a phone number that no other test in this document uses.
 */
package com.altalix.smartlock.home;

import static com.altalix.smartlock.home.HomeTest.PWD;
import static com.altalix.smartlock.home.HomeTest.account;
import static com.altalix.smartlock.home.HomeTest.api;
import static com.altalix.smartlock.home.HomeTest.qr;
import static com.altalix.smartlock.home.HomeTest.rows;
import static com.altalix.smartlock.home.HomeTest.showTab;
import static com.altalix.smartlock.home.HomeTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.BleLockTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AloneLockBindScanActivity;
import com.altalix.smartlock.activity.AloneLockResultActivity;
import com.altalix.smartlock.activity.BLCheckAdminActivity;
import com.altalix.smartlock.activity.Bind2BoxListActivity;
import com.altalix.smartlock.activity.Bind2BoxResultActivity;
import com.altalix.smartlock.activity.Bind2BoxTip1Activity;
import com.altalix.smartlock.activity.Bind2BoxWatitActivity;
import com.altalix.smartlock.activity.Bind2LockResultActivity;
import com.altalix.smartlock.activity.Bind2LockWaitActivity;
import com.altalix.smartlock.activity.Bind2SelectTypeActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.MipcaActivityCapture;
import com.altalix.smartlock.activity.SelectLockTypeActivity;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BluetoothScanner;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 3.0-3.3: choosing what to bind, and binding a box or a networked lock by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

	/**
	 * Runs before every test, and every test here opens the scanner, which needs the CAMERA
	 * permission granted on the application.
	 */
	@Before
	public void camera() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Shows the camera a QR code: the preview surface comes up, and the next preview frame (NV21)
	 * holds the code, drawn for the run, in the middle of the scanning frame.
	 */
	static void scan(MipcaActivityCapture capture, String text) throws Exception {
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		// Iterates over a copy so that a callback changing the holder's callback list during
		// surfaceCreated cannot disturb the loop; firing surfaceCreated by hand comes before the
		// camera field is read below.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The camera is a private field of the camera manager and is read by reflection, because
		// its shadow is what delivers the preview frame at the end.
		Camera camera = ReflectionHelpers.getField(capture.getCameraManager(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square whose side is the shorter side of this rect, drawn from the rect's
		// top-left corner; for example, a 240x180 rect gives a 180x180 code.
		Rect frame = capture.getCameraManager().getFramingRectInPreview();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
				Math.min(frame.width(), frame.height()), Math.min(frame.width(), frame.height()));
		// NV21 holds a full-size luminance plane followed by an interleaved chroma plane of half
		// that size; a 640x480 preview gives 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// A luminance of 0xFF everywhere gives a white background.
		Arrays.fill(nv21, (byte) 0xFF);
		// Chroma set to 0x80 carries no colour, so the frame is pure greyscale.
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Each dark module becomes luminance 0 at preview row frame.top+y and column
					// frame.left+x, with a row stride equal to the preview width; the framing rect
					// must lie inside the preview, or this index runs past the luminance plane.
					nv21[(frame.top + y) * size.width + frame.left + x] = 0;
				}
			}
		}
		// Hands the buffer to the registered preview callback, as if the camera had captured it.
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/**
	 * Returns the capture activity that the given screen started.
	 */
	static MipcaActivityCapture scanner(android.app.Activity from) {
		return AppTestSupport.follow(from, MipcaActivityCapture.class);
	}

	/**
	 * Used to compare screen titles against string resources.
	 */
	static String title(android.app.Activity screen) {
		return ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString();
	}

	/** Logs in, then Devices > add > lock > networked: picks row {@code box} of the {@code boxes} boxes, for the scanner. */
	static MipcaActivityCapture lockScanner(String phone, int boxes, int box) throws Exception {
		// The path is Devices tab, add button, bind lock, networked lock, and then the box list.
		MainActivity main = AppTestSupport.login(phone, PWD);
		showTab(main, R.id.rbDev).getView().findViewById(R.id.ivAdd).performClick();
		Bind2SelectTypeActivity type = AppTestSupport.follow(main, Bind2SelectTypeActivity.class);
		type.findViewById(R.id.ivBindLock).performClick();
		SelectLockTypeActivity lockType = AppTestSupport.follow(type, SelectLockTypeActivity.class);
		lockType.findViewById(R.id.llNetBind).performClick();
		Bind2BoxListActivity list = AppTestSupport.follow(lockType, Bind2BoxListActivity.class);
		ListView rows = list.findViewById(R.id.lvBox);
		// Waits for exactly the expected number of box rows, so the click below lands on a loaded
		// list.
		rows(rows, boxes);
		// The position is zero-based; no row view is passed.
		rows.performItemClick(null, box, 0);
		return scanner(list);
	}

	/** Sets the lock's admin password on the wait page, which binds it. */
	static void setAdminPwd(Bind2LockWaitActivity wait, String pwd) {
		((TextView) wait.findViewById(R.id.etAdminPwd)).setText(pwd);
		// The password field has to be filled before this click.
		wait.findViewById(R.id.btnSetAdminPwd).performClick();
	}

	@Test
	public void chooseALockTypeAndScanABoxCodeByMistake() throws Exception {
		// A new account, so the home tab shows its no-device layout.
		MainActivity main = AppTestSupport.login("13950000021", PWD);
		View home = HomeTest.tab(main).getView();
		// Waits for the empty-home layout, which means the tab's device query has answered before
		// bindLock is clicked.
		AppTestSupport.waitFor(() -> home.findViewById(R.id.llnoDevice).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.bindLock).performClick();
		SelectLockTypeActivity type = AppTestSupport.follow(main, SelectLockTypeActivity.class);
		assertEquals(type.getString(R.string.locktype_bind_title), title(type));

		// The stand-alone branch leads straight to the scanner.
		type.findViewById(R.id.llAloneBind).performClick();
		MipcaActivityCapture capture = scanner(type);
		// Opening the scanner from this branch leaves Constants.currentPageTag at -1.
		assertEquals(Integer.valueOf(-1), Integer.valueOf(Constants.currentPageTag));
		// Type 1101 is the code type that the box-binding test in this file binds; on the
		// stand-alone path it is rejected with the lock_not_box toast.
		scan(capture, qr("1101"));
		toast(capture.getString(R.string.lock_not_box));

		// The type screen is still alive, so the networked branch can be tried next.
		type.findViewById(R.id.llNetBind).performClick();
		Bind2BoxListActivity boxes = AppTestSupport.follow(type, Bind2BoxListActivity.class);
		// This account owns no box, so the list shows its no-box view.
		AppTestSupport.waitFor(() -> boxes.findViewById(R.id.llNoBox).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aGatewayBoxIsBoundByItsQrCode() throws Exception {
		MainActivity main = AppTestSupport.login("13950000022", PWD);
		showTab(main, R.id.rbDev).getView().findViewById(R.id.ivAdd).performClick();
		Bind2SelectTypeActivity type = AppTestSupport.follow(main, Bind2SelectTypeActivity.class);
		// The box branch shows a tip screen before the scanner.
		type.findViewById(R.id.ivBindBox).performClick();
		Bind2BoxTip1Activity tip = AppTestSupport.follow(type, Bind2BoxTip1Activity.class);
		tip.findViewById(R.id.btnNext).performClick();
		MipcaActivityCapture capture = scanner(tip);
		// The scanner's hint text shows that it was opened for a box.
		assertEquals(capture.getString(R.string.scan_box_text), ((TextView) capture.findViewById(R.id.tvHint)).getText().toString());
		scan(capture, qr("1101"));
		// A box that nobody owns binds at once and lands on the result screen.
		Bind2BoxResultActivity result = AppTestSupport.follow(capture, Bind2BoxResultActivity.class);
		assertEquals(result.getString(R.string.bind_ok), title(result));

		result.findViewById(R.id.btnBindLock_box).performClick();
		Bind2BoxListActivity boxes = AppTestSupport.follow(result, Bind2BoxListActivity.class);
		// The list holds only the box that was just bound.
		assertTrue(rows((ListView) boxes.findViewById(R.id.lvBox), 1).contains("[Box "));
	}

	@Test
	public void aBoxBoundByAnotherUserWaitsForItsOwner() throws Exception {
		// The same code is bound to another account first, through the API.
		String box = qr("1101");
		// Index 1 of account's result is the ucode.
		api().bindBox("1", account("13950000026")[1], box, Constants.CLIENT_TYPE);
		MainActivity main = AppTestSupport.login("13950000027", PWD);
		showTab(main, R.id.rbDev).getView().findViewById(R.id.ivAdd).performClick();
		Bind2SelectTypeActivity type = AppTestSupport.follow(main, Bind2SelectTypeActivity.class);
		type.findViewById(R.id.ivBindBox).performClick();
		Bind2BoxTip1Activity tip = AppTestSupport.follow(type, Bind2BoxTip1Activity.class);
		tip.findViewById(R.id.btnNext).performClick();
		MipcaActivityCapture capture = scanner(tip);
		scan(capture, box);
		// Scanning a box that someone else owns leads to the wait screen instead of the result
		// screen.
		Bind2BoxWatitActivity wait = AppTestSupport.follow(capture, Bind2BoxWatitActivity.class);
		wait.findViewById(R.id.btnNextBox).performClick();
		toast(wait.getString(R.string.binding_wait));
	}

	@Test
	public void anotherUsersNetworkedLockIsBoundToOurBoxWithItsAdminPassword() throws Exception {
		// netLock below also binds a separate box for the first owner.
		String lock = qr("0B11");
		HomeTest.netLock(account("13950000023")[1], lock, "112233");
		String[] user = account("13950000024");
		// The scanning account needs a box of its own so that the lock scanner has a row to pick.
		api().bindBox("1", user[1], qr("1101"), Constants.CLIENT_TYPE);
		MipcaActivityCapture capture = lockScanner("13950000024", 1, 0);
		scan(capture, lock);
		// Polls for the not-your-lock dialog; the null check covers a latest dialog that has no
		// tvContent view.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
				&& capture.getString(R.string.notyourlock_dialog_content).equals(
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString()));
		// Confirming leads to the admin-password check.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		BLCheckAdminActivity check = AppTestSupport.follow(capture, BLCheckAdminActivity.class);
		((TextView) check.findViewById(R.id.etPwd)).setText("112233");
		check.findViewById(R.id.btnCheck).performClick();

		Bind2LockWaitActivity wait = AppTestSupport.follow(check, Bind2LockWaitActivity.class);
		// The new owner sets an admin password of its own.
		setAdminPwd(wait, "445566");
		Bind2LockResultActivity result = AppTestSupport.follow(wait, Bind2LockResultActivity.class);
		assertEquals(result.getString(R.string.bind_ok), title(result));
		// Succeeds only if the scanning account now lists an etype-2 device.
		assertTrue(HomeTest.eid(user[1], 2) != null);
	}

	@Test
	public void aLockBoundMeanwhileByAnotherAccountIsNotTakenWithoutItsAdminPassword() throws Exception {
		String lock = qr("0B11");
		api().bindBox("1", account("13950000028")[1], qr("1101"), Constants.CLIENT_TYPE);
		MipcaActivityCapture capture = lockScanner("13950000028", 1, 0);
		// The lock is still unbound when it is scanned, so the flow goes straight to the wait
		// screen without any dialog.
		scan(capture, lock);
		Bind2LockWaitActivity wait = AppTestSupport.follow(capture, Bind2LockWaitActivity.class);
		String owner = account("13950000029")[1];
		// Another account takes the lock while the wait screen is open.
		String eid = HomeTest.netLock(owner, lock, "112233");
		setAdminPwd(wait, "445566");
		// The bind is refused because the lock is now bound.
		toast(wait.getString(R.string.lock_still_binded));
		// The other account's lock entry is unchanged.
		assertEquals(eid, HomeTest.eid(owner, 2));
	}

	@Test
	public void aNetworkedLockIsBoundUnderTheBoxPickedFromTheList() throws Exception {
		String[] user = account("13950000030");
		String second = qr("1101"), lock = qr("0B11");
		api().bindBox("1", user[1], qr("1101"), Constants.CLIENT_TYPE);
		// Two boxes; the test expects the box bound second to be row 1 of the list.
		api().bindBox("1", user[1], second, Constants.CLIENT_TYPE);
		MipcaActivityCapture capture = lockScanner("13950000030", 2, 1);
		scan(capture, lock);
		Bind2LockWaitActivity wait = AppTestSupport.follow(capture, Bind2LockWaitActivity.class);
		setAdminPwd(wait, "445566");
		AppTestSupport.follow(wait, Bind2LockResultActivity.class);
		// The lock must appear in the second box's information on the server.
		assertTrue(api().requestBoxInfo("4", user[1], second, Constants.CLIENT_TYPE).contains(lock));
	}
	@Test
	public void aStandAloneLockIsBoundOverBluetoothThenOnTheServer() throws Exception {
		// Clears the Bluetooth scanner singleton and the static connection, so that no state from
		// an earlier test in the same JVM is reused.
		ReflectionHelpers.setStaticField(BluetoothScanner.class, "instance", null);
		BlueService.bleConnection = null;
		BleLockTestSupport.reset();
		// The stub lock, installed before login, advertises a fresh code of type 1111.
		BleLockStub lock = BleLockTestSupport.install(new BleLockStub(qr("1111")));
		// a new account: no device opened yet
		MainActivity main = AppTestSupport.login("13950000025", PWD);
		// With no device yet, the home tab offers the bindLock button.
		HomeTest.tab(main).getView().findViewById(R.id.bindLock).performClick();
		SelectLockTypeActivity type = AppTestSupport.follow(main, SelectLockTypeActivity.class);
		type.findViewById(R.id.llAloneBind).performClick();
		MipcaActivityCapture capture = scanner(type);
		scan(capture, lock.qrCode);

		AloneLockBindScanActivity bind = AppTestSupport.follow(capture, AloneLockBindScanActivity.class);
		// BleLockTestSupport.follow is used for the Bluetooth leg instead of
		// AppTestSupport.follow.
		AloneLockResultActivity result = BleLockTestSupport.follow(bind, AloneLockResultActivity.class);
		assertEquals(result.getString(R.string.bind_ok), title(result));
		// The lock's first stored user must equal the hex form of the logged-in user id, compared
		// in lower case.
		assertEquals(BleLockStub.uidHex(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null)), lock.users.iterator().next().toLowerCase());
		// The stored token is passed as the ucode; the server must list an etype-2 device for it.
		assertTrue(HomeTest.eid(PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null), 2) != null);
	}
}
