/*
 * Base class for the app's fragments. It builds a shared set of helpers in onCreate: a device
 * database, a Bluetooth scanner, a loading dialog, a request builder, Gson and a Handler. It also
 * offers common actions to subclasses. logout chains several of these: it broadcasts a disconnect,
 * clears stored credentials and local tables, resets the push alias, stops the Bluetooth service
 * and opens the login screen. The alias calls run on the shared Handler, and timeouts schedule
 * retries through the same callback.
 */
package com.altalix.smartlock.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.api.RequestBuilder;
import com.altalix.smartlock.application.MyApplication;
import com.altalix.smartlock.ble.BlueService;
import com.altalix.smartlock.ble.BluetoothScanner;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.dialog.LoadingDialog;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;

/**
 * description: 基础 fragment 放常用的实例化 和 常用的方法
 */
public class BaseFragment extends Fragment {

    //保存设备数据的数据库实例化
    public DbHelper deviceDb;
    //蓝牙扫描的实例化
    public BluetoothScanner bleManager;
    //意图类
    public Intent intent;
    /**
     * Holds a LoadingDialog for the host activity, created in initHelpers.
     */
    public LoadingDialog appPrefs;
    //网络请求实例化
    public RequestBuilder dataStore;
    //json转换的实例化
    public Gson gson;
    //Handler 发送消息
    public Handler handler;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every public helper field stays null until this runs, so subclasses can rely on them
        // only from onCreate onward, for example in onCreateView.
        initHelpers();
    }


      /**
     * 实例化 操作服务器 和 本地数据库的 对象
     */

    private void initHelpers() {
        deviceDb = new DbHelper(getActivity());
        bleManager = BluetoothScanner.getInstance(getActivity());
        intent = new Intent();
        appPrefs = new LoadingDialog(getActivity());
        dataStore = new RequestBuilder(getActivity());
        gson = new Gson();
        // Created during onCreate, so runnables posted to it run on the thread that created the
        // fragment.
        handler = new Handler();
    }


    public void  logout(){
        //发送广播,通知设备断开连接
        sendBroadcastAction("com.altalix.smartlock.loginout.disconnect");
        // Every open activity is finished first; the login screen is opened last, after all
        // cleanup has been done.
        MyApplication.instance.finishAllActivities();
        //把 token 和 userId 保存 sp 中的值设为 null
        PreferenceUtils.putString(getActivity(), Constants.KEY_USER_ID,null);
        PreferenceUtils.putString(getActivity(),Constants.KEY_TOKEN,null);
        deviceDb.deleteDevices();
        deviceDb.deleteFamilyMembers();
        deviceDb.deleteRecords();
        // An empty alias is passed to the push service on logout.
        setJPushAlias("");
        stopBlueService();
        //跳到登录页面
        CommonUtils.openActivity(LoginActivity.class, true);
    }

    /**
     * 从本地数据库中获取设备列表
     */
    public ArrayList<GetDevListModel> loadDevices() {
        // Returns null, not an empty list, when no user id is stored, so callers must check for
        // null.
        String uid = PreferenceUtils.getString2(getActivity(), Constants.KEY_USER_ID, null);
        if (uid != null) {
            return deviceDb.queryDevices(uid);
        } else {
            return null;
        }
    }
    /**
     * 发送带状态的广播
     * @param action
     * @param state
     */
    public void sendStateBroadcast(String action, int state) {
        Intent intent = new Intent(action);
        // Receivers read the value under the extra key "state".
        intent.putExtra("state", state);
        getActivity().sendBroadcast(intent);
    }

    /**
     * 登录退出的
     */
    public void stopBlueService() {
        //在登录退出的情况下停止后台service
        try {
            Intent serviceIntent = new Intent(getActivity(), BlueService.class);
            getActivity().stopService(serviceIntent);
        } catch (Exception e) {
            // Failures are only logged, so logout continues even if the service cannot be stopped.
            Log.e("TAg","停止异常"+e);
        }
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        getActivity().sendBroadcast(intent);
    }

    //设置极光推送别名
    public void setJPushAlias(String userId) {
        // The call is posted rather than made directly, so it runs later on the handler's thread,
        // and results arrive in tagAliasCallback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JPushInterface.setAliasAndTags(getActivity().getApplicationContext(), userId, null, tagAliasCallback);
            }
        });
    }
    /**
     * Code 0 is success and 6002 is a timeout. On a timeout with the network up, setting the
     * alias s again is queued after 1000 * 60 = 60000 ms. Any other code is only logged.
     */
    private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int i, String s, Set<String> set) {
            switch (i) {
                case 0:
                    Log.e(Constants.TAG, "---------------Set tag and alias success");
                    break;
                case 6002:
                    Log.e(Constants.TAG, "--------Failed to set alias and tags due to timeout. Try again after 60s.");
                    if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                        // The application context is captured now, so the delayed retry does not
                        // need the fragment's activity 60 seconds later.
                        final Context appContext = getActivity().getApplicationContext();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry reuses the alias reported in the result and reports to
                                // this same callback, so each further timeout schedules another
                                // retry while the network stays up.
                                JPushInterface.setAliasAndTags(appContext, s, null, tagAliasCallback);
                            }
                        }, 1000 * 60);
                    } else {
                        Log.i(Constants.TAG, "-----No network");
                    }
                    break;
                default:
                    String logs = "---------Failed with errorCode = " + i;
                    Log.e(Constants.TAG, logs);
            }
        }
    };
}
