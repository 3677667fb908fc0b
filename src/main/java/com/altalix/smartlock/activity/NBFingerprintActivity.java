/*
 * Loads the current NB lock's fingerprint list from the server and shows it in a list view.
 * onCreate finds the views, sets an empty adapter and wires up the add, back and pull-to-refresh
 * handlers. The first onResume, and each return after an onPause, starts a load. A load calls
 * getNBLockCmdKeys on a worker thread, turns the server code into a message code and posts it to
 * messageHandler. messageHandler then swaps in a new adapter or shows an error on the main thread,
 * and logs out when the session has expired. The lock is chosen by the shared Constants.nbLockId.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.NBFingerprintListAdapter;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.NBCmdKeyModel;
import com.altalix.smartlock.models.NBCmsKeyDataModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Lists the fingerprints of the current NB lock (the server's password list of type 2). Rows are
 * renamed or deleted through NBFingerprintListAdapter, which calls resetAdminPwdFlags after a
 * delete; the add button opens AddNBFingerNameActivity to create one.
 */
public class NBFingerprintActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Server password type of fingerprints (1 is command keys).
     */
    private static final int FINGERPRINT_TYPE = 2;

    /**
     * Backs only the first, empty adapter. Each load replaces the adapter instead of filling this
     * list.
     */
    private ArrayList<NBCmsKeyDataModel> fingerData = new ArrayList<NBCmsKeyDataModel>();

    private NBFingerprintListAdapter adapter;

    /**
     * Read from preferences in initData and sent with every list request. It is null when no user
     * id is stored.
     */
    private String userId;

    private SwipyRefreshLayout refreshLayout;

    /**
     * Starts as true, so the first onResume loads the list.
     */
    Boolean resumeRefresh = true;

    private TextView titleView;
    private ImageView backButton;
    private ListView listView;
    private Button addFingerprintButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_fingerprint);
        setCurrentActivity(this);

        // initViews must run first, because initData sets the adapter on listView and
        // initListeners attaches to the buttons and refresh layout.
        initViews();
        initData();
        initListeners();
    }

    /**
     * These message codes are the ones resetAdminPwdFlags posts, not the server's codes. 14
     * carries the list in obj, 0, 15 and 20 are failures, and 9 means the session expired. Any
     * other code is ignored.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<NBCmsKeyDataModel> fingerprints = (ArrayList<NBCmsKeyDataModel>) msg.obj;
                    // With null data the previous adapter stays in place.
                    if (fingerprints != null) {
                        // A new adapter is built for each load; the old adapter's data is not
                        // updated.
                        adapter = new NBFingerprintListAdapter(NBFingerprintActivity.this, fingerprints);
                        listView.setAdapter(adapter);
                    }
                    break;
                case 0:
                case 15:
                case 20:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(NBFingerprintActivity.this, getString(R.string.operate_fail));
                    break;
                // Server code 203: the session expired, so the user is logged out.
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(NBFingerprintActivity.this, getString(R.string.token_relogin));
                    logout();
                    break;
            }
        }
    };

    /**
     * Reloads the fingerprint list off the main thread; the result reaches the list through
     * messageHandler.
     */
    public void resetAdminPwdFlags() {
        // With no network, only a toast shows and the list stays as it was. Otherwise the loading
        // dialog stays up until messageHandler receives a code.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.check_network));
        } else {
            loadingDialog.show();
            new Thread() {
                @Override
                public void run() {
                    // This request blocks while it waits for the server, which is why it runs on
                    // this worker thread and not the main thread.
                    String result = serverApi.getNBLockCmdKeys(Constants.nbLockId, FINGERPRINT_TYPE, userId);

                    Log.i(Constants.TAG, "getNBFingerprints-------" + result);
                    if (!CommonUtils.isEmpty(result)) {
                        // getRawType of this token is NBCmdKeyModel.class, so Gson parses straight
                        // into that class.
                        Type type = new TypeToken<NBCmdKeyModel>() {
                        }.getRawType();

                        NBCmdKeyModel model = gson.fromJson(result, type);

                        int code = model.code;

                        // Server codes map to message codes as follows: 200 becomes 14 with
                        // model.data, 15 stays 15, 203 becomes 9, 20 stays 20, and anything else
                        // becomes 0. For example, a server code of 500 shows operate_fail.
                        if (code == 200) {
                            Message msg = new Message();
                            msg.what = 14;
                            msg.obj = model.data;
                            messageHandler.sendMessage(msg);
                        } else if (code == 15) {
                            messageHandler.sendEmptyMessage(15);
                        } else if (code == 203) {
                            messageHandler.sendEmptyMessage(9);
                        } else if (code == 20) {
                            messageHandler.sendEmptyMessage(20);
                        } else {
                            messageHandler.sendEmptyMessage(0);
                        }
                    } else
                        messageHandler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    private void initData() {
        userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
        adapter = new NBFingerprintListAdapter(this, fingerData);
        // The list shows empty until the first load from onResume arrives.
        listView.setAdapter(adapter);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.fingerprint_user);
        backButton = (ImageView) findViewById(R.id.ivBack);
        listView = (ListView) findViewById(R.id.lvFingerprints);
        addFingerprintButton = (Button) findViewById(R.id.btnAddFingerprint);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
    }

    private void initListeners() {
        addFingerprintButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top reloads.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    resetAdminPwdFlags();
                }
                // The swipe spinner is stopped at once for any direction, and the loading dialog
                // shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddFingerprint:
                // The new fingerprint shows when this page resumes.
                launchIntent.setClass(NBFingerprintActivity.this, AddNBFingerNameActivity.class);
                // AddNBFingerNameActivity receives the tag creatCmdKey under myPageTag.
                launchIntent.putExtra("myPageTag", "creatCmdKey");
                startActivity(launchIntent);
                break;
            case R.id.ivBack:
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen reloads once, so added or renamed fingerprints show.
        if (resumeRefresh) {
            resetAdminPwdFlags();
            // The flag is cleared right after the load starts, so it can only be set again by
            // onPause.
            resumeRefresh = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumeRefresh = true;
    }
}
