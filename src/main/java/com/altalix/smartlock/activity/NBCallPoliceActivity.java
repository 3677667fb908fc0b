/*
 * Shows the alarm list for a stored device. loadUserInfo reads preferences and the intent, and
 * loadHistory then fetches on a worker thread through serverApi.getPoliceList, strips escaped
 * quotes and parses the response as nbLockHisModel. It forwards the code to resultHandler, which
 * on 200 puts the list in the ListView or shows the empty layout. Loads start from onResume after
 * every pause (onPause resets firstResume), from the swipe-to-refresh listener, and after message
 * 14. The static selectedItems list is cleared on message 14 and in onDestroy.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.NBLockHistoryAdapter2;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.models.NBLockHisListModel;
import com.altalix.smartlock.models.nbLockHisModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NBCallPoliceActivity extends BaseActivity {
    private TextView titleView;
    private ImageView backButton;
    private LinearLayout hasHistoryLayout;
    private LinearLayout noHistoryLayout;
    private TextView nameView;
    private ListView historyList;
    private SwipyRefreshLayout refreshLayout;

    private String userName;
    private String account;
    private String lockId;
    private String deviceId;
    private String historyUrl;
    private String currentDate;

    private int pageIndex;
    private int refreshMode;//刷新方式
    private NBLockHistoryAdapter2 historyAdapter;
    /**
     * historyItems holds the most recent result; each successful load replaces it instead of
     * appending to it.
     */
    private ArrayList<NBLockHisListModel> historyItems = new ArrayList<NBLockHisListModel>();
    private ArrayList<NBLockHisListModel> cachedHistory = new ArrayList<NBLockHisListModel>();
    private ArrayList<String> pendingNumbers = new ArrayList<String>();
    private Map<Integer, ArrayList<NBLockHisListModel>> pagedHistory = new HashMap<Integer, ArrayList<NBLockHisListModel>>();
    /**
     * Static, so it outlives any single instance; that is why it is cleared on destroy and after
     * message 14.
     */
    public static ArrayList<String> selectedItems = new ArrayList<String>();

    /**
     * True until the first load in onResume; onPause sets it back to true.
     */
    Boolean firstResume = true;


    /**
     * Bound to the main looper, so the worker thread hands results to this handler instead of
     * touching views itself.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // On code 200 the worker puts the parsed data list in msg.obj.
                    ArrayList<NBLockHisListModel> list = (ArrayList<NBLockHisListModel>) msg.obj;
                    if (historyItems != null && pagedHistory != null) {
                        historyItems = list;
                        // An empty result shows the no-history layout only while pagedHistory is
                        // empty. A non-empty result gets a new adapter instead of updating the
                        // existing one.
                        if (historyItems.size() == 0) {
                            if (pagedHistory.size() == 0) {
                                noHistoryLayout.setVisibility(View.VISIBLE);
                                hasHistoryLayout.setVisibility(View.GONE);
                            }
                        } else {
                            historyAdapter = new NBLockHistoryAdapter2(NBCallPoliceActivity.this, historyItems);
                            historyList.setAdapter(historyAdapter);
                        }
                    }
                    break;
                case 0:
                // Server code 15 arrives here already mapped to 0, so both show the same failure
                // toast.
                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(currentInstance, getString(R.string.operate_fail));
                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(currentInstance, getString(R.string.token_relogin));
                    logout();
                    break;
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Clears the shared selection before reloading page 1 with the current time.
                    if (selectedItems != null) {
                        selectedItems.clear();
                    }
                    reloadFirstPage();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alone_lock_his);
        // currentInstance is set first because the handler's toasts use it as their context.
        currentInstance = NBCallPoliceActivity.this;
        setCurrentActivity(NBCallPoliceActivity.this);
        loadUserInfo();
        initViews();
        setupListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText("报警列表");
        backButton = (ImageView) findViewById(R.id.ivBack);
        hasHistoryLayout = (LinearLayout) findViewById(R.id.llhis);
        noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
        nameView = (TextView) findViewById(R.id.tvName);
        historyList = (ListView) findViewById(R.id.exLvHis);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
    }

    private void loadUserInfo() {
        userName = PreferenceUtils.getString2(NBCallPoliceActivity.this, Constants.KEY_USER_NAME, null);
        account = PreferenceUtils.getString2(NBCallPoliceActivity.this, Constants.KEY_TOKEN, null);
        deviceId = PreferenceUtils.getString2(NBCallPoliceActivity.this, Constants.KEY_DEVICE_ID, null);
        lockId = getIntent().getStringExtra(Constants.EXTRA_LOCK_NAME);
        // historyUrl is read from the same preference key as deviceId; this value is what
        // loadHistory sends to getPoliceList.
        historyUrl = PreferenceUtils.getString2(NBCallPoliceActivity.this, Constants.KEY_DEVICE_ID, null);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Every swipe, in either direction, starts from the current time.
                currentDate = TimeUtils.getCurrentTime();
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshMode = 1;
                    pageIndex = 1;
                    loadHistory(currentDate, pageIndex);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Pulling up increments pageIndex and replaces currentDate with the result of
                    // DateUtils.getDateBefore for 4 steps back. Pulling down resets pageIndex to
                    // 1.
                    refreshMode = 2;
                    pageIndex++;
                    currentDate = DateUtils.getDateBefore(currentDate, 4);
                    loadHistory(currentDate, pageIndex);
                }
                // The spinner is cleared as soon as the load starts, not when data arrives; the
                // loading dialog shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void reloadFirstPage() {
        currentDate = TimeUtils.getCurrentTime();
        pageIndex = 1;
        loadHistory(currentDate, pageIndex);
    }

    private void loadHistory(final String date, final int pageIndex) {
        // Without a network it shows a toast and returns before the dialog is shown.
        if (!NetworkUtils.isNetworkAvailable(NBCallPoliceActivity.this)) {
            CommonUtils.showToast(NBCallPoliceActivity.this, getString(R.string.check_network));
            return;
        }
        loadingDialog.show();
        loadingDialog.setMessage(getString(R.string.download_data));
        new Thread() {
            @Override
            public void run() {
                // The literal "\\\"" is a backslash followed by a quote; each such pair is removed
                // before the emptiness check and the JSON parse.
                String policeResult = serverApi.getPoliceList(historyUrl).replace("\\\"", "");
                Log.i(Constants.TAG, "policeResult------" + policeResult);
                if (!CommonUtils.isEmpty(policeResult)) {
                    nbLockHisModel lockHisModel = (nbLockHisModel) gson.fromJson(policeResult, (Type) new TypeToken<nbLockHisModel>() {
                    }.getRawType());
                    int code = lockHisModel.code;
                    // 200 forwards the data list, 9 forces a new login, and every other code,
                    // including 15, becomes message 0.
                    switch (code) {
                        case 200:
                            ArrayList<NBLockHisListModel> nbLockHisLists = lockHisModel.data;
                            Message msg = new Message();
                            msg.what = 200;
                            msg.obj = nbLockHisLists;
                            resultHandler.sendMessage(msg);
                            break;
                        case 9:
                            resultHandler.sendEmptyMessage(9);
                            break;
                        case 15:
                            resultHandler.sendEmptyMessage(0);
                            break;
                        default:
                            resultHandler.sendEmptyMessage(0);
                            break;
                    }
                } else {
                    resultHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing here keeps a finished screen's selection from carrying over into the next
        // instance.
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause resets the flag, each return to the foreground reloads page 1 with the
        // current time.
        if (firstResume) {
            currentDate = TimeUtils.getCurrentTime();
            refreshMode = 1;
            pageIndex = 1;
            loadHistory(currentDate, pageIndex);
            firstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        firstResume = true;
    }
}
