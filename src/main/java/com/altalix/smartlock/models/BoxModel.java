/*
 * Pairs an integer error code with a BoxDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class BoxModel {
	public BoxDataModel data;
	public int error_code;
}
