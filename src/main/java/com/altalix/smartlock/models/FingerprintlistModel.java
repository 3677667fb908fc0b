/*
 * Public fields for one fingerprint entry, with no logic. Fields that are not set stay null or
 * zero.
 */
package com.altalix.smartlock.models;

public class FingerprintlistModel {
	public String uid;
	public int eid;
	public String dplid;
	public String pname;
	public String fingerName;
	public String orderNumber;
	public String orderName;
	public String standalonePwd;
	public String timeType;
	public String timeOut;
	public int editTag;
}
