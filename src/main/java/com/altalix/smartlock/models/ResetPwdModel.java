/*
 * Reply wrapper: a data part plus an error_code held as a string.
 */
package com.altalix.smartlock.models;

public class ResetPwdModel {
    public ResetPwdDataModel data;
    public String error_code;
}
