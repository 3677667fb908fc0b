/*
 * Keeps the app's local SQLite store of devices, login records and convenient-lock records through
 * the xUtils DbUtils wrapper. The constructor opens "smartlock.db" at schema version 22, migrates
 * older files by adding columns, and then creates any missing table, so it must run before the
 * other methods use the static db handle. Every method catches DbException and only prints it, so
 * writes fail silently and lookups return null on error. Updates and lookups select rows by eid,
 * uid or ucode rather than by primary key.
 */
package com.altalix.smartlock.db;

import android.content.Context;
import android.util.Log;

import com.altalix.smartlock.util2.Constants;
import com.altalix.smartlock.models.ConvenientLockModel;
import com.altalix.smartlock.models.GetDevListModel;
import com.altalix.smartlock.models.LoginDataModel;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DbHelper {
	/**
	 * Static, so all instances share one handle, and each new DbHelper replaces it with a freshly
	 * created one.
	 */
	public static DbUtils db;
	public Context context;
	
	public DbHelper(Context context)
	{
		this.context = context;
		// Raising the version number above 22 needs a matching block in onUpgrade, because tables
		// that already exist are never rebuilt and would keep their old columns.
		db = DbUtils.create(context, "smartlock.db", 22, new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
				Log.e(Constants.TAG,"arg2--------------"+newVersion);
				try {
					// 依次补上跨越的每个版本新增的列
					if(oldVersion<20 && newVersion>=20){
						dbUtils.execNonQuery(
								"ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN standalone integer");
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(LoginDataModel.class)+" ADD COLUMN phone TEXT");
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(LoginDataModel.class)+" ADD COLUMN tdo TEXT");
					}
					if(oldVersion<21 && newVersion>=21){
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN new_list integer");
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN new_btkey integer");
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN new_cmdkey integer");
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN new_empower integer");
					}
					if(oldVersion<22 && newVersion>=22){	
						dbUtils.execNonQuery("ALTER TABLE "+TableUtils.getTableName(GetDevListModel.class)+" ADD COLUMN new_finger integer");
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
		try {
			// Creates a table only when it is absent, so existing tables keep their columns and
			// rely on onUpgrade for new ones.
			db.createTableIfNotExist(GetDevListModel.class);
			db.createTableIfNotExist(LoginDataModel.class);
			db.createTableIfNotExist(ConvenientLockModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void insertConvenientLock(ConvenientLockModel model){
		try {
			// Inserts the model, or overwrites the stored row that has the same primary key.
			db.saveOrUpdate(model);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void clearLockRecords(String id){
		try {
			// Removes every record with this eid, whatever its uid, unlike the eid-and-uid match
			// used by the update and the query.
			db.delete(ConvenientLockModel.class, WhereBuilder.b("eid", "=", id));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteRecords(){
		try {
			db.deleteAll(ConvenientLockModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void updateConvenientLock(ConvenientLockModel model){
		try {
			// Matches on eid and uid, so only this user's row with that eid receives this model's values.
			db.update(model, WhereBuilder.b("eid", "=",model.eid).and("uid", "=", model.uid));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public ConvenientLockModel queryConvenientLock(String eid,String uid){
		ConvenientLockModel data = null;
		try {
			// Returns the first row matching both eid and uid, or null when none matches or the
			// query fails.
			data = db.findFirst(Selector.from(ConvenientLockModel.class)
					.where("eid","=",eid)
					.and(WhereBuilder.b("uid", "=", uid)));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public void insertDevice(GetDevListModel model){
		try {
			db.saveOrUpdate(model);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteDevices(){
		try {
			db.deleteAll(GetDevListModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteLock(String eid){
		try {
			// Removes the device rows with this eid for all users, since uid is not part of the
			// condition.
			db.delete(GetDevListModel.class, WhereBuilder.b("eid", "=", eid));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void updateDevice(GetDevListModel model){
		try {
			// Matches on eid alone, so every stored row with that eid, across all uids, takes this
			// model's values.
			db.update(model, WhereBuilder.b("eid", "=", model.eid));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public GetDevListModel getDevice(String eid){
		GetDevListModel data = null;
		try {
			// When several users hold the same eid, the database decides which row comes first.
			data = db.findFirst(Selector.from(GetDevListModel.class).where("eid","=",eid));		
		} catch (DbException e) {
			e.printStackTrace();
		}
		return data;
	}
	public ArrayList<GetDevListModel> queryDevices(String uid){
		List<GetDevListModel> data = null;
		try {
			// The result stays null if the query throws, so callers must check it before
			// iterating.
			data = db.findAll(Selector.from(GetDevListModel.class).where("uid", "=", uid));		
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The cast assumes the list findAll returns is an ArrayList.
		return (ArrayList<GetDevListModel>)data;
	}
	
	public ArrayList<GetDevListModel> getDevices(String uid,int etype){
		List<GetDevListModel> data = null;
		try {
			// Narrows the uid match of queryDevices to a single etype as well.
			data = db.findAll(Selector.from(GetDevListModel.class).where("uid", "=", uid)
					.and(WhereBuilder.b("etype", "=", etype)));		
		} catch (DbException e) {
			e.printStackTrace();
		}
		return (ArrayList<GetDevListModel>)data;
	}
	
	public void saveLoginData(LoginDataModel model)
	{
		try {
			db.saveOrUpdate(model);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteFamilyMembers(){
		try {
			// Clears the whole login table for every user, not just one ucode.
			db.deleteAll(LoginDataModel.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void saveLoginData(LoginDataModel model,String ucode){
		try {
			// Unlike the one-argument overload, this only updates existing rows whose ucode
			// matches and never inserts, so nothing is stored when no row has that ucode.
			db.update(model,WhereBuilder.b("ucode", "=", ucode));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public LoginDataModel getLoginData(String ucode){
		LoginDataModel data=null;
		try {
			data=db.findFirst(Selector.from(LoginDataModel.class).where("ucode", "=", ucode));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return data;
	}
	
}
