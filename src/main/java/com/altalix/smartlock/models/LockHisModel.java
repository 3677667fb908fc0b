/*
 * Pairs an integer error code with a LockHisDataModel page; no behavior.
 */
package com.altalix.smartlock.models;

public class LockHisModel{
	public LockHisDataModel data;
	public int error_code;
}
