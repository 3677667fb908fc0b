/*
 * Pairs an integer error code with a BTLockDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class BTLockModel {
    public BTLockDataModel data;
    public int error_code;
}
