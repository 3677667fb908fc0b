/*
 * Pairs an integer error code with a RecLockDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class RecLockModel {
    public int error_code;
    public RecLockDataModel data;
}
