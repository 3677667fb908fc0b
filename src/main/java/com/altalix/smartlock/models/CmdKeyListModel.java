/*
 * Plain holder for one command key record. It is Serializable, so it can be put in a Bundle or an
 * Intent extra. Only orderName and orderNumber have getters.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class CmdKeyListModel implements Serializable {
	public String uid;
	public int eid;
	public int epid;
	public String dplid;
	public String pname;
	public String pwd;
	public int pwdtype;
	public int status;
	public long stardate;
	public long enddate;
	public String sendphone;
	public String orderNumber;
	public String orderName;
	public String standalonePwd;
	public String timeType;
	public String timeOut;
	public int editTag;

	public String getOrderName() {
		return orderName;
	}

	public String getOrderNumber() {
		return orderNumber;
	}
}
