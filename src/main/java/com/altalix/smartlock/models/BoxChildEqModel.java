/*
 * Holds one child equipment entry: eid, enumber, names, etype, eonline, electricity and isadmin.
 */
package com.altalix.smartlock.models;

public class BoxChildEqModel{
	public int eid;
	public String enumber;
	public String ename;
	public int etype;
	public int eonline;
	public int electricity;
	public int isadmin;
	public String myboxename;
}
