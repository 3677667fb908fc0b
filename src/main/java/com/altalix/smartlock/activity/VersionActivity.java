/*
 * Displays the installed app's version name, read from MyApplication.appInfo, and handles taps on
 * the back arrow and the about row.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.application.MyApplication;

public class VersionActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView backImage, appIconView;
	private TextView titleView, versionView;
	private RelativeLayout checkUpdateLayout, aboutLayout;
	private String versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		setCurrentActivity(this);
		
		// Views are bound before the version text and listeners are set, since both use them.
		bindViews();
		showVersion();
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		backImage.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.menu_version);
		backImage = (ImageView) findViewById(R.id.ivBack);
		appIconView = (ImageView) findViewById(R.id.ivAppIcon);
		versionView = (TextView) findViewById(R.id.tvVersion);
		checkUpdateLayout = (RelativeLayout) findViewById(R.id.rlCheckNewVersion);
		aboutLayout = (RelativeLayout) findViewById(R.id.rlAboutUs);
	}

	/**
	 * 显示本app的版本号
	 */
	private void showVersion() {
		// Replaces the {appVersion} placeholder in the app_version string with the version name.
		versionName = MyApplication.appInfo.versionName;
		String version = getString(R.string.app_version).replace(
				"{appVersion}", versionName);
		versionView.setText(version);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.rlAboutUs:
			// The launchIntent field is reused, and its target class is set again on each tap.
			launchIntent.setClass(this, AboutUsActivity.class);
			startActivity(launchIntent);
			break;
		default:
			break;
		}
	}
}
