/*
 * Robolectric tests of the Me tab's account screens: notification switches stored in preferences,
 * an avatar picked from the album and cropped, a new nickname, moving the account to a new
 * verified phone and the refusals on the way, feedback checks, and the version and about pages.
 * openFromMe opens each screen from a row of the Me tab. meTab pauses and resumes MainActivity and
 * reads what it then shows. Picture results are fed back through the shadow activity: the tests
 * write real JPEG files and compare the colour an ImageView finally shows.
 */
package com.altalix.smartlock.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AboutUsActivity;
import com.altalix.smartlock.activity.AdviceActivity;
import com.altalix.smartlock.activity.CheckIDActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.NoticeActivity;
import com.altalix.smartlock.activity.SetActivity;
import com.altalix.smartlock.activity.UpdPhoneResultActivity;
import com.altalix.smartlock.activity.UpdUserInfoActivity;
import com.altalix.smartlock.activity.UserInfoActivity;
import com.altalix.smartlock.activity.VersionActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.stub.LockServiceStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.Gson;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode gives bitmaps real pixels, which the JPEG writing and the colour check in
 * shown rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/**
	 * Selects the Me tab, waits for the given row to exist, clicks it and returns the screen it
	 * starts.
	 */
	static <T extends Activity> T openFromMe(MainActivity main, int row, Class<T> screen) {
		main.findViewById(R.id.rbMe).performClick();
		AppTestSupport.waitFor(() -> main.findViewById(row) != null);
		main.findViewById(row).performClick();
		return AppTestSupport.follow(main, screen);
	}

	/** Comes back to the Me tab (MainActivity pauses and resumes) and returns what its user row shows. */
	static String meTab(MainActivity main) {
		// Pausing and resuming MainActivity runs its resume path again, as returning from another
		// screen would, before the user row is read.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		AppTestSupport.waitFor(() -> true);
		return AppTestSupport.screenText(main.findViewById(R.id.llUser));
	}

	@Test
	public void notificationSwitchesTurnOnAndOffTogether() throws Exception {
		MainActivity main = AppTestSupport.login("13990000021", "secret21");
		SetActivity set = openFromMe(main, R.id.rlSet, SetActivity.class);
		set.findViewById(R.id.rlNotice).performClick();
		NoticeActivity notice = AppTestSupport.follow(set, NoticeActivity.class);
		View details = notice.findViewById(R.id.llView);
		assertEquals(View.GONE, details.getVisibility());
		notice.findViewById(R.id.ivNotice1).performClick();
		AppTestSupport.waitFor(() -> details.getVisibility() == View.VISIBLE);
		// Each read passes the opposite of the expected value as its default, so a key that was
		// never written fails the check.
		assertTrue(PreferenceUtils.getBoolean2(notice, "alertNotice", false));
		// The second switch turns alertNotice off and leaves pushNotice on.
		notice.findViewById(R.id.ivNotice2).performClick();
		AppTestSupport.waitFor(() -> !PreferenceUtils.getBoolean2(notice, "alertNotice", true));
		assertTrue(PreferenceUtils.getBoolean2(notice, "pushNotice", false));
		// The third switch hides the detail switches and turns pushNotice off.
		notice.findViewById(R.id.ivNotice3).performClick();
		AppTestSupport.waitFor(() -> details.getVisibility() == View.GONE);
		assertFalse(PreferenceUtils.getBoolean2(notice, "pushNotice", true));
	}

	@Test
	public void aPickedAndCroppedPictureBecomesTheAvatar() throws Exception {
		MainActivity main = AppTestSupport.login("13990000022", "secret22");
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		UserInfoActivity info = openFromMe(main, R.id.llUser, UserInfoActivity.class);
		info.findViewById(R.id.cIvHead).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker dialog's second entry is the album.
		assertEquals(info.getString(R.string.album), ((TextView) picker.findViewById(R.id.tvView2)).getText().toString());
		picker.findViewById(R.id.tvView2).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 400-pixel blue JPEG is returned as the picked file, through a file URI.
		File photo = jpeg(new File(info.getCacheDir(), "photo.jpg"), 400, Color.BLUE);
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The app must then start a crop on that same URI.
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals(Uri.fromFile(photo), crop.getData());
		// The crop's output URI names the file the app reads back, so a 300-pixel red JPEG is
		// written there. Red, unlike the blue original, shows the cropped file is the one
		// displayed.
		jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, Color.RED);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The modify-success toast must appear before the head image is checked.
		AppTestSupport.waitFor(() -> info.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast()));
		ImageView head = info.findViewById(R.id.cIvHead);
		AppTestSupport.waitFor(() -> shown(head) == Color.RED);
		// The Me tab's own head image must also turn red once it resumes.
		meTab(main);
		ImageView meHead = main.findViewById(R.id.cIvHead);
		AppTestSupport.waitFor(() -> shown(meHead) == Color.RED);
	}

	static File jpeg(File file, int size, int color) throws Exception {
		// Fills a size-by-size bitmap with one colour and writes it at JPEG quality 100, creating
		// parent folders first.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** The colour in the middle of the picture a view shows (0 while it shows none). */
	static int shown(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// JPEG compression shifts colours slightly, so any strong red maps to Color.RED. A centre
		// pixel of red 250, green 10, blue 5 returns Color.RED; other colours come back unchanged.
		return Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) < 50 ? Color.RED : c;
	}

	@Test
	public void aNewNicknameShowsOnTheMeTab() throws Exception {
		MainActivity main = AppTestSupport.login("13990000023", "secret23");
		UserInfoActivity info = openFromMe(main, R.id.llUser, UserInfoActivity.class);
		info.findViewById(R.id.rlName).performClick();
		UpdUserInfoActivity edit = AppTestSupport.follow(info, UpdUserInfoActivity.class);
		((EditText) edit.findViewById(R.id.etNick)).setText("小明");
		edit.findViewById(R.id.btnConfirm).performClick();
		// The edit screen finishes with a result. Robolectric does not deliver it, so it is handed
		// to UserInfoActivity by hand before the name is read.
		AppTestSupport.waitFor(edit::isFinishing);
		shadowOf(info).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
		assertEquals("小明", ((TextView) info.findViewById(R.id.tvName)).getText().toString());
		// The Me tab shows the new nickname after it resumes.
		assertTrue(meTab(main).contains("[小明]"));
	}

	@Test
	public void theAccountMovesToAVerifiedNewPhone() throws Exception {
		MainActivity main = AppTestSupport.login("13990000024", "secret24");
		LockServiceStub server = AppTestSupport.server();
		// The last code stored for this number is kept, so the wait below can tell when a fresh
		// one arrives.
		String oldCode = server.lastSmsCode("13990000024");
		UserInfoActivity info = openFromMe(main, R.id.llUser, UserInfoActivity.class);
		info.findViewById(R.id.rlPhone).performClick();
		CheckIDActivity check = AppTestSupport.follow(info, CheckIDActivity.class);
		((EditText) check.findViewById(R.id.etPhone)).setText("13990000024");
		// btnTime requests a new code for the typed number.
		check.findViewById(R.id.btnTime).performClick();
		AppTestSupport.waitFor(() -> !oldCode.equals(server.lastSmsCode("13990000024")));
		((EditText) check.findViewById(R.id.etCaptcha)).setText(server.lastSmsCode("13990000024"));
		check.findViewById(R.id.btnCheckID).performClick();
		UpdUserInfoActivity edit = AppTestSupport.follow(check, UpdUserInfoActivity.class);
		((EditText) edit.findViewById(R.id.etPhone)).setText("13990000025");
		edit.findViewById(R.id.btnConfirm).performClick();
		// Confirming the new number opens the result screen, whose hint fills in that number.
		UpdPhoneResultActivity done = AppTestSupport.follow(edit, UpdPhoneResultActivity.class);
		assertEquals(done.getString(R.string.updphone_ok_hint).replace("{NewPhoneNum}", "13990000025"),
				((TextView) done.findViewById(R.id.tvNewPhone)).getText().toString());
		// The Me tab masks the new number, keeping its first three and last four digits.
		assertTrue(meTab(main).contains("[139****0025]"));
		// A direct login through RequestBuilder with the new number and the old password is parsed
		// from JSON with Gson into LoginModel.
		LoginModel login = new Gson().fromJson(new RequestBuilder(main).login("13990000025", "imei", "secret24",
				Constants.REGISTER_TYPE, Constants.CLIENT_TYPE), LoginModel.class);
		assertEquals(7, login.data.result_code);
	}

	@Test
	public void aPhoneChangeIsRefusedForAnotherPhoneAWrongCodeOrATakenNumber() throws Exception {
		// The second number gets an account first, so later it is both a different phone and a
		// taken one.
		AppTestSupport.login("13990000029", "secret29").finish();
		MainActivity main = AppTestSupport.login("13990000028", "secret28");
		LockServiceStub server = AppTestSupport.server();
		String oldCode = server.lastSmsCode("13990000028");
		UserInfoActivity info = openFromMe(main, R.id.llUser, UserInfoActivity.class);
		info.findViewById(R.id.rlPhone).performClick();
		CheckIDActivity check = AppTestSupport.follow(info, CheckIDActivity.class);
		((EditText) check.findViewById(R.id.etPhone)).setText("13990000029");
		// Asking for a code for a number other than the account's own is refused with the
		// phone-different toast.
		check.findViewById(R.id.btnTime).performClick();
		assertEquals(check.getString(R.string.phone_different), AppTestSupport.waitForToast());
		((EditText) check.findViewById(R.id.etPhone)).setText("13990000028");
		check.findViewById(R.id.btnTime).performClick();
		AppTestSupport.waitFor(() -> !oldCode.equals(server.lastSmsCode("13990000028")));
		String code = server.lastSmsCode("13990000028");
		((EditText) check.findViewById(R.id.etCaptcha)).setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		// The wrong code changes only its first digit: a code starting with 1 starts with 2
		// instead, and any other starts with 1. So 482913 becomes 182913 and always differs.
		check.findViewById(R.id.btnCheckID).performClick();
		AppTestSupport.waitFor(() -> check.getString(R.string.code_error).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) check.findViewById(R.id.etCaptcha)).setText(code);
		check.findViewById(R.id.btnCheckID).performClick();
		UpdUserInfoActivity edit = AppTestSupport.follow(check, UpdUserInfoActivity.class);
		((EditText) edit.findViewById(R.id.etPhone)).setText("13990000029");
		// Choosing an already registered number opens a dialog naming it, and the edit screen
		// stays open.
		edit.findViewById(R.id.btnConfirm).performClick();
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(edit.getString(R.string.phone_have_reg).replace("{phone}", "13990000029"),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void feedbackNeedsTextAndATypeBeforeItIsSent() throws Exception {
		MainActivity main = AppTestSupport.login("13990000026", "secret26");
		AdviceActivity advice = openFromMe(main, R.id.rlAdvice, AdviceActivity.class);
		// Three presses: with no text, then with text but no type ticked, then with the lock type
		// ticked. Only the last finishes the screen.
		advice.findViewById(R.id.btnRelease).performClick();
		assertEquals(advice.getString(R.string.input_null), AppTestSupport.waitForToast());
		((EditText) advice.findViewById(R.id.etAdvice)).setText("开锁有点慢");
		advice.findViewById(R.id.btnRelease).performClick();
		assertEquals(advice.getString(R.string.adv_title_null), AppTestSupport.waitForToast());
		((CheckBox) advice.findViewById(R.id.cbLock)).setChecked(true);
		advice.findViewById(R.id.btnRelease).performClick();
		AppTestSupport.waitFor(advice::isFinishing);
		assertEquals(advice.getString(R.string.advice_ok), AppTestSupport.waitForToast());
	}

	@Test
	public void settingsShowTheVersionAndTheAboutPage() throws Exception {
		MainActivity main = AppTestSupport.login("13990000027", "secret27");
		SetActivity set = openFromMe(main, R.id.rlSet, SetActivity.class);
		set.findViewById(R.id.rlVersion).performClick();
		VersionActivity version = AppTestSupport.follow(set, VersionActivity.class);
		assertEquals("当前版本：1.0", ((TextView) version.findViewById(R.id.tvVersion)).getText().toString());
		version.findViewById(R.id.rlAboutUs).performClick();
		AboutUsActivity about = AppTestSupport.follow(version, AboutUsActivity.class);
		// The about page is checked by finding its title string anywhere in the window's text.
		assertTrue(AppTestSupport.screenText(about.getWindow().getDecorView()).contains("[" + about.getString(R.string.aboutus) + "]"));
	}
}
