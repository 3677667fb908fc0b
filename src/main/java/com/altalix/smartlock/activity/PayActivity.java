/*
 * Lets the user renew the current lock. A spinner picks a duration, which sets the price label.
 * The confirm button sends that price, the stored user code and the lock id to the server on a
 * worker thread, and the reply comes back as a numbered message to the handler on the main thread.
 * A reply code of 14 carries prepay data, which startWechatPay turns into a WeChat PayReq sent
 * from another thread; codes 0, 9 and 15 dismiss the loading dialog and show a toast, and 9 also
 * logs out. onCreate must find the views before attaching listeners to them.
 */
package com.altalix.smartlock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altalix.smartlock.R;
import com.altalix.smartlock.models.WechatPayModel;
import com.altalix.smartlock.models.WechatPaylistModel;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;

public class PayActivity extends BaseActivity {
    private TextView titleView;
    private ImageView backView;
    private Spinner durationSpinner;
    private ArrayAdapter<String> durationAdapter;
    private TextView lockNameView;
    private TextView lockNumberView;
    private TextView moneyView;
    private Button confirmButton;
    private String lockId;
    private String token;
    private String phone;
    private String ucode;
    /**
     * Shown in this order; DurationSelectedListener maps the same positions 0 to 3 to prices, so
     * both lists must change together.
     */
    private static final String[] durationLabels = {"30天", "90天", "180天", "365天"};
    /**
     * Holds the object delivered with message 14, just before it is passed to startWechatPay.
     */
    private WechatPaylistModel payModel;
    /**
     * Set by startWechatPay and read by its runnable when that runs, so the request uses whatever
     * this field holds at that moment.
     */
    private WechatPaylistModel payData;
    private IWXAPI payApi;
    /**
     * Created while the activity object is constructed, with the activity as context; it is only
     * registered in onCreate.
     */
    final IWXAPI wxApi2 = WXAPIFactory.createWXAPI(this, null);

    /**
     * Created on the main thread, so messages posted from the worker threads in requestPayment are
     * handled where views may be touched. Each case first dismisses the loading dialog that
     * requestPayment shows.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(PayActivity.this, getString(R.string.operate_fail));
                    break;

                case 9:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    CommonUtils.showToast(PayActivity.this, getString(R.string.token_relogin));
                    // After the relogin toast the session is ended through logout.
                    logout();
                    break;
                case 14:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The object is the result_data that requestPayment attaches for code 14; it
                    // must be a WechatPaylistModel or this cast throws.
                    payModel = (WechatPaylistModel) msg.obj;
                    startWechatPay(payModel);
                    break;
                case 15://微信支付失败
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The message object carries the server's result_msg, but only the generic
                    // failure text is shown.
                    CommonUtils.showToast(PayActivity.this, getString(R.string.operate_fail));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setCurrentActivity(this);
        // Reads the stored identifiers before the views are built, so they are ready before any
        // confirm click.
        resetAdminPwdFlags();
        initViews();
        initListeners();
        wxApi2.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void resetAdminPwdFlags() {
        // ucode and token are both read from KEY_TOKEN; ucode is the value requestPayment sends.
        ucode = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        phone = PreferenceUtils.getString2(this, Constants.KEY_PHONE, null);
        token = PreferenceUtils.getString2(this, Constants.KEY_TOKEN, null);
        lockId = PreferenceUtils.getString2(this, Constants.KEY_EID, null);
    }

    private void initViews() {
        lockNameView = (TextView) findViewById(R.id.lock_name);
        lockNumberView = (TextView) findViewById(R.id.lock_number);
        moneyView = (TextView) findViewById(R.id.shouldpaymoney);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText("门锁续费");
        backView = (ImageView) findViewById(R.id.ivBack);
        confirmButton = (Button) findViewById(R.id.btnConfirm);

        durationSpinner = (Spinner) findViewById(R.id.spinner);
        // Read once from static fields in Constants, so the labels show the values held when this
        // screen opens.
        lockNameView.setText(Constants.currentLockName);
        lockNumberView.setText(Constants.currentLockNumber);
    }

    private void initListeners() {
        durationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, durationLabels);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        // Setting the adapter makes the spinner select position 0, so the listener fills the price
        // label before the first click.
        durationSpinner.setOnItemSelectedListener(new DurationSelectedListener());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label reads like "90元"; removing the unit leaves "90", which is sent as the
                // amount string.
                String money = moneyView.getText().toString();
                money = money.replaceAll("元", "");
                requestPayment(money);
            }
        });
    }

    private void requestPayment(final String money) {
        // Shown here and dismissed by the handler; the network call below blocks, hence the
        // separate thread.
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                String result = serverApi.requestWechatPay(ucode, money, lockId);
                Log.i(Constants.TAG, "result unbind lock------" + result);
                if (!CommonUtils.isEmpty(result)) {
                    TypeToken<WechatPayModel> getGroupModelResult = new TypeToken<WechatPayModel>() {
                    };
                    // getRawType yields the plain WechatPayModel class, so Gson parses the whole
                    // reply into that type.
                    WechatPayModel getGroupModel = (WechatPayModel) gson.fromJson(result, (Type) getGroupModelResult.getRawType());

                    // Only codes 14, 15 and 9 post a message; any other code posts nothing.
                    int ganll_result_code = getGroupModel.data.result_code;
                    if (ganll_result_code == 14) {
                        //获取微信支付信息
                        Message msg = new Message();
                        msg.what = 14;

                        msg.obj = getGroupModel.data.result_data;
                        handler.sendMessage(msg);
                    } else if (ganll_result_code == 15) {
                        //获取微信支付信息失败
                        Message msg = new Message();
                        msg.what = 15;

                        msg.obj = getGroupModel.data.result_msg;
                        handler.sendMessage(msg);
                    } else if (ganll_result_code == 9) {
                        handler.sendEmptyMessage(9);
                    }

                } else {

                    // An empty reply is reported as the generic failure, message 0.
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    class DurationSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            Log.e("TAG", "111111==" + pos + "");
            // Position to price, matching durationLabels: 0 gives "0.01元", 1 gives "90元", 2 gives
            // "180元", 3 gives "365元".
            if (pos == 0) {
                moneyView.setText("0.01元");
            } else if (pos == 1) {
                moneyView.setText("90元");
            } else if (pos == 2) {
                moneyView.setText("180元");
            } else if (pos == 3) {
                moneyView.setText("365元");
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * 开始微信支付
     */
    private void startWechatPay(WechatPaylistModel payData) {
        // Stored in the field because the runnable below reads PayActivity.this.payData, not this
        // parameter.
        this.payData = payData;
        // With null data nothing is sent; the loading dialog has already been dismissed by the
        // handler.
        if (payData != null) {
            // A fresh API object is created and registered for every payment.
            payApi = WXAPIFactory.createWXAPI(this, null);
            payApi.registerApp("YOUR_WECHAT_APP_ID");

            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // Prepay id, nonce, timestamp and signature come from the server reply; app
                    // id, partner id and the package value are fixed here.
                    PayReq req = new PayReq();
                    req.appId = "YOUR_WECHAT_APP_ID";
                    req.partnerId = "YOUR_WECHAT_PARTNER_ID";
                    req.prepayId = PayActivity.this.payData.prepayid;
                    req.packageValue = "Sign=WXPay";
                    req.nonceStr = PayActivity.this.payData.noncestr;
                    req.timeStamp = PayActivity.this.payData.timestamp;
                    req.sign = PayActivity.this.payData.sign;

                    // Hands the request to WeChat; the payment result is not handled in this
                    // class.
                    payApi.sendReq(req);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }
}
