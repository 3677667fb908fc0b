/*
 * Holds pname, password, a long crateTime, timeStr and an integer isTemporary.
 */
package com.altalix.smartlock.models;

public class GetNbDetailListModel {
    public String pname;
    public String password;
    public long crateTime;
    public String timeStr;
    public int isTemporary;
}
