/*
 * Holds a result code and the cmlist of GetCommunitylistModel entries.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class GetCommunityDataModel {
    public int result_code;
    public ArrayList<GetCommunitylistModel> cmlist;
}
