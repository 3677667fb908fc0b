/*
 * Pairs an integer error code with a CheckVersionDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class CheckVersionModel {
    public CheckVersionDataModel data;
    public int error_code;
}
