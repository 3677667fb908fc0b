/*
 * Pairs an integer error code with a HirelistDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class HirelistModel {
    public int error_code;
    public HirelistDataModel data;
}
