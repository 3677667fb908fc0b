/*
 * Holds an integer code and a msg string, with no other fields.
 */
package com.altalix.smartlock.models;

public class NBDeleteResult {

    public int code;
    public String msg;
}
