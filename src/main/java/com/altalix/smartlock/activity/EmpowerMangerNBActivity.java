/*
 * Shows the people authorised on the narrow-band lock identified by Constants.nbLockId, and lets
 * the user remove entries or open the add screen. Each server call runs on a plain background
 * thread, parses the JSON with Gson and reports back only through the handler field by message
 * number: 14 carries the loaded list, 222 means a delete succeeded, 9 forces a logout, and 15 and
 * 0 show a failure toast. On the UI thread the handler rebuilds the adapter from the list it
 * receives. A row click reads the same adminList, so on-screen positions and list indexes line up.
 * A successful delete leads straight into a fresh load.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.NBAdminListAdapter;
import com.altalix.smartlock.dialog.ConfirmDialog;
import com.altalix.smartlock.models.NBAdminDataModel;
import com.altalix.smartlock.models.NBAdminModel;
import com.altalix.smartlock.models.OpenNBLockModel;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.view.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* 窄带授权页面 */

public class EmpowerMangerNBActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {


    /**
     * userCode is read from preferences under Constants.KEY_TOKEN and used as the key for
     * deviceDao.getLoginData in loadUserInfo; userToken is read under Constants.KEY_EID.
     */
    private String userCode, userToken;
    private ImageView backImage;
    private TextView titleText, stateText, nameText, phoneText;
    private Button addUserButton;
    private RelativeLayout rlMeContainer;
    private CircleImageView headImage;
    private SwipyRefreshLayout refreshLayout;
    private ListView adminListView;
    private NBAdminListAdapter adminListAdapter;
    private ArrayList<NBAdminDataModel> nbAdminDataList;
    private ArrayList<NBAdminDataModel> clearableAdminList = new ArrayList<>();
    /**
     * Replaced as a whole by message 14; both the adapter and onItemClick index into it.
     */
    private ArrayList<NBAdminDataModel> adminList = new ArrayList<>();//授权人员列表
    private ArrayList<NBAdminDataModel> pendingAdminList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> phoneList = new ArrayList<>();
    private Map<Integer, ArrayList<NBAdminDataModel>> adminMapByType = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empower_nbmanager);
        setCurrentActivity(this);
        userCode = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        userToken = PreferenceUtils.getString2(this, Constants.KEY_EID, null);

        // Views must be looked up first: loadUserInfo writes to headImage and phoneText, and
        // bindListeners attaches listeners to the back image, add button, list and refresh layout.
        resetAdminPwdFlags();
        loadUserInfo();

        bindListeners();
    }

    /**
     * Looks up every view the page uses and sets the title. The user's own row container is
     * hidden, so the head image and masked phone filled in by loadUserInfo stay off screen.
     */
    private void resetAdminPwdFlags() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.power_list);
        backImage = (ImageView) findViewById(R.id.ivBack);
        headImage = (CircleImageView) findViewById(R.id.ivmHead);
        addUserButton = (Button) findViewById(R.id.btnAddUser);
        rlMeContainer = (RelativeLayout) findViewById(R.id.me_relativeLayout);
        stateText = (TextView) findViewById(R.id.tvmState);
        nameText = (TextView) findViewById(R.id.tvmName);
        phoneText = (TextView) findViewById(R.id.tvmPhone);
        
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        adminListView = (ListView) findViewById(R.id.exLvEmpower);

        rlMeContainer.setVisibility(View.GONE);

    }

    /**
     * Fills in the user's own head image and masked phone, then starts the list load only when a
     * network is available. Offline, a toast is shown and no loading dialog appears.
     */
    private void loadUserInfo() {
        String headurl = deviceDao.getLoginData(userCode).headurl;
        // A non-empty URL is loaded by Picasso with head_default as placeholder and error image;
        // an empty URL uses head_default directly.
        if (!CommonUtils.isEmpty(headurl)) {
            Picasso.with(this).load(headurl).noFade()
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default)
                    .into(headImage);
        } else {
            headImage.setImageResource(R.drawable.head_default);
        }

        String phone = PreferenceUtils.getString2(this, Constants.KEY_PHONE, null);
        // Keeps the first three and last four characters, so "12345678901" becomes "123****8901".
        // The stored phone must be non-null and at least four characters long, or the substring
        // calls throw.
        String phone2 = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length());
        phoneText.setText(phone2);

        // The network check comes after the local fields are filled, so the user's own details are
        // set even when the list cannot load.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.check_network));
            return;
        }
        loadAdminList();
    }

    /**
     * Shows the loading dialog on the UI thread, then fetches and parses on a new thread. Every
     * branch posts exactly one message, and handler cases 14, 15, 9 and 0 all dismiss the dialog.
     */
    private void loadAdminList() {
            loadingDialog.show();

            new Thread() {
                @Override
                public void run() {
                    //获取授权人员
                    String usersResult = serverApi.getAdminList(Constants.nbLockId);
                    Log.i(Constants.TAG, "admin usersResult------" + usersResult);

                    if (!CommonUtils.isEmpty(usersResult)) {
                        // getRawType gives the NBAdminModel class itself, which Gson can use
                        // directly because the model is not generic.
                        Type type = new TypeToken<NBAdminModel>() {
                        }.getRawType();
                        NBAdminModel userModel = gson.fromJson(usersResult, type);

                        int code = userModel.code;
                        // Server code 200 becomes message 14 with userModel.data as the list.
                        // Codes 15 and 9 keep their own numbers, and any other code becomes 0,
                        // like an empty response.
                        if (code == 200) {
                            Message msg = new Message();
                            msg.what = 14;
                            msg.obj = userModel.data;
                            handler.sendMessage(msg);
                        } else if (code == 15) {
                            handler.sendEmptyMessage(15);
                        } else if (code == 9) {
                            handler.sendEmptyMessage(9);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }.start();
    }



    private void bindListeners() {
        backImage.setOnClickListener(this);
        addUserButton.setOnClickListener(this);
        adminListView.setOnItemClickListener(this);//响应列表点击事件


        //监听下拉
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top reloads. The spinner is cleared at once for either
                // direction, leaving the loading dialog to show progress.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    loadAdminList();
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnAddUser://添加授权
                // launchIntent is an intent shared from the base class, reused here by setting a
                // new target class; request code 1 marks the add screen.
                launchIntent.setClass(this, AddNBEmpowerActivity.class);
                startActivityForResult(launchIntent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Every request code, including 1 from the add button, reaches the empty default branch.
        // Returning from the add screen therefore does not reload; the list refreshes by pulling
        // down or reopening the page.
        switch (requestCode) {
            default:
                break;
        }
    }




    /***
     * 删除授权-从服务器删除
     **/
    private void deleteAdmin(final int admin_id) {
        // Unlike loadAdminList, this shows no loading dialog. Code 200 posts 222, which reloads
        // the list; 15 and 9 post their own numbers; an empty response posts 0; any other code
        // posts nothing and leaves the list unchanged.
        new Thread() {
            @Override
            public void run() {
                String usersResult = serverApi.deleteNbAdmin(admin_id);
                Log.i(Constants.TAG, "admin usersResult------" + usersResult);

                if (!CommonUtils.isEmpty(usersResult)) {
                    Type type = new TypeToken<OpenNBLockModel>() {
                    }.getRawType();
                    OpenNBLockModel userModel = gson.fromJson(usersResult, type);

                    int code = userModel.code;
                    if (code == 200) {
                        Message msg = new Message();
                        msg.what = 222;
                        handler.sendMessage(msg);
                    } else if (code == 15) {
                        handler.sendEmptyMessage(15);
                    } else if (code == 9) {
                        handler.sendEmptyMessage(9);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }


    /**
     * 点击列表事件
     ***/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //点击弹出dialog
        if (adminList.get(position).type == 1) {
            // Only rows with type 1 open the delete dialog; clicks on any other type do nothing.
            // position indexes adminList, the same list the adapter was built from.
            Log.e("TAG", "nbaid = "+adminList.get(position).nbaid);
            confirmDelete(position);//开启删除授权弹窗
        }
    }

    /**
     * Builds the delete confirmation with cancel on the left and delete on the right. position is
     * captured final, so the right button deletes the row that was clicked.
     */
    private void confirmDelete(final int position) {
        final ConfirmDialog dialog = new ConfirmDialog(this); //自定义的Dialog
        dialog.setTexts(getString(R.string.dialog_deleteadmin_title), getString(R.string.cancel), getString(R.string.delete));
        dialog.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nbaid is read at click time, before the background delete starts; the visible
                // list changes only when message 222 triggers the reload.
                deleteAdmin(adminList.get(position).nbaid);//调用网络删除授权的方法
                clearableAdminList.clear();
                dialog.dismiss();
            }
        });
        dialog.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onResume() {
        super.onResume();
        //友盟统计的页面统计
        MobclickAgent.onPageStart("授权管理页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计的页面统计
        MobclickAgent.onPageEnd("授权管理页面");
        MobclickAgent.onPause(this);
    }

    //处理消息
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the Looper of the thread that constructs the
            // activity, the UI thread. Messages posted from the worker threads therefore run here
            // and may update views.
            switch (msg.what) {

                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    ArrayList<NBAdminDataModel> list = (ArrayList<NBAdminDataModel>) msg.obj;

                    nbAdminDataList = new ArrayList<>();
                    if (adminList == null) {
                        return;
                    }
                    if (adminMapByType == null) {
                        return;
                    }
                    // The received list replaces adminList outright, so later row clicks index
                    // into the new data.
                    adminList = list;

                    // An empty result also gets a new adapter, so no rows from an earlier load
                    // stay on screen.
                    if (adminList != null) {
                        adminListAdapter = new NBAdminListAdapter(EmpowerMangerNBActivity.this, adminList);
                        adminListView.setAdapter(adminListAdapter);//填充管理员列表
                    }
                    break;

                case 15:
                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(EmpowerMangerNBActivity.this, getString(R.string.operate_fail));
                    break;

                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(EmpowerMangerNBActivity.this, getString(R.string.token_relogin));
                    // A rejected token shows the relogin toast first, then logs out through the
                    // base activity.
                    logout();
                    break;
                case 222:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The isShowing check is needed because deleteAdmin never shows the dialog.
                    // loadAdminList then shows it again for the reload.
                    loadAdminList();
                    break;
            }
        }
    };

}
