/*
 * Holds a result code, error text and the LockVersionModel in result_data.
 */
package com.altalix.smartlock.models;

public class LockVersionResultModel {
    public int result_code;
    public String error;
    public LockVersionModel result_data;
}
