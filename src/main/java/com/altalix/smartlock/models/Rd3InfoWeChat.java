/*
 * Holds a WeChat user profile: openid, nickname, sex, language, city, province, country,
 * headimgurl, an untyped privilege and unionid.
 */
package com.altalix.smartlock.models;

public class Rd3InfoWeChat {
    public String openid;
    public String nickname;
    public String sex;
    public String language;
    public String city;
    public String province;
    public String country;
    public String headimgurl;
    public Object privilege;
    public String unionid;
}
