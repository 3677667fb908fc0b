package com.altalix.smartlock.models;

public class MsgCodeModel {
    public MsgCodeDataModel data;
    public String error_code;
}
