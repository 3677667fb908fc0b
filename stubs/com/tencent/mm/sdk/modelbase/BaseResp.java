// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseResp): the answer that
// IWXAPI.handleIntent hands to IWXAPIEventHandler.onResp. errCode 0 is success; getType() is
// 1 for a sign-in (SendAuth.Resp) and 5 for a payment (PayResp), as in the SDK.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
