/*
 * Pairs an integer error code with an AlertMsgDataModel page of alerts.
 */
package com.altalix.smartlock.models;

public class AlertMsgModel{
	public AlertMsgDataModel data;
	public int error_code;
}
