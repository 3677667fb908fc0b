/*
 * One NB lock history entry, with all three fields held as strings. Only parameter has accessors.
 */
package com.altalix.smartlock.models;

public class NBLockHisListModel {
	public String parameter;
	public String timestamp;
	public String username;

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
