/*
 * Holds one device entry as public fields: ids and names, province, city and district, pubkey,
 * qrcode, grappwd, integer status values and counters.
 */
package com.altalix.smartlock.models;

public class GetDevListModel {
    public String uid;
    public String eid;
    public String ename;
    public String pubkey;
    public String province;
    public String city;
    public String district;
    /**
     * isadmin is a String here, but an int in BoxEqModel and BoxChildEqModel, so compare it with
     * equals.
     */
    public String isadmin;
    /**
     * 额外的字段，无需赋值
     */
    public boolean isInputAdminpwd;// 输入了管理员密码
    public int manualopenlock;//空开短环（0:开启，1:关闭）
    public int eonline;//在线状态（0 不在线 1在线）
    public String owner;
    public int fstatus;
    public String timeout;
    public int etype;
    public String grappwd;
    public String qrcode;
    public String dayCount;
    public String openCount;
    public String enumber;
    public String myboxename;
    public int electricity;
    /**
     * The explicit 0 on the five new_* counters matches Java's default for int fields, so a plain
     * new instance is unchanged by it.
     */
    public int new_btkey = 0;
    public int new_cmdkey = 0;
    public int new_empower = 0;
    public int new_finger = 0;
    public int new_list = 0;
    public int standalone;//0 非无蓝牙单机版 1无蓝牙单机版
    public int id;//空开短环id,4实体密码,5蓝牙钥匙,6指纹密码（0 失效 1生效）
}
