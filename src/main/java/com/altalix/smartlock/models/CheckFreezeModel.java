/*
 * Pairs an integer error code with a CheckfFreezeDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class CheckFreezeModel{
	public CheckfFreezeDataModel data;
	public int error_code;
}
