package com.altalix.smartlock.models;

public class NBAdminDataModel {
    public int nbaid;//管理员Id
    public int type;//(吧台灯使用)类型 1 管理员 0 普通用户
    public String phone;//手机号
    public String uname;//昵称
    public String headurl;//用户头像
}
