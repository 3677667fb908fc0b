/*
 * Lets the user choose between binding a lock and binding a box, opening SelectLockTypeActivity or
 * Bind2BoxTip1Activity through CommonUtils.openActivity. The back image closes the screen.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;

/**
 * 选择绑定锁或盒子
 */
public class Bind2SelectTypeActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView backImage;
	private TextView titleView;
	private ImageView bindLockImage;
	private ImageView bindBoxImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_selecttype);
		setCurrentActivity(this);
		// Despite its name, this only looks up the views and sets the title; it must run before
		// setListeners, which uses those views.
		resetAdminPwdFlags();
		setListeners();
	}

	private void resetAdminPwdFlags() {
		backImage = (ImageView) findViewById(R.id.ivBack);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.title_devType);
		bindLockImage = (ImageView) findViewById(R.id.ivBindLock);
		bindBoxImage = (ImageView) findViewById(R.id.ivBindBox);
	}

	private void setListeners() {
		bindLockImage.setOnClickListener(this);
		bindBoxImage.setOnClickListener(this);
		backImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBindLock:
			CommonUtils.openActivity(SelectLockTypeActivity.class, true);
			break;
		case R.id.ivBindBox:
			CommonUtils.openActivity(Bind2BoxTip1Activity.class, true);
			break;
		case R.id.ivBack:
			finish();
			break;
		default:
			break;
		}
	}
}
