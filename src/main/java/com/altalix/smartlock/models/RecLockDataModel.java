/*
 * Holds a result code plus qrcode and pubkey strings; no behavior.
 */
package com.altalix.smartlock.models;

public class RecLockDataModel {
    public int result_code;
    public String qrcode;
    public String pubkey;
}
