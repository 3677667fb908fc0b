/*
 * Serializable listing entry with arid, owner name and phone, apart_unit, apart_building,
 * apart_housenum, rent_price as a string, cmid, eid, cmname, status and rent_agent.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class HiremylistModel implements Serializable{
    public String arid;
    public String owner_name;
    public String owner_phone;
    public String apart_unit;
    public String apart_building;
    public String apart_housenum;
    public String rent_price;
    public String cmid;
    public String eid;
    public String cmname;
    public int status;
    public int rent_agent;
}
