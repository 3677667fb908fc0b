/*
 * Holds a code, a msg string and a list of NBAdminDataModel.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class NBAdminModel {
    public int code;
    public String msg;
    public ArrayList<NBAdminDataModel> data;
}
