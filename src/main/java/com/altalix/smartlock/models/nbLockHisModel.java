/*
 * History reply: an int code, a message and a list of NBLockHisListModel entries.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class nbLockHisModel {
	public int code;
	public String msg;
	public ArrayList<NBLockHisListModel> data;
}
