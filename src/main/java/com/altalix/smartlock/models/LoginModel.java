/*
 * Pairs a String error_code with a LoginDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class LoginModel{
    public LoginDataModel data;
    public String error_code;
}
