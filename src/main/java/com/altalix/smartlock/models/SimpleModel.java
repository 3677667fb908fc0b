/*
 * Reply wrapper holding MsgCodeDataModel data and an error_code string.
 */
package com.altalix.smartlock.models;

public class SimpleModel {
    public MsgCodeDataModel data;
    public String error_code;
}
