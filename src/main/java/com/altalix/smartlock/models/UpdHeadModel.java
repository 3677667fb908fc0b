/*
 * Result holder with an int result_code and a string result_data.
 */
package com.altalix.smartlock.models;

public class UpdHeadModel {
    public int result_code;
    public String result_data;
}
