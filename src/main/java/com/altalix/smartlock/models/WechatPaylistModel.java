/*
 * Four string fields, with timestamp also held as text, not as a number.
 */
package com.altalix.smartlock.models;

public class WechatPaylistModel {
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String sign;
}
