/*
 * Serializable holder of only a msg string and an integer code.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class NBKeyListModel implements Serializable {
    public String msg;
    public int code;
}
