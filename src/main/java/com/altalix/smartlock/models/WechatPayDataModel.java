/*
 * result_data holds the WechatPaylistModel fields; result_code and result_msg describe the
 * outcome.
 */
package com.altalix.smartlock.models;

public class WechatPayDataModel {
    public int result_code;
    public WechatPaylistModel result_data;
    public String result_msg;
}
