/*
 * Plain public-field holder for an integer result code and an error string.
 */
package com.altalix.smartlock.models;

public class AddBTUserDataModel {
    public String error;
    public int result_code;
}
