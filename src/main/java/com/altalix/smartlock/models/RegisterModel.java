/*
 * Pairs a String error_code with a RegisterDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class RegisterModel{
    public RegisterDataModel data;
    public String error_code;
}
