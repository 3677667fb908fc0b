/*
 * Holds a result code and a HirelistResultDataModel page payload.
 */
package com.altalix.smartlock.models;

public class HirelistDataModel {
    public int result_code;
    public HirelistResultDataModel result_data;
}
