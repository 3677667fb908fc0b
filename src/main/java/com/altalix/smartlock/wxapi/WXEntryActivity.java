/*
 * Receives the intent WeChat sends back after a login authorisation and passes it to the SDK,
 * which calls onReq or onResp here. The activity finishes at once and shows nothing of its own.
 */
package com.altalix.smartlock.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altalix.smartlock.activity.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信授权回调: 把授权码交给登录页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only an authorisation response with error code 0 is forwarded; anything else ends here
		// silently.
		if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("wxCode", ((SendAuth.Resp) resp).code);
			// Brings back an existing LoginActivity, clearing screens above it, instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
