/*
 * Holds a result code and the user fields uid, ucode, headurl, idcard, phone, username, tdo and
 * id.
 */
package com.altalix.smartlock.models;

public class LoginDataModel {
    public int result_code;
    public String uid;
    public String ucode;
    public String headurl;
    public String idcard;
    public String phone;
    public String username;
    public String tdo;
    public int id;
}
