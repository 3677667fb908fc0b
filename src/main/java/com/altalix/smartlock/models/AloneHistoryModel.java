/*
 * Holds four strings for one history record: openUid, number, type and time.
 */
package com.altalix.smartlock.models;

public class AloneHistoryModel {
    public String openUid;
    public String number;
    public String type;//历史类型
    public String time;
}
