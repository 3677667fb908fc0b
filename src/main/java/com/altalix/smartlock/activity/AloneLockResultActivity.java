/*
 * Shows the outcome of binding a lock, choosing the success or failure panel from the "myPageTag"
 * extra: 1 means success, and any other value, including a missing one (default 0), means failure.
 * The OK and fail buttons return to MainActivity. Rebind requires a network connection; it stops
 * the BLE service, sets waitingBindResult and opens the bind-scan screen.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

public class AloneLockResultActivity extends BaseActivity implements
		View.OnClickListener {

	private int pageTag;

	private TextView titleView;
	private ImageView backView;
	private LinearLayout bindOkLayout, bindFailLayout;
	private Button okButton, failButton, rebindButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alonelock_result);
		setCurrentActivity(this);
		initViews();
		// Runs after initViews because it writes to titleView and both panel layouts.
		resetAdminPwdFlags();
		bindListeners();
	}

	private void resetAdminPwdFlags() {
		Intent intent = getIntent();
		pageTag = intent.getIntExtra("myPageTag", 0);
		if (pageTag == 1) {
			titleView.setText(R.string.bind_ok);
			setPanelVisibility(View.VISIBLE, View.GONE);
		} else {
			titleView.setText(R.string.bind_fail);
			setPanelVisibility(View.GONE, View.VISIBLE);
		}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		backView = (ImageView) findViewById(R.id.ivBack);
		backView.setVisibility(View.GONE);
		bindOkLayout = (LinearLayout) findViewById(R.id.llBindOK);
		bindFailLayout = (LinearLayout) findViewById(R.id.llBindFail);
		okButton = (Button) findViewById(R.id.btnOK_lock);
		failButton = (Button) findViewById(R.id.btnFail_lock);
		rebindButton = (Button) findViewById(R.id.btnRebind_lock);
	}

	private void bindListeners() {
		okButton.setOnClickListener(this);
		failButton.setOnClickListener(this);
		rebindButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK_lock:
			backTotheMainPage(1);// 去主页
			break;
		case R.id.btnFail_lock:
			backTotheMainPage(-1);// 去主页
			break;
		case R.id.btnRebind_lock:
			// Without a network it only shows a toast and stays on this screen.
			boolean network = NetworkUtils.isNetworkAvailable(this);
			if (network) {
				stopBleService();
				Constants.waitingBindResult = true;// 标记重新绑定操作
				CommonUtils.openActivity(AloneLockBindScanActivity.class, true);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				this.finish();
			} else {
				CommonUtils.showToast(AloneLockResultActivity.this,
						getString(R.string.check_network));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears waitingBindResult and opens MainActivity through launchIntent; only id 1 adds the
	 * PAGE_MAIN extra, so -1 launches it without one.
	 */
	private void backTotheMainPage(int id) {
		Constants.waitingBindResult = false;
		launchIntent.setClass(AloneLockResultActivity.this,
				MainActivity.class);
		if (id == 1) {
			launchIntent.putExtra("myPageTag",
					Constants.PAGE_MAIN);
		}
		startActivity(launchIntent);
		this.finish();
	}

	private void setPanelVisibility(int okVisibility, int failVisibility) {
		bindOkLayout.setVisibility(okVisibility);
		bindFailLayout.setVisibility(failVisibility);
	}
}
