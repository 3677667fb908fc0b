/*
 * Holds one lock's detail as public fields: ids and names, pubkey, qrcode, grappwd, a nested
 * CommunityModel, and integer status values, with their codes given in the inline comments.
 */
package com.altalix.smartlock.models;

public class LockDetailEqModel{
    public String eid;
    public String ename;
    public String owner;
    public String grappwd;
    public String pubkey;
    public String qrcode;
    public CommunityModel community;
    public String enumber;
    public String myboxename;
    public String isadmin;
    public int manualopenlock;//0、未知，1、开时，2、关时
    public int electricity;
    public int eonline;
    public int etype;
    public int fstatus;//地图上快速开锁 0 等待服务器云端数据查询中 1 灰色 不能使用 2 可以使用
}
