/*
 * Holds a result code, one BoxEqModel equipment entry and its childeq list.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class BoxDataModel {
	public ArrayList<BoxChildEqModel> childeq;
	public int result_code;
	public BoxEqModel equipment;
}
