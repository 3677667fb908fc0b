package com.altalix.smartlock.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.models.LoginModel;
import com.altalix.smartlock.models.RegisterModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void registerThenLoginThroughTheServer() throws Exception {
		AppTestSupport.server();
		RequestBuilder api = new RequestBuilder(RuntimeEnvironment.getApplication());
		api.requestCode("16", "13800000001", Constants.CLIENT_TYPE);
		String code = AppTestSupport.server().lastSmsCode("13800000001");
		RegisterModel registered = new Gson().fromJson(
				api.register("13800000001", "secret1", "110101199003071234", code, "nick", Constants.CLIENT_TYPE), RegisterModel.class);
		assertEquals(6, registered.data.result_code);
		LoginModel login = new Gson().fromJson(
				api.login("13800000001", "imei", "secret1", Constants.REGISTER_TYPE, Constants.CLIENT_TYPE), LoginModel.class);
		assertEquals(7, login.data.result_code);
		assertEquals(registered.data.ucode, login.data.ucode);
	}

	@Test
	public void loginOpensTheTabsAndSavesTheUser() throws Exception {
		MainActivity main = AppTestSupport.login("13800000002", "secret2");
		Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
		assertNotNull(tab);
		assertEquals(NBLockFragment.class, tab.getClass());
		String ucode = PreferenceUtils.getString2(main, Constants.KEY_TOKEN, null);
		assertEquals("13800000002", new DbHelper(main).getLoginData(ucode).phone);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
		AppTestSupport.login("13800000003", "secret3").finish();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etName)).setText("");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.phone_null), AppTestSupport.waitForToast());
		((EditText) login.findViewById(R.id.etName)).setText("13800000003");
		((EditText) login.findViewById(R.id.etPwd)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		AppTestSupport.waitFor(() -> login.getString(R.string.error_pwd).equals(
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}
}
