/*
 * Holds one page of HiremylistModel entries with totalcount and curpage.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class HirelistResultDataModel{
    public int totalcount;
    public int curpage;
    public ArrayList<HiremylistModel> elist;
}
