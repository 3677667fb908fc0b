/*
 * Holds only an integer result code, with no other fields or behavior.
 */
package com.altalix.smartlock.models;

public class MsgCodeDataModel {
    public int result_code;
}
