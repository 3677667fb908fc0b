/*
 * Hosts the three-tab home screen and a one-time lookup of the device's location. onCreate
 * registers a LocationReceiver with a Baidu LocationClient, inflates the layout, shows the first
 * tab, and then configures and starts the client. The first non-null fix copies province, city and
 * district into this activity and into static ActionConstants fields, then stops the client. Tab
 * clicks go through the radio group listener into selectTab, which swaps in a new fragment, but
 * only while Constants.unlockFinished is true. The static resumed flag tracks whether the screen
 * is in the foreground, and the back key must be pressed twice within two seconds to exit.
 */
package com.altalix.smartlock.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.altalix.smartlock.R;
import com.altalix.smartlock.fragment.DevFragment;
import com.altalix.smartlock.fragment.MeFragment;
import com.altalix.smartlock.fragment.NBLockFragment;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.ToastUtils;
import com.lidroid.xutils.util.LogUtils;

public class MainActivity extends BaseActivity {
    /**
     * True only between onResume and onPause; static, so other classes can read it without holding
     * this activity.
     */
    public static boolean resumed = false;
    public static int currentTab = 0;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private long lastBackPressTime;
    private RadioGroup tabGroup;
    private RadioButton nbDevRadio;
    private RadioButton devRadio;
    private RadioButton meRadio;

    /**
     * These stay null until LocationReceiver gets its first non-null fix.
     */
    public String province;
    public String city;
    public String district;
    private LocationClient locationClient = null;
    private BDLocationListener locationListener = null;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The listener is registered before start() is called at the end of onCreate, so the
        // receiver is already in place when the first fix arrives.
        locationClient = new LocationClient(getApplicationContext());
        locationListener = new LocationReceiver();
        locationClient.registerLocationListener(locationListener);
        setContentView(R.layout.activity_main);
        LogUtils.e("主页打开");
        setCurrentActivity(MainActivity.this);
        initViews();
        // Shows NBLockFragment directly, without going through the radio group's checked state.
        selectTab(0);
        // High-accuracy mode, bd09ll coordinates and a 5000 ms scan span, so fixes repeat every 5
        // seconds until the receiver stops the client. Address details are requested so that
        // province and city are filled in.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    /**
     * @return true 为打开
     */
    public static boolean isLocationEnabled(Context context) {
        // Either provider is enough: GPS off with network on still returns true. Runtime
        // permissions are not checked here.
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void initViews() {
        tabGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
        nbDevRadio = (RadioButton) this.findViewById(R.id.rbNBDev);
        devRadio = (RadioButton) this.findViewById(R.id.rbDev);
        meRadio = (RadioButton) this.findViewById(R.id.rbMe);
        // Fires on every change of the checked button, including changes the else branch makes
        // itself.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // switching tabs is blocked while the door is being opened
                if (Constants.unlockFinished) {
                    // The child position becomes the tab index (0 = NB lock, 1 = devices, 2 = me),
                    // so this depends on the order of the buttons in the layout.
                    for (int i = 0; i < tabGroup.getChildCount(); i++) {
                        if (((RadioButton) group.getChildAt(i)).isChecked()) {
                            selectTab(i);
                            break;
                        }
                    }
                } else {
                    // While an unlock is in progress, the checked button is forced back to the
                    // device button and the shown fragment is left unchanged.
                    ToastUtils.showToast("开门中，请稍候再试");
                    devRadio.setChecked(true);
                    nbDevRadio.setChecked(false);
                    meRadio.setChecked(false);
                }
            }
        });
    }

    /**
     * Each call builds a new fragment instance, so no fragment state survives a tab switch.
     * Indices other than 0 to 2 do nothing.
     */
    public void selectTab(int index) {
        switch (index) {
            case 0:
                showFragment(new NBLockFragment());
                break;
            case 1:
                showFragment(new DevFragment());
                break;
            case 2:
                showFragment(new MeFragment());
                break;
            default:
                break;
        }
    }

    /**
     * replace removes whatever fragment is in the container. The transaction is not added to the
     * back stack, so back never steps through tabs.
     */
    private void showFragment(Fragment frag) {
        FragmentTransaction dm = getSupportFragmentManager().beginTransaction();
        dm.replace(R.id.linearlayout, frag);
        dm.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: last press at 10000 ms and a press at 11500 ms gives 1500 ≤ 2000, so the
            // app exits. A press at 12500 ms instead gives 2500 > 2000, so the toast shows again
            // and the timestamp resets.
            if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
                CommonUtils.showToast(this, getString(R.string.exist_twice));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                app.exit();
                finish();
            }
            // The back key is consumed in both branches, so the default finish never runs here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isStarted is checked because the receiver may already have stopped the client after its
        // first fix.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            if (locationClient.isStarted())
                locationClient.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1. If a provider is now enabled and coarse location is not
        // granted, it asks for coarse and fine location with the same code. If no provider is
        // enabled, the activity closes.
        if (requestCode == 1) {
            if (isLocationEnabled(getApplicationContext())) {
                Log.i("fang", " request location permission success");
                if (android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    // The rationale check runs right after the request is made. The toast shows
                    // only when the system reports that an explanation is due.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        CommonUtils.showToast(getApplicationContext(), "需要读取权限");
                    }
                }
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Receives fixes from locationClient on the schedule set in onCreate.
     */
    public class LocationReceiver implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null) {
                double latitude = bdLocation.getLatitude();
                double longitude = bdLocation.getLongitude();
                province = bdLocation.getProvince();
                city = bdLocation.getCity();
                district = bdLocation.getStreet();
                Log.i("Tag", "province:" + province + "city:" + city + " district:" + district + " latitude:" + latitude + " longitude:" + longitude + "---");
                // The values are mirrored into static ActionConstants fields so they can be read
                // outside this activity.
                ActionConstants.province = province;
                ActionConstants.city = city;
                ActionConstants.district = district;
                // Stopping after the first non-null fix ends the 5-second periodic scan. Null
                // results are ignored, so scanning continues until a real fix arrives.
                if (locationClient.isStarted())
                    locationClient.stop();

            }
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }
    }
}
