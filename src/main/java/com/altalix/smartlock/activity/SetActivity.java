/*
 * Settings menu whose back icon closes the screen and whose notice and version rows open
 * NoticeActivity and VersionActivity through CommonUtils.startActivity.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;

public class SetActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView titleView;
	private RelativeLayout noticeLayout;
	private RelativeLayout versionLayout;
	private ImageView backView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		setCurrentActivity(SetActivity.this);
		// initViews must come first, because resetAdminPwdFlags, despite its name, only attaches
		// click listeners to the views that initViews looks up, and would hit null fields
		// otherwise.
		initViews();
		resetAdminPwdFlags();
	}

	private void resetAdminPwdFlags() {
		backView.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.menu_set);
		backView = (ImageView) findViewById(R.id.ivBack);
		noticeLayout = (RelativeLayout) findViewById(R.id.rlNotice);
		versionLayout = (RelativeLayout) findViewById(R.id.rlVersion);
	}

	@Override
	public void onClick(View v) {
		// Only the three views given this listener reach here; any other id falls through the
		// switch without action.
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.rlNotice:
			CommonUtils.startActivity(NoticeActivity.class);
			break;
		case R.id.rlVersion:
			CommonUtils.startActivity(VersionActivity.class);
			break;
		}
	}
	
}
