/*
 * Holds a code, a msg string and a list of GetDevNBDataModel.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class GetDevNBModel {

    public int code;
    public String msg;
    public ArrayList<GetDevNBDataModel> data;
}
