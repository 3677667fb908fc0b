/*
 * Holds one lock history entry; every field it has also appears in AlertMsgList, including both
 * eqactionname and eqactioname.
 */
package com.altalix.smartlock.models;

public class LockHisListModel{
	public String eid;
	public int eqaction;
	public String eqactionname;
	public String uid;
	public String uname;
	public String phone;
	public String purl;
	public String createdate;
	public String dateyear;
	public String datehour;
	public String ename;
	public String wid;
	public int wtype;
	public String eqactioname;
}
