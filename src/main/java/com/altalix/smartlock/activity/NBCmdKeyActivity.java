/*
 * An Android screen that lists the command keys of the current NB lock and lets the user add keys
 * or delete them all. resetAdminPwdFlags fetches the list on a background thread and posts the
 * outcome to messageHandler, which runs on the main thread and swaps in a new adapter, logs out,
 * or shows a failure toast. The list reloads on create, on resume after a pause, on a pull-down
 * from the top, when the detail screen returns result 3, and after a successful delete-all. The
 * lock id comes from Constants.nbLockId and the user id from preferences.
 */
package com.altalix.smartlock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.NBCmdKeyListAdapter;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.NBCmdKeyModel;
import com.altalix.smartlock.models.NBCmsKeyDataModel;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.util.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NBCmdKeyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Backing list for the placeholder adapter set in initData; it is cleared before reloads,
     * while fetched keys go into keyList instead.
     */
    private ArrayList<NBCmsKeyDataModel> keyData = new ArrayList<NBCmsKeyDataModel>();
    private ArrayList<NBCmsKeyDataModel> keyList;

    private NBCmdKeyListAdapter adapter;

    private String accessToken;
    private String userId;
    /**
     * -1 means no key is selected; it is reset in initData and when the detail screen returns
     * result 2.
     */
    public int selectedIndex;

    private SwipyRefreshLayout refreshLayout;

    /**
     * Starts true, so the first onResume after onCreate also reloads, on top of the fetch that
     * initData already started.
     */
    Boolean resumeRefresh = true;
    private Context context;

    private String lockEid;
    private String lockAddress;

    private TextView titleView;
    private ImageView backButton;
    private Button modifyButton;
    private ListView listView;
    private Button addKeyButton;
    private TextView deleteAllView;
    private TextView editView;
    private LinearLayout historyLayout;
    private LinearLayout noHistoryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alone_cmd_key);
        context = this;
        setCurrentActivity(this);

        initViews();
        initData();
        initListeners();
    }

    /**
     * Created on the main thread, so handleMessage runs there even though the posts come from
     * worker threads; message codes are produced by resetAdminPwdFlags and the delete-all thread.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 14 carries the fetched key list in msg.obj; a null list leaves the current
                // adapter in place.
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<NBCmsKeyDataModel> cmsKeyDataModels = (ArrayList<NBCmsKeyDataModel>) msg.obj;
                    // keyList is replaced on each success instead of updated, and a fresh adapter
                    // is bound to it.
                    keyList = new ArrayList<NBCmsKeyDataModel>();
                    if (cmsKeyDataModels != null) {
                        keyList = cmsKeyDataModels;
                        adapter = new NBCmdKeyListAdapter(NBCmdKeyActivity.this, keyList);
                        listView.setAdapter(adapter);
                    }
                    break;
                // 999 does not dismiss the loading dialog here; resetAdminPwdFlags shows it again,
                // and the following 14 or failure message dismisses it.
                case 999:
                    CommonUtils.showToast(NBCmdKeyActivity.this, "删除成功");
                    resetAdminPwdFlags();

                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(NBCmdKeyActivity.this, getString(R.string.token_relogin));
                    logout();
                    break;
                // Handles 0 (empty response) and server codes 15 and 20, which are forwarded
                // without their own case, plus any other value.
                default:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(NBCmdKeyActivity.this, "操作失败");
                    break;
            }
        }
    };


    /**
     * Clears the shared Constants.currentCmdKey, then loads the lock's keys; all results reach the
     * UI only through messageHandler.
     */
    public void resetAdminPwdFlags() {
        Constants.currentCmdKey = null;

        // Without a network connection nothing is requested and the loading dialog is never shown,
        // so the list stays as it was.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.check_network));
        } else {
            loadingDialog.show();
            new Thread() {
                @Override
                public void run() {
                    // Blocking network call, kept off the main thread by the enclosing Thread; it
                    // passes the lock id, a fixed 1 and the stored user id.
                    String result = serverApi.getNBLockCmdKeys(Constants.nbLockId, 1, userId);

                    Log.i(Constants.TAG, "getNBLockCmdKey-------" + result);
                    if (!CommonUtils.isEmpty(result)) {
                        // getRawType yields the plain NBCmdKeyModel class for Gson; the element
                        // type of data comes from the model's own field declaration.
                        Type type = new TypeToken<NBCmdKeyModel>() {
                        }.getRawType();

                        NBCmdKeyModel model = gson.fromJson(result,
                                type);

                        int code = model.code;

                        // Server code 200 maps to message 14 and 203 maps to message 9 (token
                        // expired); every other code, or an empty response, ends in the handler's
                        // default failure branch.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after initViews because it binds an adapter to listView.
     */
    private void initData() {
        accessToken = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
        lockEid = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
        LogUtils.i("eid===" + lockEid);
        lockAddress = PreferenceUtils.getString2(this, Constants.KEY_LOCK_ADDRESS, null);
        selectedIndex = -1;
        resetAdminPwdFlags();

        // The fetch above posts its result to the main looper, so it cannot be handled before
        // onCreate returns; this placeholder adapter is therefore bound first and then replaced by
        // message 14.
        if (adapter == null) {
            adapter = new NBCmdKeyListAdapter(context, keyData);
            listView.setAdapter(adapter);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.pwd_key);
        backButton = (ImageView) findViewById(R.id.ivBack);
        deleteAllView = (TextView) findViewById(R.id.tvdelall);
        historyLayout = (LinearLayout) findViewById(R.id.llhis);
        noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
        modifyButton = (Button) findViewById(R.id.btnModify);
        addKeyButton = (Button) findViewById(R.id.btnAddKey);
        editView = (TextView) findViewById(R.id.tvEdit);
        listView = (ListView) findViewById(R.id.lvKeys);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);

        // An adminStatus of 1 hides the delete-all control; any other value shows it.
        if(Constants.adminStatus==1){
            deleteAllView.setVisibility(View.GONE);
        }else{
            deleteAllView.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        addKeyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        editView.setOnClickListener(this);
        deleteAllView.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top reloads; other directions just stop the spinner.
                if (direction == SwipyRefreshLayoutDirection.TOP) {//top刷新
                    keyData.clear();
                    resetAdminPwdFlags();
                }
                // The spinner stops at once, and the loading dialog tracks the fetch instead.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddKey: {
                // Request code 1 is matched in onActivityResult, and the "creatCmdKey" extra tells
                // the detail screen it is creating a key.
                launchIntent.setClass(NBCmdKeyActivity.this, NBCmdKeyDetailActivity.class);
                launchIntent.putExtra("myPageTag", "creatCmdKey");
                startActivityForResult(launchIntent, 1);
                keyData.clear();
                break;
            }
            case R.id.ivBack: {
                finish();
                break;
            }
            case R.id.tvdelall:
                showDeleteAllDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(Constants.TAG, "requestCode--------" + requestCode + "resultCode:" + resultCode);
        switch (requestCode) {
            case 1:                     //回传的数据
                // Result 2 only clears the selection, while result 3 reloads the list from the
                // server.
                if (resultCode == 2) {
                    selectedIndex = -1;
                } else if (resultCode == 3) {
                    resetAdminPwdFlags();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only once per pause/resume cycle, because the flag is cleared here and set again
        // in onPause.
        if (resumeRefresh) {
            keyData.clear();
            resetAdminPwdFlags();
            resumeRefresh = false;
            Log.e("TAG", "自动刷新页面");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the next onResume reload the list, for example after returning from another
        // screen.
        resumeRefresh = true;
    }

    private void showDeleteAllDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTexts(getString(R.string.delAll), getString(R.string.confirm), getString(R.string.cancel));
        // The left button starts the delete-all request and the right button only closes the
        // dialog.
        dialog.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //这里删除所有的历史数据
                new Thread() {
                    public void run() {
                        // Deletes all command keys of Constants.nbLockId on a worker thread,
                        // passing a fixed 1.
                        String result = serverApi.deleteAllNBLockCmdKeys(Constants.nbLockId, 1);
                        Log.i(Constants.TAG, "result unbind lock------" + result);
                        if (!CommonUtils.isEmpty(result)) {
                            Type type = new TypeToken<OpenNBLockModel>() {
                            }.getRawType();

                            OpenNBLockModel dataModel = gson.fromJson(result, type);
                            int code = dataModel.code;
                            // Only code 200 posts 999, which shows a toast and reloads; a
                            // non-empty response with another code posts no message.
                            if (code == 200) {
                                Message m = new Message();
                                m.what = 999;
                                messageHandler.sendMessage(m);
                            }
                        } else {
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                }.start();
                // The dialog closes and the local list is cleared at once, without waiting for the
                // request thread.
                keyData.clear();
                dialog.dismiss();
            }
        });
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
