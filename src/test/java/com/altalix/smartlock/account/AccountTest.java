/*
 * Drives the account flows under Robolectric, from the API up to taps on real views. Each test
 * either calls RequestBuilder directly or clicks through LoginActivity, RegisterActivity,
 * ForgetPwdActivity, UserInfoActivity and the WeChat entry screen, following every started
 * activity with AppTestSupport.follow. Texting codes are read back from the server by phone
 * number, so every registration or reset first asks for a code and then reads it through sms.
 * State between launches lives in shared preferences: the tutorial flag written by seenTutorial,
 * and the remembered user and token that decide whether a launch goes to the tabs. Each test uses
 * its own phone number.
 */
package com.altalix.smartlock.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.ForgetPwdActivity;
import com.altalix.smartlock.activity.H5ProtocolActivity;
import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.Rd3RegisterActivity;
import com.altalix.smartlock.activity.RegisterActivity;
import com.altalix.smartlock.activity.TutorialActivity;
import com.altalix.smartlock.activity.UserInfoActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.fragment.MeFragment;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.models.RegisterModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.wxapi.WXEntryActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the account jobs, each from the launcher: tutorial, log in, register, forgotten password, WeChat, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void registerThenLoginThroughTheServer() throws Exception {
		AppTestSupport.server();
		// RequestBuilder is used directly here, with no screen, to check the server's register and
		// login answers.
		RequestBuilder api = new RequestBuilder(RuntimeEnvironment.getApplication());
		// requestCode must come before register, because register sends the code the server
		// generated for this phone.
		api.requestCode("16", "13910000001", Constants.CLIENT_TYPE);
		String code = AppTestSupport.server().lastSmsCode("13910000001");
		RegisterModel registered = new Gson().fromJson(
				api.register("13910000001", "secret1", "110101199003071234", code, "nick", Constants.CLIENT_TYPE), RegisterModel.class);
		// The test expects result_code 6 from register and 7 from login; any other code fails it.
		assertEquals(6, registered.data.result_code);
		LoginModel login = new Gson().fromJson(
				api.login("13910000001", "imei", "secret1", Constants.REGISTER_TYPE, Constants.CLIENT_TYPE), LoginModel.class);
		assertEquals(7, login.data.result_code);
		// Matching ucodes show that login reached the account register created.
		assertEquals(registered.data.ucode, login.data.ucode);
	}

	@Test
	public void loginOpensTheTabsAndSavesTheUser() throws Exception {
		MainActivity main = AppTestSupport.login("13910000002", "secret2");
		Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
		assertNotNull(tab);
		assertEquals(NBLockFragment.class, tab.getClass());
		// KEY_TOKEN holds the ucode, which is also the key DbHelper uses to find the stored login
		// row.
		String ucode = PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null);
		assertEquals("13910000002", new DbHelper(main).getLoginData(ucode).phone);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		// A first login makes this phone a known account, so the wrong password below is checked
		// against a real one; finishing the tabs leaves room for a fresh form.
		AppTestSupport.login("13910000003", "secret3").finish();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etName)).setText("");
		login.findViewById(R.id.btnLogin).performClick();
		// An empty phone field is refused with the phone_null toast.
		assertEquals(login.getString(R.string.phone_null), AppTestSupport.waitForToast());
		((EditText) login.findViewById(R.id.etName)).setText("13910000003");
		((EditText) login.findViewById(R.id.etPwd)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// The wrong-password toast is awaited with waitFor rather than asserted at once, so it may
		// arrive after the click returns.
		AppTestSupport.waitFor(() -> login.getString(R.string.error_pwd).equals(
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theTutorialShowsThreePagesOnceThenTheLoginForm() throws Exception {
		AppTestSupport.server();
		LoginActivity first = launch();
		// With the tutorial flag unset, the launched form finishes straight away and starts the
		// tutorial.
		assertTrue(first.isFinishing());
		TutorialActivity tutorial = AppTestSupport.follow(first, TutorialActivity.class);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// The indicator is selected by the pager's page-change handling, so the test polls for it
		// instead of asserting right after setCurrentItem.
		AppTestSupport.waitFor(() -> tutorial.findViewById(R.id.ivIndicator2).isSelected());
		// The step image is looked up inside the pager, whose pages hold it.
		pager.findViewById(R.id.ivStep2).performClick();
		LoginActivity login = AppTestSupport.follow(tutorial, LoginActivity.class);
		assertFalse(login.isFinishing());
		// A second launch no longer finishes, so the tutorial shows only once.
		assertFalse(launch().isFinishing());
	}

	@Test
	public void aRememberedLoginGoesStraightToTheTabs() throws Exception {
		// registerOnServer also marks the tutorial seen, so the launch below shows the form rather
		// than finishing.
		registerOnServer("13910000004", "secret4");
		LoginActivity login = launch();
		type(login, R.id.etName, "13910000004");
		type(login, R.id.etPwd, "secret4");
		((CheckBox) login.findViewById(R.id.rdRember)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.follow(login, MainActivity.class);
		LoginActivity again = launch();
		// The relaunched form finishes at once and starts MainActivity, with no typing.
		assertTrue(again.isFinishing());
		AppTestSupport.follow(again, MainActivity.class);
	}

	@Test
	public void registerAPhoneThenLogInWithIt() throws Exception {
		String phone = "13910000005";
		AppTestSupport.server();
		// Without the flag the launch would finish into the tutorial and the register button would
		// not be on a live form.
		seenTutorial();
		LoginActivity login = launch();
		login.findViewById(R.id.btnRegister).performClick();
		RegisterActivity register = AppTestSupport.follow(login, RegisterActivity.class);
		register.findViewById(R.id.tvProtocol).performClick();
		H5ProtocolActivity protocol = AppTestSupport.follow(register, H5ProtocolActivity.class);
		// The protocol screen opens over the register form, which stays usable, so typing
		// continues on register.
		assertEquals(register.getString(R.string.h5_regprotocol), text(protocol, R.id.tvTitle));
		type(register, R.id.etPhone, phone);
		register.findViewById(R.id.btnTime).performClick();
		// The code request is asynchronous; the test polls until the server holds a code for this
		// phone.
		AppTestSupport.waitFor(() -> sms(phone) != null);
		type(register, R.id.etPwd1, "secret5");
		type(register, R.id.etCaptcha, sms(phone));
		register.findViewById(R.id.btnNext1).performClick();
		// After btnNext1 the test waits for viewReg3, the nickname panel; the WeChat flow below
		// also passes viewReg2.
		AppTestSupport.waitFor(() -> register.findViewById(R.id.viewReg3).getVisibility() == View.VISIBLE);
		type(register, R.id.etNick, "newcomer");
		register.findViewById(R.id.btnNext3).performClick();
		AppTestSupport.waitFor(register::isFinishing);
		// The success toast is checked only once the register screen has finished.
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// Robolectric does not hand results back by itself, so the register screen's result code
		// and intent are passed to the form's onActivityResult, which fills in the phone.
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals(phone, text(login, R.id.etName));
		type(login, R.id.etPwd, "secret5");
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.follow(login, MainActivity.class);
	}

	@Test
	public void aTakenPhoneOffersToLogInWithIt() throws Exception {
		registerOnServer("13910000006", "secret6");
		LoginActivity login = launch();
		login.findViewById(R.id.btnRegister).performClick();
		RegisterActivity register = AppTestSupport.follow(login, RegisterActivity.class);
		type(register, R.id.etPhone, "13910000006");
		register.findViewById(R.id.btnTime).performClick();
		// The phone is already taken, so asking for a code brings up a dialog; the wait covers
		// both the dialog and its inflated right button.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnRight) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		// The dialog's right button finishes the register screen at once, with no further wait.
		assertTrue(register.isFinishing());
		// Clearing the name first proves the result, not leftover text, puts the phone back.
		type(login, R.id.etName, "");
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals("13910000006", text(login, R.id.etName));
	}

	@Test
	public void aForgottenPasswordIsResetThenLogsIn() throws Exception {
		String phone = "13910000007";
		registerOnServer(phone, "secret7");
		// The registration code is kept so the wait below can tell when the reset's new code has
		// arrived.
		String oldCode = sms(phone);
		LoginActivity login = launch();
		login.findViewById(R.id.tvForget).performClick();
		ForgetPwdActivity forget = AppTestSupport.follow(login, ForgetPwdActivity.class);
		type(forget, R.id.etPhone, phone);
		forget.findViewById(R.id.btnTime).performClick();
		// Polls until the server's latest code for the phone differs from the registration one.
		AppTestSupport.waitFor(() -> !oldCode.equals(sms(phone)));
		type(forget, R.id.etCaptcha, sms(phone));
		type(forget, R.id.etPwd1, "renewed7");
		forget.findViewById(R.id.btnNext3).performClick();
		AppTestSupport.waitFor(forget::isFinishing);
		// The reset toast is checked after the screen finishes; login then uses the new password.
		assertEquals(forget.getString(R.string.restet_ok), ShadowToast.getTextOfLatestToast());
		type(login, R.id.etName, phone);
		type(login, R.id.etPwd, "renewed7");
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.follow(login, MainActivity.class);
	}

	@Test
	public void logOutFromTheMeTabReturnsToTheLoginForm() throws Exception {
		MainActivity main = AppTestSupport.login("13910000008", "secret8");
		main.findViewById(R.id.rbMe).performClick();
		// The tab switch replaces the fragment in linearlayout asynchronously, hence the wait for
		// MeFragment.
		AppTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.linearlayout) instanceof MeFragment);
		main.findViewById(R.id.llUser).performClick();
		UserInfoActivity info = AppTestSupport.follow(main, UserInfoActivity.class);
		info.findViewById(R.id.btnLoginOut).performClick();
		// The logout dialog is confirmed with its right button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		LoginActivity login = AppTestSupport.follow(info, LoginActivity.class);
		assertFalse(login.isFinishing());
		// Logging out also finishes the tabs beneath, and the stored user id is gone.
		assertTrue(main.isFinishing());
		assertNull(PreferenceUtils.getString2(login, Constants.KEY_USER_ID, null));
	}

	@Test
	public void aLoginElsewhereForcesANewLogin() throws Exception {
		MainActivity main = AppTestSupport.login("13910000009", "secret9");
		// Sending this action makes MainActivity start the login form with the other-login dialog,
		// finish itself and clear the stored user id, as the asserts check.
		main.sendBroadcast(new Intent("com.altalix.smarlock.JPUSH_OTHER_LOGIN"));
		LoginActivity login = AppTestSupport.follow(main, LoginActivity.class);
		// The dialog's text is read through its own decor view, not the activity's.
		assertEquals(login.getString(R.string.other_login_content), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvContent));
		assertTrue(main.isFinishing());
		assertNull(PreferenceUtils.getString2(login, Constants.KEY_USER_ID, null));
	}

	@Test
	public void aNewWechatUserRegistersAPhoneThenSignsInAgainToTheSameAccount() throws Exception {
		String phone = "13910000010";
		AppTestSupport.server();
		seenTutorial();
		Rd3RegisterActivity rd3 = wechat(Rd3RegisterActivity.class);
		// WeChat's answer reaches Rd3RegisterActivity as the WXTDO extra, which contains an
		// openid.
		assertTrue(rd3.getIntent().getStringExtra("WXTDO").contains("openid"));
		type(rd3, R.id.etPhone, phone);
		rd3.findViewById(R.id.btnTime).performClick();
		AppTestSupport.waitFor(() -> sms(phone) != null);
		type(rd3, R.id.etPwd1, "secret10");
		type(rd3, R.id.etCaptcha, sms(phone));
		rd3.findViewById(R.id.btnNext1).performClick();
		// Unlike phone registration, this path passes the ID-number panel viewReg2 before the
		// nickname panel.
		AppTestSupport.waitFor(() -> rd3.findViewById(R.id.viewReg2).getVisibility() == View.VISIBLE);
		type(rd3, R.id.etIdNum, "110101199003071234");
		rd3.findViewById(R.id.btnNext2).performClick();
		AppTestSupport.waitFor(() -> rd3.findViewById(R.id.viewReg3).getVisibility() == View.VISIBLE);
		type(rd3, R.id.etNick, "wechatter");
		rd3.findViewById(R.id.btnNext3).performClick();
		// Finishing the last panel logs straight in and stores the phone under KEY_PHONE.
		MainActivity main = AppTestSupport.follow(rd3, MainActivity.class);
		assertEquals(phone, PreferenceUtils.getString2(main, Constants.KEY_PHONE, null));
		// signed out, the phone's WeChat (the same WeChat user) signs straight in to that account
		String uid = PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null);
		main.logout();
		// The form that logout starts must come up before WeChat is tapped again.
		AppTestSupport.follow(main, LoginActivity.class);
		// wechat itself asserts that the form goes straight to MainActivity this time.
		assertEquals(uid, PreferenceUtils.getString2(wechat(MainActivity.class), Constants.KEY_USER_ID, null));
	}

	// ---- helpers ----

	/** Taps WeChat on the login form; WeChat answers through WXEntryActivity, and the form goes on to {@code next}. */
	private static <T extends Activity> T wechat(Class<T> next) {
		// The controller is kept because WeChat's reply is delivered to this same form as a new
		// intent.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		login.findViewById(R.id.ivWechat).performClick();
		WXEntryActivity entry = AppTestSupport.follow(login, WXEntryActivity.class);
		// A one-element array lets the lambda store the intent WXEntryActivity starts;
		// getNextStartedActivity removes it from the queue as it is read.
		Intent[] back = new Intent[1];
		AppTestSupport.waitFor(() -> (back[0] = shadowOf(entry).getNextStartedActivity()) != null);
		// newIntent hands WeChat's reply to the running form, as when WeChat returns to an
		// activity already open.
		controller.newIntent(back[0]);
		// The form decides from that reply which screen comes next, and follow asserts it is next.
		return AppTestSupport.follow(login, next);
	}

	private static LoginActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Built with the real launcher intent, so the form runs its tutorial and remembered-login
		// checks as on a home-screen launch.
		return Robolectric.buildActivity(LoginActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	private static void seenTutorial() {
		// commit writes synchronously, so the next launch already sees firstRun false and does not
		// finish into the tutorial.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.TUTORIAL_DONE, Context.MODE_PRIVATE)
				.edit().putBoolean("firstRun", false).commit();
	}

	/** Registers the phone on the stand-in server and marks the tutorial seen. */
	private static void registerOnServer(String phone, String password) throws Exception {
		RequestBuilder api = new RequestBuilder(RuntimeEnvironment.getApplication());
		// The code must be requested first; register sends it, read back by sms.
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		api.register(phone, password, "110101199003071234", sms(phone), "tester", Constants.CLIENT_TYPE);
		seenTutorial();
	}

	private static String sms(String phone) {
		try {
			// Returns null until a code exists for the phone, which the waits above rely on.
			return AppTestSupport.server().lastSmsCode(phone);
		} catch (java.io.IOException e) {
			// IOException is wrapped in an unchecked error, so sms can be called inside waitFor
			// lambdas without a throws clause.
			throw new AssertionError(e);
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		// The lookup goes through the window's decor view; the View overload does the same search
		// inside dialogs.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		// The view with this id must be a TextView, or the cast fails.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
