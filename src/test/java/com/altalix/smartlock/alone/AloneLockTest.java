package com.altalix.smartlock.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.BleLockTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AloneLockDetailActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.PayActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.wxapi.WXPayEntryActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 7.4-7.7, 8.2-8.3: the stand-alone BLE lock from tab 0. */
@RunWith(RobolectricTestRunner.class)
public class AloneLockTest {
	static final String PWD = "secret7";

	BleLockStub lock;
	MainActivity main;

	/**
	 * Registers {@code phone}, binds a stand-alone lock to it on the server and on the lock (as
	 * the bind screens do), logs in and waits until tab 0 shows the lock.
	 */
	MainActivity withLock(String phone) throws Exception {
		ShadowLog.stream = System.out;
		AppTestSupport.server();
		BleLockTestSupport.reset();
		lock = BleLockTestSupport.install(new BleLockStub("01111100" + phone.substring(1) + "0000161202"));
		RequestBuilder api = new RequestBuilder(RuntimeEnvironment.getApplication());
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		String ucode = JsonParser.parseString(api.register(phone, PWD, "110101199003071234",
				AppTestSupport.server().lastSmsCode(phone), "u" + phone.substring(7), Constants.CLIENT_TYPE))
				.getAsJsonObject().getAsJsonObject("data").get("ucode").getAsString();
		api.bindRoleWithRegion("57", ucode, lock.qrCode, "1", Constants.CLIENT_TYPE, "广东省", "深圳市", "科技园1号");
		main = AppTestSupport.login(phone, PWD);
		lock.addUser(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null));
		NBLockFragment home = (NBLockFragment) main.getSupportFragmentManager().findFragmentById(R.id.linearlayout);
		BleLockTestSupport.runUntil(() -> Constants.aloneLockId != null && lock.qrCode.contains(Constants.aloneLockId)
				&& !home.appPrefs.isShowing());
		return main;
	}

	/** Tab 0's settings row, once the lock is connected: the detail page. */
	AloneLockDetailActivity detail() {
		BleLockTestSupport.runUntil(() -> Constants.bleConnected);
		main.findViewById(R.id.llSet).performClick();
		AloneLockDetailActivity detail = BleLockTestSupport.follow(main, AloneLockDetailActivity.class);
		BleLockTestSupport.runUntil(() -> "已连接".equals(((TextView) detail.findViewById(R.id.lineText1)).getText().toString()));
		return detail;
	}

	@Test
	public void renewalOrderIsLeftUnpaid() throws Exception {
		withLock("13970000001");
		AloneLockDetailActivity detail = detail();
		detail.findViewById(R.id.llPay).performClick();
		PayActivity pay = BleLockTestSupport.follow(detail, PayActivity.class);
		assertEquals("0.01元", ((TextView) pay.findViewById(R.id.shouldpaymoney)).getText().toString());
		pay.findViewById(R.id.btnConfirm).performClick();
		WXPayEntryActivity result = BleLockTestSupport.follow(pay, WXPayEntryActivity.class);
		assertEquals("支付失败", ((TextView) result.findViewById(R.id.tvState)).getText().toString());
	}
}
