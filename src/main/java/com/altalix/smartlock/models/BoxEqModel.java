/*
 * Holds one equipment entry with the same fields as BoxChildEqModel, in a different order.
 */
package com.altalix.smartlock.models;

public class BoxEqModel {
	public int eid;
	public String enumber;
	public String ename;
	public String myboxename;
	public int eonline;
	public int electricity;
	public int isadmin;
	public int etype;
}
