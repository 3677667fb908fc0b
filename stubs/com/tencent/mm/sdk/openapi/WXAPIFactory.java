// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): there is no WeChat app.
// As with WeChat, the answer to sendReq comes back by starting the app's own entry activity
// (<package>.wxapi.WXEntryActivity for sign-in, <package>.wxapi.WXPayEntryActivity for a payment)
// on the main looper; that activity passes its intent to handleIntent, which calls onResp.
// A sign-in answers errCode 0 with a fresh auth code (for the one WeChat user the phone is signed
// in as, see stub.WechatApi). A payment answers unpaid (payErrCode);
// only tests in this package may change payErrCode.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    /** errCode of every payment answer: -1 (ERR_COMM), i.e. not paid. */
    static int payErrCode = -1;
    /** The extras that carry an answer back to the entry activity (this stand-in's own names). */
    private static final String TYPE = "wxstub.type", ERR_CODE = "wxstub.errCode", ERR_STR = "wxstub.errStr",
            CODE = "wxstub.code", STATE = "wxstub.state", PREPAY_ID = "wxstub.prepayId";
    private static int authCount;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static class Api implements IWXAPI {
        // Only kept here: PayActivity makes one before its context is attached.
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            final Intent intent = new Intent();
            String entry;
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                synchronized (WXAPIFactory.class) {
                    authCount++;
                    intent.putExtra(CODE, "authcode" + authCount);
                }
                intent.putExtra(TYPE, 1);
                intent.putExtra(ERR_CODE, 0);
                intent.putExtra(STATE, auth.state);
                entry = ".wxapi.WXEntryActivity";
            } else if (req instanceof PayReq) {
                intent.putExtra(TYPE, 5);
                intent.putExtra(ERR_CODE, payErrCode);
                intent.putExtra(ERR_STR, payErrCode == 0 ? null : "not paid (stand-in)");
                intent.putExtra(PREPAY_ID, ((PayReq) req).prepayId);
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
            final Context app = context.getApplicationContext();
            intent.setClassName(app.getPackageName(), app.getPackageName() + entry);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i("WXAPI", "sendReq appId=" + appId + " answer to " + intent.getComponent().getClassName());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (app.getPackageManager().resolveActivity(intent, 0) != null) {
                        app.startActivity(intent);
                    } else {
                        Log.w("WXAPI", "no " + intent.getComponent().getClassName() + ", answer dropped");
                    }
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            int type = intent.getIntExtra(TYPE, 0);
            BaseResp resp;
            if (type == 1) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(CODE);
                auth.state = intent.getStringExtra(STATE);
                resp = auth;
            } else if (type == 5) {
                PayResp pay = new PayResp();
                pay.prepayId = intent.getStringExtra(PREPAY_ID);
                resp = pay;
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(ERR_CODE, 0);
            resp.errStr = intent.getStringExtra(ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
