/*
 * Serializable record of one alert entry, holding ids, uname and phone, an action code and names,
 * date parts, message count, task status and apartment number as public fields.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class AlertMsgList implements Serializable{
	public String uid;
	public String eid;
	public String wid;
	public int wtype;
	public int eqaction;
	public String uname;
	public String phone;
	public String eqactionname;
	public String ename;
	public String purl;
	public int etype;
	public String dateyear;
	public String datehour;
	public String createdate;
	public int msgcount;
	public int taskstatus;
	public String eqactioname;
	public String openPwdEid;
	public String apartmentnumber;

}
