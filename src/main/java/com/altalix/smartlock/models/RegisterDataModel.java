/*
 * Holds an integer result code and a ucode string.
 */
package com.altalix.smartlock.models;

public class RegisterDataModel {
    public int result_code;
    public String ucode;
}
