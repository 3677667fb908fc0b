/*
 * Pairs an integer error code with a ReplayDetailDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class ReplayDetailModel {
    public ReplayDetailDataModel data;
    public int error_code;
}
