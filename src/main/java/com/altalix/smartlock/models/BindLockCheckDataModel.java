/*
 * Holds an integer result code and a tokey string; no behavior.
 */
package com.altalix.smartlock.models;

public class BindLockCheckDataModel {
    public int result_code;
    public String tokey;
}
