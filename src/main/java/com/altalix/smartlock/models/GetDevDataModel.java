/*
 * Holds a result code, an evsi string and the elist of devices.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class GetDevDataModel {
    public int result_code;
    public String evsi;
    public ArrayList<GetDevListModel> elist;
}
