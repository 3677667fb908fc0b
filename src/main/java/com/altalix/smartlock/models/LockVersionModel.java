/*
 * Serializable holder of md5, version and url strings for one version.
 */
package com.altalix.smartlock.models;

import java.io.Serializable;

public class LockVersionModel implements Serializable{
    public String md5;
    public String version;
    public String url;
}
