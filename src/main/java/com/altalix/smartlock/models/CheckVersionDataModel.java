/*
 * Holds an integer result code and a PlatformVersionModel; no behavior.
 */
package com.altalix.smartlock.models;

public class CheckVersionDataModel {
    public int result_code;
    public PlatformVersionModel platformVersion;
}
