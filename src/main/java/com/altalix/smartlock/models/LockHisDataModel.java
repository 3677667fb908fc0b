/*
 * Holds one page of LockHisListModel entries with a result code and paging counts.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class LockHisDataModel{
	public ArrayList<LockHisListModel> elist;
	public int result_code;
	public int curpage;
	public int pagecount;
}
