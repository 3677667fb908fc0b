/*
 * Holds one platform version record: fuuid, message, status, type, vid, vnumber, updatedate and
 * createdate as longs, datazipurl, srvuid, srvuname and upgrade.
 */
package com.altalix.smartlock.models;

public class PlatformVersionModel{
    public String fuuid;
    public String message;
    public int status;
    public int type;
    public int vid;
    public String vnumber;
    public long updatedate;
    public String datazipurl;
    public int srvuid;
    public String srvuname;
    public long createdate;
    public int upgrade;
}
