/*
 * Holds only an integer result code, with no other fields or behavior.
 */
package com.altalix.smartlock.models;

public class ResetPwdDataModel {
    public int result_code;
}
