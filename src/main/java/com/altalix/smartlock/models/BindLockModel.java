/*
 * Pairs an integer error code with a BindLockDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class BindLockModel {
    public int error_code;
    public BindLockDataModel data;
}
