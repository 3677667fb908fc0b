/*
 * Holds eid and uid strings plus two integer codes, id and manualopenlock.
 */
package com.altalix.smartlock.models;

public class ConvenientLockModel {
    public String eid;
    public int id;//1:自由锁；2:绿色锁；3:终极锁
    public int manualopenlock;//电子锁开启状态：0:开启状态；1：关闭状态
    public String uid;
}
