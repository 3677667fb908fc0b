/*
 * Pairs a String error_code, not an int, with a GetDevDataModel payload.
 */
package com.altalix.smartlock.models;

public class GetDevModel{
    public GetDevDataModel data;
    public String error_code;
}
