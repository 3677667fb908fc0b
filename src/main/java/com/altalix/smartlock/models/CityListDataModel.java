/*
 * Holds one region entry: an integer regionid and a region string.
 */
package com.altalix.smartlock.models;

public class CityListDataModel {
	public int regionid;
	public String region;
}
