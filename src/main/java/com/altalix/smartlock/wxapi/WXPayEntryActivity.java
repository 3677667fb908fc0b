/*
 * Shows the outcome of a WeChat payment: the SDK hands the returned intent to this activity, and
 * onResp writes a success or failure text into tvState, while the back icon closes the screen.
 */
package com.altalix.smartlock.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调: 显示支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_result);
		((TextView) findViewById(R.id.tvTitle)).setText("支付结果");
		resultView = (TextView) findViewById(R.id.tvState);
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs after setContentView, so resultView exists when onResp fills it.
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Error code 0 shows the success text; any other code shows the failure text.
		if (resp.errCode == 0) {
			resultView.setText("支付成功");
		} else {
			resultView.setText("支付失败");
		}
	}
}
