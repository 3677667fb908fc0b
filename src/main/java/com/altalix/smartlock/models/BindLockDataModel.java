/*
 * Holds two integers, a result code and a result_data value.
 */
package com.altalix.smartlock.models;

public class BindLockDataModel {
    public int result_code;
    public int result_data;
}
