/*
 * Holds one message entry: wmid, wid, tag, the sender's type, uid, name and headurl, msg, and a
 * long createdate.
 */
package com.altalix.smartlock.models;

public class ReplayDetaillistModel {
    public String wmid;
    public String wid;
    public int tag;
    public String sendutype;//1管理员 2用户
    public String senduid;
    public String senduname;
    public String headurl;
    public String msg;
    public long createdate;
}
