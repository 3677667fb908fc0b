/*
 * Holds an integer code and a msg string, with no other fields.
 */
package com.altalix.smartlock.models;

public class OpenNBLockModel {

    public int code;
    public String msg;
}
