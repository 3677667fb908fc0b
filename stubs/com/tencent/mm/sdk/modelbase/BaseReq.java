// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq): a request for IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
