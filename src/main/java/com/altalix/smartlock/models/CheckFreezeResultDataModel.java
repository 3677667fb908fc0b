/*
 * Holds three integers, count, authtime and lockdate, with no behavior.
 */
package com.altalix.smartlock.models;

public class CheckFreezeResultDataModel {
	public int count;
	public int authtime;
	public int lockdate;
}
