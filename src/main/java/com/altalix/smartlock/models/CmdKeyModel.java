/*
 * Pairs an integer error code with a CmsKeyDataModel page of entries.
 */
package com.altalix.smartlock.models;

public class CmdKeyModel {
	public CmsKeyDataModel data;
	public int error_code;
}
