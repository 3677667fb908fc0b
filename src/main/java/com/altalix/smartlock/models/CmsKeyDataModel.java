/*
 * Holds one page of CmdKeyListModel entries with a result code and paging counts.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class CmsKeyDataModel{
	public ArrayList<CmdKeyListModel> elist;
	public int result_code;
	public int curpage;
	public int pagecount;
}
