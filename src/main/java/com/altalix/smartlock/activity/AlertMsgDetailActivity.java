/*
 * Shows one alert, passed in the launching intent under "ALERTMSGDETAIL", and lists the replies to
 * it. The alert fields are written once into a header view attached to the reply ListView. The
 * reply list is fetched on a worker thread and handed to the main-thread handler as message codes:
 * 14 carries data, 0 and 15 mean failure, and 9 means the token was rejected. The list is reloaded
 * on a pull-down from the top and whenever the add-reply screen, started with request code 1,
 * returns result code 2. Leaving by the back arrow or the back key reports result code 2 to the
 * caller.
 */
package com.altalix.smartlock.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.ReplayAdapter;
import com.altalix.smartlock.dialog.MessageDialog;
import com.altalix.smartlock.models.AlertMsgList;
import com.altalix.smartlock.models.ReplayDetailModel;
import com.altalix.smartlock.models.ReplayDetaillistModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * AlertMsg Detail Activity
 *
 */
public class AlertMsgDetailActivity extends BaseActivity implements
        OnClickListener {

    private SwipyRefreshLayout refreshLayout;

    private TextView tv_type;

    private TextView tv_time;

    private TextView tv_detail;

    private TextView tv_community;

    private TextView tv_phone;

    private TextView tv_state;

    private ImageView iv_back;

    private ImageView iv_state;

    private Button btn_call;

    private AlertMsgList alertMsg;

    private LinearLayout llReplay;

    private ListView lvReplay;

    private Button btnReplay;

    private View headView;

    /**
     * Starts empty and is replaced by the list carried in each code-14 message.
     */
    private ArrayList<ReplayDetaillistModel> replayList = new ArrayList<ReplayDetaillistModel>();

    private ReplayAdapter adapter;

    /**
     * Taken from the alert's wid. It stays null when the intent has no alert, and is then passed
     * on as-is to the request and the add-reply screen.
     */
    private String alertId;

    private String token;

    private String currentTime;

    /**
     * Raw phone value from the alert. It may be empty, or the literal text "null".
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alertmsg_detail2);
        setCurrentActivity(this);
        // Read once here. The token must be set before resetAdminPwdFlags starts the request
        // thread that uses it.
        token = PreferenceUtils.getString2(this,
                Constants.KEY_TOKEN, null);
        findViews();

        // findViews must run first because this writes into the header views. This must also run
        // before the request because it sets alertId.
        loadAlertMsg();
        resetAdminPwdFlags();
        setListeners();

    }

    /**
     * Request the replay list
     */
    private void resetAdminPwdFlags() {
        // Shows the loading dialog and starts the background fetch. The handler replaces the
        // adapter with the new list.
        requestReplayList();
    }

    /**
     * Set Listeners
     */
    private void setListeners() {
        iv_back.setOnClickListener(this);
        btn_call.setOnClickListener(this);
        btnReplay.setOnClickListener(this);

        refreshLayout
                .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh(SwipyRefreshLayoutDirection direction) {
                        // Only pulls from the top reload. A pull in any other direction just
                        // clears the spinner.
                        if (direction == SwipyRefreshLayoutDirection.TOP) {
                            resetAdminPwdFlags();
                        }
                        // The spinner is stopped at once; the loading dialog shown by the request
                        // tracks the fetch instead.
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Load data and data initialize
     */
    private void loadAlertMsg() {
        alertMsg = (AlertMsgList) getIntent().getSerializableExtra(
                "ALERTMSGDETAIL");
        // Without the extra, the header keeps its layout defaults and alertId stays null.
        if (alertMsg != null) {
            alertId = alertMsg.wid;
            // state view
            setStatusView(alertMsg.taskstatus);
            // wtype values other than 3 and 4 leave the type text as the layout set it.
            if (alertMsg.wtype == 3) {
                tv_type.setText(R.string.alert_wtype3);
            } else if (alertMsg.wtype == 4) {
                tv_type.setText(R.string.alert_wtype4);
            }
            tv_detail.setText(alertMsg.eqactionname);
            String community = alertMsg.apartmentnumber;
            if (!CommonUtils.isEmpty(community)) {
                // The "{content}" placeholder in the string resource is replaced by the apartment
                // number.
                String temp = getString(R.string.alertmsg_community).replace(
                        "{content}", community);
                tv_community.setText(temp);
            } else {
                tv_community.setText(R.string.alertmsg_community_null);
            }

            phone = alertMsg.phone;
            if (!CommonUtils.isEmpty(phone)) {
                String temp = getString(R.string.alertmsg_community_phone);
                tv_phone.setText(temp);
                // The literal text "null" is shown as no phone. The label is otherwise a fixed
                // string, and the number itself is not displayed.
                if (phone.equals("null")) {
                    tv_phone.setText(getString(R.string.alertmsg_community_nophone));
                }
            } else {
                tv_phone.setText(getString(R.string.alertmsg_community_nophone));
            }

            currentTime = TimeUtils.getCurrentTime();
            // ":00" is appended as seconds before the alert time is compared with the current
            // time. The comparison returns an int array that the branches below read by index.
            int[] timed = DateUtils.getTimeDiff(alertMsg.dateyear + " "
                    + alertMsg.datehour + ":00", currentTime);
            // Example: a result of {0, 0, 5} shows "5" followed by the minute_before text. {0, 3,
            // x} shows the raw hour field. {1, ...} and {2, ...} prefix the hour field with the
            // two yesterday strings. Any other first value shows the full date and hour.
            if (timed[0] == 0) {
                if (timed[1] == 0) {
                    tv_time.setText(timed[2]
                            + getString(R.string.minute_before));
                } else {
                    tv_time.setText(alertMsg.datehour);
                }
            } else if (timed[0] == 1) {
                tv_time.setText(getString(R.string.yesterday)
                        + alertMsg.datehour);
            } else if (timed[0] == 2) {
                tv_time.setText(getString(R.string.yesterday2)
                        + alertMsg.datehour);
            } else {
                tv_time.setText(alertMsg.dateyear + " " + alertMsg.datehour);
            }
        }
    }

    /**
     * set status view
     *
     * @param state task status
     */
    private void setStatusView(int state) {
        // State 2 shows the dealt-with text and icon, and 0 or 1 show the in-progress pair. Any
        // other value leaves both views unchanged.
        switch (state) {
            case 2:
                tv_state.setText(R.string.alertmsg_dealed);
                iv_state.setImageResource(R.drawable.alertmsg_dealed);
                break;

            case 0:
            case 1:
                tv_state.setText(R.string.alertmsg_dealing);
                iv_state.setImageResource(R.drawable.alertmsg_dealing);
                break;
        }
    }

    /**
     * Initialize all views
     */
    private void findViews() {
        TextView tv_title = (TextView) findViewById(R.id.tvTitle);
        tv_title.setText(R.string.alertmsg_detail_title);
        iv_back = (ImageView) findViewById(R.id.ivBack);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        lvReplay = (ListView) findViewById(R.id.lvReplay);
        llReplay = (LinearLayout) findViewById(R.id.llReplay);
        btnReplay = (Button) findViewById(R.id.btnReplay);
        // Inflated with no parent because the ListView lays out its header. The alert detail views
        // live inside this header, so they are found through headView, not the activity.
        headView = View.inflate(this, R.layout.layout_alertmsg_detail_head,
                null);
        // The header is added before any adapter is set. The handler later replaces the adapter
        // but keeps this header.
        lvReplay.addHeaderView(headView);
        tv_type = (TextView) headView.findViewById(R.id.tvType);
        tv_time = (TextView) headView.findViewById(R.id.tvTime);
        tv_detail = (TextView) headView.findViewById(R.id.tvDetail);
        tv_community = (TextView) headView.findViewById(R.id.tvCommunity);

        iv_state = (ImageView) headView.findViewById(R.id.ivMsgstate);
        tv_state = (TextView) headView.findViewById(R.id.tvMsgstate);
        tv_phone = (TextView) headView.findViewById(R.id.tvPhone);
        btn_call = (Button) headView.findViewById(R.id.btnCall);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReplay:
                // launchIntent is an inherited field reused for each launch, so setClass and
                // putExtra overwrite its earlier contents.
                launchIntent.setClass(this, AlertMsgAddReplayActivity.class);
                launchIntent.putExtra("WID", alertId);
                // Request code 1 is the one onActivityResult checks to decide whether to reload.
                startActivityForResult(launchIntent, 1);
                break;
            case R.id.ivBack:
                finishWithResult();
                break;
            case R.id.btnCall:
                if (!CommonUtils.isEmpty(phone)) {
                    callPhone(phone);
                } else {
                    CommonUtils.showToast(this,
                            getString(R.string.phone_null));
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        // Only the first back event is handled here. Repeats from a held key, and every other key,
        // go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finishWithResult();
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * finish with result 2
     */
    private void finishWithResult() {
        // Result code 2 is reported on both exit paths, the back arrow and the back key.
        setResult(2);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // The add-reply screen returns 2 after a change. Any other result leaves the list
                // as it is.
                if (resultCode == 2) {
                    resetAdminPwdFlags();
                }
                break;
            default:
                break;
        }
    }

    /**
     * http request for ReplayList
     */
    private void requestReplayList() {
        // Shown on the main thread before the worker starts. Each handler branch dismisses it only
        // if it is still showing.
        loadingDialog.show();

        new Thread() {
            @Override
            public void run() {
                // A blocking network call, so it runs off the main thread. The field token is read
                // here, before the local variable below shadows it.
                String result = serverApi.getReplayList(
                        "58", token, alertId,
                        Constants.CLIENT_TYPE);
                Log.i(Constants.TAG,
                        "result replaylist---------------" + result);
                if (!CommonUtils.isEmpty(result)) {
                    TypeToken<ReplayDetailModel> token = new TypeToken<ReplayDetailModel>() {
                    };
                    // getRawType yields the ReplayDetailModel class, which is enough for Gson
                    // because the model is not generic.
                    ReplayDetailModel model = (ReplayDetailModel) gson.fromJson(result,
                            (Type) token.getRawType());
                    int code = model.data.result_code;
                    // Only codes 14, 15 and 9 post a message.
                    switch (code) {
                        case 14:
                            Message msg = new Message();
                            msg.what = 14;
                            msg.obj = model.data.result_data;
                            handler.sendMessage(msg);
                            break;
                        case 15:
                            handler.sendEmptyMessage(15);
                            break;
                        case 9:
                            handler.sendEmptyMessage(9);
                            break;
                    }
                } else {
                    // An empty or missing response is reported as code 0, the same common-error
                    // path as 15.
                    handler.sendEmptyMessage(0);
                }
            }

        }.start();
    }

    /**
     * Created in a field initializer, so it binds to the main thread's Looper and handleMessage
     * can touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // Clears the previous list object before the field is pointed at the new one.
                    if (replayList != null) replayList.clear();
                    // Unchecked cast, so result_data must be an ArrayList of
                    // ReplayDetaillistModel.
                    replayList = (ArrayList<ReplayDetaillistModel>) msg.obj;
                    if (replayList != null) {
                        int replayDetailSize = replayList.size();
                        // An empty reply list gets one placeholder with tag 0, giving the adapter
                        // a row to draw. A non-empty list has every entry tagged 1.
                        if (replayDetailSize == 0) {
                            ReplayDetaillistModel tempm = new ReplayDetaillistModel();
                            tempm.tag = 0;
                            replayList.add(tempm);
                            adapter = new ReplayAdapter(
                                    AlertMsgDetailActivity.this, replayList);
                            lvReplay.setAdapter(adapter);
                        } else {
                            for (int i = 0; i < replayList.size(); i++) {
                                replayList.get(i).tag = 1;
                            }
                            // The reply section is made visible only when replies exist, and
                            // nothing here hides it again.
                            llReplay.setVisibility(View.VISIBLE);
                            adapter = new ReplayAdapter(
                                    AlertMsgDetailActivity.this, replayList);
                            lvReplay.setAdapter(adapter);
                        }
                    }
                    break;
                // common error
                case 0:
                case 15:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AlertMsgDetailActivity.this,
                            getString(R.string.operate_fail));
                    break;
                // token error need relogin
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(AlertMsgDetailActivity.this,
                            getString(R.string.token_relogin));
                    // The token was rejected, so the user is sent through the base class's logout.
                    logout();
                    break;
            }
        }

    };

    /**
     * call phone
     */
    private void callPhone(final String phone) {
        // Sets up a dialog showing the number. Its confirm button dismisses the dialog and starts
        // ACTION_CALL with a tel: URI, which places the call directly and needs the CALL_PHONE
        // permission.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setContent(phone, getString(R.string.call));
        dialog.setOnConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
    }

}
