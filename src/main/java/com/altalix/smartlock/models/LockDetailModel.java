/*
 * Pairs an integer error code with a LockDetailDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class LockDetailModel{
    public LockDetailDataModel data;
    public int error_code;
}
