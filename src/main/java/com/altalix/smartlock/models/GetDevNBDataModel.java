package com.altalix.smartlock.models;

public class GetDevNBDataModel {

    public int nbid;//nb设备Id
    public String imei;//nb号
    public int status;
    public int isAdmin;//是否管理员 1 管理员 0 普通用户
    public String crateTime;//创建时间
    public String updateTime;//修改时间
    public String deviceId;//产品ID
}
