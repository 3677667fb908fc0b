/*
 * Holds a result code and a list of CityListDataModel region entries.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class CityDataModel {
	public int result_code;
	public ArrayList<CityListDataModel> result_data;
}
