/*
 * Pairs an integer error code with an AddBTUserDataModel payload; no behavior.
 */
package com.altalix.smartlock.models;

public class AddBTUserModel {
    public AddBTUserDataModel data;
    public int error_code;
}
