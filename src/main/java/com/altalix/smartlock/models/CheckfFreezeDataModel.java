/*
 * Holds a result code and a CheckFreezeResultDataModel in result_data.
 */
package com.altalix.smartlock.models;

public class CheckfFreezeDataModel{
	public int result_code;
	public CheckFreezeResultDataModel result_data;
}
