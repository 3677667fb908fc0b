package com.altalix.smartlock.btlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import com.altalix.smartlock.AppTestSupport;
import com.altalix.smartlock.BleLockTestSupport;
import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AloneReqDetailScanActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.activity.OpenActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.stub.BleLockStub;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {

	@Test
	public void openFromList() throws Exception {
		ShadowLog.stream = System.out;
		BleLockTestSupport.reset();
		BleLockStub lock = BleLockTestSupport.install(new BleLockStub("0111110000000000000001123456"));
		lock.idleMillis = 8000;
		AppTestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		RequestBuilder api = new RequestBuilder(app);
		String phone = "13960000001";
		api.requestCode("16", phone, Constants.CLIENT_TYPE);
		String ucode = JsonParser.parseString(api.register(phone, "pw1234", "110101199003071234",
				AppTestSupport.server().lastSmsCode(phone), "tester", Constants.CLIENT_TYPE))
				.getAsJsonObject().getAsJsonObject("data").get("ucode").getAsString();
		System.out.println("box " + api.bindBox("1", ucode, "0111010000000000000002123456", Constants.CLIENT_TYPE));
		String task = api.bindLock("2", ucode, null, lock.qrCode, "135790", 0, Constants.CLIENT_TYPE, null);
		int taskid = JsonParser.parseString(task).getAsJsonObject().getAsJsonObject("data").get("result_data").getAsInt();
		System.out.println("lock " + api.queryBindState("38", ucode, lock.qrCode, taskid, Constants.CLIENT_TYPE));
		MainActivity main = AppTestSupport.login(phone, "pw1234");
		lock.addUser(PreferenceUtils.getString2(main, Constants.KEY_USER_ID, null));
		BleLockTestSupport.runFor(2000);
		main.findViewById(R.id.rbDev).performClick();
		BleLockTestSupport.runFor(500);
		ListView list = (ListView) main.findViewById(R.id.lvDevice);
		System.out.println("users " + lock.users + " written " + lock.written + " key " + lock.aesKey + " app " + Constants.aesLockKey);
		for (String w : lock.written) System.out.println("dec " + com.altalix.smartlock.util2.AesUtils.decrypt(lock.aesKey, w.substring(6)));
		main.findViewById(R.id.tvRefreshDev).performClick();
		BleLockTestSupport.runUntil(() -> { System.out.println("COUNT " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()) + " " + list); return list.getAdapter() != null && list.getAdapter().getCount() == 2;});
		int box = ((com.altalix.smartlock.models.GetDevListModel) list.getAdapter().getItem(0)).etype == 1 ? 0 : 1;
		list.getAdapter().getView(box, null, list).findViewById(R.id.btnOpen).performClick();
		AloneReqDetailScanActivity scan = BleLockTestSupport.follow(main, AloneReqDetailScanActivity.class);
		OpenActivity open = BleLockTestSupport.follow(scan, OpenActivity.class);
		open.findViewById(R.id.ivIcon).performClick();
		BleLockTestSupport.runUntil(() -> lock.opened == 1);
		BleLockTestSupport.runFor(500);
		System.out.println("written " + lock.written);
		assertEquals(R.drawable.open_lock_ok, shadowOf(((android.widget.ImageView) open.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
	}
}
