/*
 * Pairs an integer error code with a GetCommunityDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class GetCommunityModel{
    public GetCommunityDataModel data;
    public int error_code;
}
