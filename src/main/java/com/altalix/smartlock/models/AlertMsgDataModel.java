/*
 * Holds one page of AlertMsgList entries with a result code, the current page and the page count.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class AlertMsgDataModel{
	public int result_code;
	public int curpage;
	public int pagecount;
	public ArrayList<AlertMsgList> elist;
}
