/*
 * Holds a result code and one LockDetailEqModel equipment entry.
 */
package com.altalix.smartlock.models;

public class LockDetailDataModel{
    public int result_code;
    public LockDetailEqModel equipment;
}
