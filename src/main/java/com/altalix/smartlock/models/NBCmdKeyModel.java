/*
 * Holds a code, a msg string and a list of NBCmsKeyDataModel.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class NBCmdKeyModel{
	public int code;
	public String msg;
	public ArrayList<NBCmsKeyDataModel> data;
}
