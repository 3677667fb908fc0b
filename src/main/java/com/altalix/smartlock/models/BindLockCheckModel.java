/*
 * Pairs an integer error code with a BindLockCheckDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class BindLockCheckModel {
    public int error_code;
    public BindLockCheckDataModel data;
}
