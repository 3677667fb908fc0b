/*
 * Shows the "me" tab: the user's avatar, name and masked phone number, taken from the local
 * database and preferences, and a red badge for unread messages. The layout is inflated and wired
 * in onCreateView. The displayed data is reloaded in onResume, so changes made on other screens
 * appear when the user returns. Each row is handled in onClick, which opens the matching screen or
 * shows a placeholder toast.
 */
package com.altalix.smartlock.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.AdviceActivity;
import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.SetActivity;
import com.altalix.smartlock.activity.UserInfoActivity;
import com.altalix.smartlock.db.DbHelper;
import com.altalix.smartlock.models.LoginDataModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.view.CircleImageView;
import com.squareup.picasso.Picasso;

/**
 * 我的
 */

public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated layout, kept so the init methods can look up child views.
     */
    private View rootView;

//    顶部的公共头部
    private ImageView backImage;
    private TextView titleText;
    /**
     * Shared by getInstance; once created, the same fragment object is returned on every later
     * call.
     */
    public static MeFragment instance;
//    用户中心
    private LinearLayout userLayout;
    /** 头像 */
    private CircleImageView headImage;
    /** 昵称 */
    private TextView nameText;
    /** 手机号 */
    private TextView phoneText;
//    Shape消息
    private RelativeLayout shapeMsgLayout;
//    系统消息
    private RelativeLayout serverMsgLayout;
//    消息
    private RelativeLayout msgLayout;
    /**
     * Badge view; it is shown or hidden according to the "redPointIsShow" preference.
     */
    private TextView msgNumText;
//    意见反馈
    private RelativeLayout adviceLayout;
//    设置
    private RelativeLayout setLayout;
//    保存用户数据
    private LoginDataModel loginData;
//    本地数据操作实例化
    private DbHelper userDb;
    /**
     * Filled in initData from the preference stored under KEY_TOKEN, and used as the key for
     * getLoginData.
     */
    private   String userId;


    public static MeFragment getInstance(){
        if(instance ==null){
            instance = new MeFragment();
        }
        return instance;
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me,container,false);
        // The order matters: initViews needs rootView, and initListeners needs the views found by
        // initViews.
        initData();
        initViews();
        initListeners();
       return rootView;
    }
    /**
     * 数据初始化
     */
    private void initData(){
        userDb = new DbHelper(getActivity());
        // Read once when the view is created, so a value stored later is not seen until the view
        // is built again.
        userId = PreferenceUtils.getString2(getActivity(), Constants.KEY_TOKEN, null);
    }
    /**
     * 控件初始化
     */
    private void initViews(){
        headImage = (CircleImageView) rootView.findViewById(R.id.cIvHead);
        nameText = (TextView) rootView.findViewById(R.id.tvName);
        phoneText = (TextView) rootView.findViewById(R.id.tvPhone);
        msgNumText = (TextView) rootView.findViewById(R.id.tvMsgNum);
        userLayout = (LinearLayout) rootView.findViewById(R.id.llUser);
        msgLayout = (RelativeLayout) rootView.findViewById(R.id.rlMsg);
        adviceLayout = (RelativeLayout) rootView.findViewById(R.id.rlAdvice);
        setLayout = (RelativeLayout) rootView.findViewById(R.id.rlSet);
        backImage = (ImageView) rootView.findViewById(R.id.ivBack);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        shapeMsgLayout = (RelativeLayout) rootView.findViewById(R.id.shapeMsg);
        serverMsgLayout = (RelativeLayout) rootView.findViewById(R.id.serverMsg);
        titleText.setText("我的");
        // This is a top-level tab, so the shared header's back arrow is hidden.
        backImage.setVisibility(View.GONE);

    }
    private void initListeners(){
        userLayout.setOnClickListener(this);
        msgLayout.setOnClickListener(this);
        adviceLayout.setOnClickListener(this);
        setLayout.setOnClickListener(this);
        shapeMsgLayout.setOnClickListener(this);
        serverMsgLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so name, avatar and badge reflect edits made
        // in other activities.
        refreshUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    private void refreshUserInfo(){
        // With no stored value, the user block keeps its layout defaults and only the badge is
        // updated.
        if (!CommonUtils.isEmpty(userId)) {
            loginData = userDb.getLoginData(userId);
            if (loginData != null) {
                String picturePath = loginData.headurl;
                // The avatar is loaded only for a non-empty URL; the default head image is used
                // both while loading and on error.
                if (!CommonUtils.isEmpty(picturePath)) {
                    Picasso.with(getActivity())
                            .load(picturePath)
                            .noFade()
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.head_default)
                            .error(R.drawable.head_default)
                            .into(headImage);
                }
                nameText.setText(loginData.username);
                String phoneNum = PreferenceUtils.getString2(getActivity(), Constants.KEY_PHONE, null);
                // Masks the middle of numbers of 11 or more characters, so 13812345678 becomes
                // 138****5678. Characters after the eleventh are dropped, and shorter or null
                // values are shown unchanged.
                String displayNum = (phoneNum != null && phoneNum.length() >= 11)
                        ? phoneNum.substring(0,3)+"****"+phoneNum.substring(7,11) : phoneNum;

                phoneText.setText(displayNum);
            }
        }

        // The badge follows a preference flag; this screen only clears it and never sets it.
        if (PreferenceUtils.getBoolean2(getActivity(), "redPointIsShow", false)) {
            msgNumText.setVisibility(View.VISIBLE);
        } else {
            msgNumText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llUser:             //用户中心
                CommonUtils.openActivity(UserInfoActivity.class, true);
                break;
            case R.id.shapeMsg:             //Shape消息
                // Both message rows show the same toast and open nothing.
                CommonUtils.showToast(getActivity(), "敬请期待~");
                break;
            case R.id.serverMsg:             //系统消息
                CommonUtils.showToast(getActivity(), "敬请期待~");
                break;
            case R.id.rlMsg:             //消息查看
                // The flag is cleared before the message screen opens, so the badge is gone when
                // the user comes back.
                if (PreferenceUtils.getBoolean2(getActivity(), "redPointIsShow", false)) {
                    PreferenceUtils.putBoolean(getActivity(), "redPointIsShow", false);

                    msgNumText.setVisibility(View.GONE);
                }
                CommonUtils.openActivity(AlertMsgActivity.class, true);
                break;
            case R.id.rlAdvice:             //意见反馈跳转
                CommonUtils.openActivity(AdviceActivity.class, true);
                break;
            case R.id.rlSet:             //设置跳转
                CommonUtils.openActivity(SetActivity.class, true);
                break;
        }
    }
}
