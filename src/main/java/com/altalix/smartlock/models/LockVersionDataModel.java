/*
 * Outer wrapper that pairs error_code with a LockVersionResultModel in its data field.
 */
package com.altalix.smartlock.models;

public class LockVersionDataModel {
    public int error_code;
    public LockVersionResultModel data;
}
