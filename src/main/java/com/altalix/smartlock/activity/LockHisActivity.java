/*
 * Shows a lock's unlock history as an expandable list grouped by date, loaded page by page from
 * the server. requestHistory runs the query on a background thread, parses the JSON reply with
 * Gson and posts a message to handler, which on success passes the records to showHistory.
 * showHistory builds or extends three shared structures that extractDates and groupByDate derive:
 * historyItems (every shown record), dateGroups (distinct dates in first-seen order) and
 * groupedHistory (group index to that date's records). Pulling down reloads page 1 and replaces
 * everything; pulling up requests the next page and appends it.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.adapter.LockHistoryExpandableAdapter;
import com.altalix.smartlock.network.NetworkUtils;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.util2.DateUtils;
import com.altalix.smartlock.util2.TimeUtils;
import com.altalix.smartlock.models.LockHisListModel;
import com.altalix.smartlock.models.LockHisModel;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayout;
import com.altalix.smartlock.refleshlayout.SwipyRefreshLayoutDirection;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 开锁历史
 *
 */
public class LockHisActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created during construction, so it runs on the main thread and carries worker-thread results
     * to the UI. Codes: 0 and 15 mean failure, 9 shows the re-login toast and logs out, and 14
     * means success with the record list in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 15://处理失败
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(LockHisActivity.this, getString(R.string.operate_fail));
                    break;
                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(LockHisActivity.this, getString(R.string.token_relogin));
                    logout();
                    break;
                case 14://获取开锁记录成功
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The received list replaces the historyList field. The worker thread uses a
                    // local variable of the same name, and that local is what arrives here in obj.
                    historyList = (ArrayList<LockHisListModel>) msg.obj;
                    if (historyList != null && groupedHistory != null) {
                        // An empty page switches to the empty view only when nothing has been
                        // shown yet. If earlier pages are on screen they stay, and the method
                        // returns without touching the list.
                        if (historyList.size() == 0) {//没有记录时显示空页面
                            if (groupedHistory.size() == 0) {
                                noHistoryLayout.setVisibility(View.VISIBLE);
                                historyLayout.setVisibility(View.GONE);
                            }
                            return;
                        } else {
                            showHistory(historyList);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };
    private SwipyRefreshLayout refreshLayout;
    private TextView titleView, lockNameView;
    private ImageView backButton;
    private RelativeLayout titleBar;
    private LinearLayout historyLayout, noHistoryLayout;

    /**
     * currentDate is the date string sent to the server as yearmonth.
     */
    private String userId, token, lockName, currentDate;
    private ExpandableListView expandableListView;
    /**
     * refreshType is 1 after a pull down and 2 after a pull up, and stays 0 for the first load.
     * The first load is handled by showHistory's empty-map branch instead. pageCount holds the
     * total page count from the latest reply.
     */
    private int refreshType, pageCount;
    private int pageIndex;//页码；当前页
    private LockHistoryExpandableAdapter adapter;

    private ArrayList<LockHisListModel> historyList = new ArrayList<LockHisListModel>();
    private ArrayList<LockHisListModel> historyItems = new ArrayList<LockHisListModel>();
    private ArrayList<String> dateGroups = new ArrayList<String>();//日期分组
    /**
     * Keys are indexes into dateGroups, not dates. A key exists only for a date with at least one
     * record.
     */
    private Map<Integer, ArrayList<LockHisListModel>> groupedHistory = new HashMap<Integer, ArrayList<LockHisListModel>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_his_old);
        setCurrentActivity(this);
        resetAdminPwdFlags();
        // With no network, no request is made. Listeners are still attached, so the user can pull
        // to try again or go back.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, getString(R.string.check_network));
        } else {
            loadFirstPage();
        }
        setListeners();
    }

    /**
     * Reads the saved user id and token that every request sends, reads the lock name from the
     * intent, and binds the views.
     */
    private void resetAdminPwdFlags() {
        userId = PreferenceUtils.getString2(this, Constants.KEY_USER_ID, null);
        token = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
        lockName = getIntent().getStringExtra(Constants.EXTRA_LOCK_NAME);

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setVisibility(View.GONE);
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleBar = (RelativeLayout) findViewById(R.id.rlBar);
        titleBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        historyLayout = (LinearLayout) findViewById(R.id.llhis);
        noHistoryLayout = (LinearLayout) findViewById(R.id.llnohis);
        lockNameView = (TextView) findViewById(R.id.tvName);
        expandableListView = (ExpandableListView) findViewById(R.id.exLvHis);

        lockNameView.setText(lockName);
        refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
    }

    /***
     * 首次加载第一页
     */
    private void loadFirstPage() {
        currentDate = TimeUtils.getCurrentDate();
        pageIndex = 1;
        requestHistory(currentDate, pageIndex);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        // 下拉刷新第一页，上拉加载更多
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Each pull starts again from today's date. The pull-up date is therefore today
                // shifted by getDateBefore with 4, not shifted from the previous pull-up. Only
                // pageIndex carries across pulls.
                currentDate = TimeUtils.getCurrentDate();
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshType = 1;
                    pageIndex = 1;
                    requestHistory(currentDate, pageIndex);
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    refreshType = 2;
                    pageIndex++;
                    currentDate = DateUtils.getDateBefore(currentDate, 4);
                    Log.e(Constants.TAG, "--------dateyear--" + currentDate);
                    requestHistory(currentDate, pageIndex);
                }
                // The spinner stops at once while the request continues in the background;
                // loadingDialog shows the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /***
     * 请求开锁记录
     *
     * @param yearmonth
     * @param pageno
     */
    private void requestHistory(final String yearmonth, final int pageno) {
        // The dialog opens here and handler dismisses it for each message the worker posts (0, 9
        // or 14).
        loadingDialog.show();
        new Thread() {
            public void run() {
                String hisResult = serverApi.queryHistory("14", userId, token, yearmonth, pageno, Constants.CLIENT_TYPE);
                Log.i(Constants.TAG, "hisResult------" + hisResult);
                if (!CommonUtils.isEmpty(hisResult)) {
                    // getRawType yields the LockHisModel class itself, so Gson parses the reply
                    // into that class.
                    Type collectionType = new TypeToken<LockHisModel>() {
                    }.getRawType();
                    LockHisModel lockHisModel = gson.fromJson(hisResult, collectionType);
                    int result_code = lockHisModel.data.result_code;
                    pageCount = lockHisModel.data.pagecount;//总页数
                    // 14 is the success code. 15 and any unknown code both post message 0, and 9
                    // posts message 9.
                    if (result_code == 14) {
                        ArrayList<LockHisListModel> historyList = lockHisModel.data.elist;
                        Message messageHis = new Message();
                        messageHis.what = 14;
                        messageHis.obj = historyList;
                        handler.sendMessage(messageHis);
                    } else if (result_code == 15) {
                        handler.sendEmptyMessage(0);
                    } else if (result_code == 9) {
                        handler.sendEmptyMessage(9);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    // A reply that CommonUtils.isEmpty flags is handled the same way as a failure
                    // code.
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /***
     * 显示历史
     *
     * @param historylist
     */
    private void showHistory(ArrayList<LockHisListModel> historylist) {
        noHistoryLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        // An empty map means nothing is shown yet, either on the first load or because every
        // earlier reply was empty. The list is then built from this page alone, whatever
        // refreshType is. historyItems then refers to the received list object, so later pull-up
        // appends go into that list.
        if (groupedHistory.size() == 0) {
            Log.e(Constants.TAG, "-------11");
            historyItems = historylist;
            dateGroups = extractDates(historylist);
            groupedHistory = groupByDate(dateGroups, historylist);
            adapter = new LockHistoryExpandableAdapter(this, dateGroups, groupedHistory);
            expandableListView.setAdapter(adapter);
        } else {
            Log.e(Constants.TAG, "-------22");
            if (refreshType == 2) {// 上拉加载更多
                ArrayList<String> refreshGroups = extractDates(historylist);
                // New dates are added after the existing ones, so earlier groups keep their
                // indexes. Regrouping the merged historyItems keeps the map keys aligned with
                // dateGroups.
                for (int i = 0; i < refreshGroups.size(); i++) {
                    if (!dateGroups.contains(refreshGroups.get(i)))
                    dateGroups.add(refreshGroups.get(i));
                }
                for (int i = 0; i < historylist.size(); i++) {
                    historyItems.add(historylist.get(i));
                }

                groupedHistory = groupByDate(dateGroups, historyItems);
                // Setting a new adapter collapses every group, so all groups are expanded again
                // before the scroll below.
                adapter = new LockHistoryExpandableAdapter(this, dateGroups, groupedHistory);
                expandableListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }
                // Scrolls to the first record of the new page. For example, if dateGroups is [A,
                // B] and the page starts with a record dated B, newGroup is 1 and the child is
                // that record's position in group 1. The page is never empty here, because handler
                // returns before calling showHistory with an empty list.
                int newGroup = dateGroups.indexOf(historylist.get(0).dateyear);
                expandableListView.setSelectedChild(newGroup, groupedHistory.get(newGroup).indexOf(historylist.get(0)), true);

            } else if (refreshType == 1) {// 下拉刷新
                // Clearing empties the old collections in place before the fields point to the new
                // page's data.
                historyItems.clear();
                dateGroups.clear();
                groupedHistory.clear();

                historyItems = historylist;
                dateGroups = extractDates(historylist);
                groupedHistory = groupByDate(dateGroups, historylist);
                adapter = new LockHistoryExpandableAdapter(this, dateGroups, groupedHistory);
                expandableListView.setAdapter(adapter);
            }
        }

        // Each path ends with every group expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    /***
     * 日期分组
     *
     * @param list
     * @return
     */
    private ArrayList<String> extractDates(ArrayList<LockHisListModel> list) {
        // Returns each distinct dateyear in order of first appearance. Trace for dates [d1, d1,
        // d2]: i=0 adds d1. At i=1 the result is no longer empty, so the inner loop scans the
        // whole list and adds d2, giving [d1, d2]. Later passes find nothing new. Empty input
        // returns an empty list.
        ArrayList<String> groupList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (groupList.size() == 0) {
                if (i == 0) {
                    groupList.add(list.get(i).dateyear);
                } else if (i > 0 && !list.get(i).dateyear.equals(list.get(i - 1).dateyear)) {
                    groupList.add(list.get(i).dateyear);
                }
            } else {
                for (int j = 0; j < list.size(); j++) {
                    if (!groupList.contains(list.get(j).dateyear)) {
                        groupList.add(list.get(j).dateyear);
                    }
                }
            }
        }
        return groupList;
    }

    /***
     * 日期与数据相对应
     *
     * @param groupList
     * @param list
     * @return
     */
    private Map<Integer, ArrayList<LockHisListModel>> groupByDate(ArrayList<String> groupList, ArrayList<LockHisListModel> list) {
        // Key i holds, in list order, every record whose dateyear equals groupList.get(i). For
        // example, groupList [d1, d2] and records [r1(d1), r2(d2), r3(d1)] give {0: [r1, r3], 1:
        // [r2]}. A date with no records gets no key.
        Map<Integer, ArrayList<LockHisListModel>> groupedList = new HashMap<Integer, ArrayList<LockHisListModel>>();
        for (int i = 0; i < groupList.size(); i++) {
            ArrayList<LockHisListModel> groupData = new ArrayList<LockHisListModel>();
            for (int j = 0; j < list.size(); j++) {
                if (groupList.get(i).equals(list.get(j).dateyear)) {
                    groupData.add(list.get(j));
                }
            }
            if (groupData.size() > 0) {
                groupedList.put(i, groupData);
                Log.i(Constants.TAG, "add2map-------" + groupedList.get(i).get(0).dateyear + "--" + groupData.size());
            }
        }
        return groupedList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume are reported to the analytics agent here, and onPause reports the
        // matching end and pause.
        MobclickAgent.onPageStart("开锁历史页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("开锁历史页面");
        MobclickAgent.onPause(this);
    }


}
