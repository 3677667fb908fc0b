/*
 * Holds uid, stype and jpid strings and an integer stype_status.
 */
package com.altalix.smartlock.models;

public class NoticeDataModel {
    public String uid;
    public String stype;
    public String jpid;
    public int stype_status;
}
