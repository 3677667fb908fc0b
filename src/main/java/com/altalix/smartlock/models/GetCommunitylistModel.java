/*
 * Serializable community entry with cmid, cname, phone, count, lat, lng, distance, owner_type and
 * a boolean selectTag.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class GetCommunitylistModel implements Serializable {
    public String cmid;
    public String cname;
    public  String phone;
    public  int count;
    public  double lat;
    public  double lng;
    public  double distance;
    public int owner_type;
    public boolean selectTag;
}
