/*
 * Serializable holder of a code, a msg string and one GetNbDetailListModel.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class GetNBDetailModel implements Serializable {
    public int code;
    public String msg;
    public GetNbDetailListModel data;
}
