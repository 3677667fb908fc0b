/*
 * Offers three ways to bind a lock and opens the matching screen for each. The standalone option
 * first makes sure the camera permission is held, then broadcasts BLE_DOALONELOCK with state 0 and
 * opens MipcaActivityCapture with myPageTag -1. The box and NB options open their binding screens
 * through CommonUtils.openActivity. On API 23 and later, a missing camera permission holds back
 * the scanner launch until onRequestPermissionsResult reports a grant.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.util2.CommonUtils;

public class SelectLockTypeActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleView;
	private ImageView backView;
	private LinearLayout aloneBindLayout;
	private LinearLayout netBindLayout;

	/**
	 * Request code that ties requestPermissions to onRequestPermissionsResult; because it is a
	 * final int set from a constant, it can serve as a switch case label there.
	 */
	private final int permissionRequestCode = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind2_select_lock_type);
		setCurrentActivity(SelectLockTypeActivity.this);
		// Despite its name, this looks up the views and sets the title; it must run before
		// setListeners, which uses the fields it fills.
		resetAdminPwdFlags();
		setListeners();
	}

	private void resetAdminPwdFlags() {
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.locktype_bind_title);
		backView = (ImageView) findViewById(R.id.ivBack);
		aloneBindLayout = (LinearLayout) findViewById(R.id.llAloneBind);
		netBindLayout = (LinearLayout) findViewById(R.id.llNetBind);
	}

	private void setListeners() {
		backView.setOnClickListener(this);
		aloneBindLayout.setOnClickListener(this);
		netBindLayout.setOnClickListener(this);
		findViewById(R.id.btnNBLock).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.llAloneBind:
			//单锁注册－>扫描
			Log.e("TAG","1212112123131313131332313123123123");
			// Runtime permissions exist only from API 23; on older versions the camera permission
			// is granted at install, so the scanner opens directly.
			if (Build.VERSION.SDK_INT >= 23) {
				if (SelectLockTypeActivity.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.CAMERA},permissionRequestCode);
				}else {
					// launchIntent is inherited from BaseActivity and reused, so setClass and the
					// myPageTag extra replace earlier values held in it.
					sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK",0);
					launchIntent.setClass(this, MipcaActivityCapture.class);
					launchIntent.putExtra("myPageTag",-1);
					startActivity(launchIntent);
				}
			}else {
				sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK",0);
				launchIntent.setClass(this, MipcaActivityCapture.class);
				launchIntent.putExtra("myPageTag",-1);
				startActivity(launchIntent);
			}

			break;
		case R.id.llNetBind:
			//盒子注册
			CommonUtils.openActivity(Bind2BoxListActivity.class, true);
			break;
		case R.id.btnNBLock:
			CommonUtils.openActivity(BindNBLockActivity.class, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case permissionRequestCode :
				// An empty grantResults array, which Android delivers when the request is
				// interrupted, counts as a denial and shows the toast asking the user to enable
				// the camera in settings.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					sendBroadcastWithState("com.altalix.smartlock.BLE_DOALONELOCK",0);
					launchIntent.setClass(this, MipcaActivityCapture.class);
					launchIntent.putExtra("myPageTag",-1);
					startActivity(launchIntent);
				}else {
					CommonUtils.showToast(SelectLockTypeActivity.this,"相机权限已被禁止,请在设置中打开");
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
