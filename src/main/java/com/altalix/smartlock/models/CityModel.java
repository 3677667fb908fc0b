/*
 * Pairs an integer error code with a CityDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class CityModel {
	public CityDataModel data;
	public int error_code;
}
