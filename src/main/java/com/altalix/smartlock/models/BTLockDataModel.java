/*
 * Holds a result code and the myfamily list of BTFamilyListModel entries.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class BTLockDataModel {
    public int result_code;
    public ArrayList<BTFamilyListModel> myfamily;
}
