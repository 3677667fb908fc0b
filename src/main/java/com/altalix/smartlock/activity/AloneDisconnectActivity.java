/*
 * Shown when the standalone lock has disconnected, it offers a way back to the main screen or a
 * rescan. The back icon clears the two static alone-lock flags, opens MainActivity and closes. The
 * rescan row stops the BLE service, opens the scan screen with a fade and sets both flags to true.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

public class AloneDisconnectActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;
	private TextView titleView;
	private LinearLayout rescanLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alone_disconnect);
		resetAdminPwdFlags();
		setListeners();
	}

	/**
	 * Binds the title and the two clickable views, and must run before setListeners, which uses
	 * them.
	 */
	private void resetAdminPwdFlags() {
		backButton = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.dev_disconnect);
		rescanLayout = (LinearLayout) findViewById(R.id.llRescan);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		rescanLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			Constants.aloneScanning = false;
			Constants.aloneLockUnlock = false;
			CommonUtils.openActivity(MainActivity.class, true);
			finish();
			break;
		case R.id.llRescan:

			// The flags are set to true only after the scan screen has been started.
			stopBleService();
			launchIntent.setClass(AloneDisconnectActivity.this, AloneReqDetailScanActivity.class);
			startActivity(launchIntent);
			Constants.aloneLockUnlock = true;
			Constants.aloneScanning = true;
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			finish();

			break;
		}
	}
	
}
