/*
 * Serializable record for one family list entry with uid, fid, uname, unickname, phone and headurl
 * strings, plus integer register and status values.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class BTFamilyListModel implements Serializable{
    public String uid;
    public String fid;
    public String uname;
    public String phone;
    public String headurl;
    public int register;
    public int status;
    public String unickname;


}
