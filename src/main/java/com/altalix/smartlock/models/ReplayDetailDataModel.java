/*
 * Holds a result code and a list of ReplayDetaillistModel entries.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class ReplayDetailDataModel {
    public int result_code;
    public ArrayList<ReplayDetaillistModel> result_data;
}
