/*
 * Holds an integer status and a community string; no behavior.
 */
package com.altalix.smartlock.models;

public class CommunityModel {
    public  int status;
    public  String community;
}
