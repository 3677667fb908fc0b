/*
 * Outer reply: data wraps a WechatPayDataModel, and error_code is a string.
 */
package com.altalix.smartlock.models;

public class WechatPayModel {
    public WechatPayDataModel data;
    public String error_code;
}
