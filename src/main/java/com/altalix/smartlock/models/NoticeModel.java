/*
 * Pairs an integer error code with a list of NoticeDataModel.
 */
package com.altalix.smartlock.models;

import java.util.ArrayList;

public class NoticeModel {
    public ArrayList<NoticeDataModel> data;
    public int error_code;
}
