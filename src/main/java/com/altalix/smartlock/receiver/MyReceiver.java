/*
 * Handles JPush broadcasts. onReceive stores the context, reads the notification type from the
 * JSON extras, then dispatches on the intent action, mostly by logging. A received notification
 * goes to handleReceivedNotification, which refreshes open screens through broadcasts or saves
 * preference flags for later. An opened notification goes to routeOpenedNotification, which starts
 * or refreshes the matching screen. The context and type are held in fields the helpers read, so
 * onReceive must set them before any helper runs.
 */
package com.altalix.smartlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.altalix.smartlock.activity.AlertMsgActivity;
import com.altalix.smartlock.activity.LoginActivity;
import com.altalix.smartlock.activity.MainActivity;
import com.altalix.smartlock.application.MyApplication;
import com.altalix.smartlock.fragment.DevFragment;
import com.altalix.smartlock.util.PreferenceUtils;
import com.altalix.smartlock.util2.CommonUtils;
import com.altalix.smartlock.util2.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG=Constants.TAG;
	/**
	 * Set at the start of each onReceive; every helper uses it to send broadcasts, write
	 * preferences and start activities.
	 */
	Context context;
	/**
	 * Parsed from the extras' "nottype" key; keeps its previous value (0 on a fresh instance) when
	 * the extras are empty or the JSON cannot be read.
	 */
	int notificationType;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		 Bundle bundle = intent.getExtras();
		 String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		 Log.i(TAG, "-----------[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + extras);
		 if(!CommonUtils.isEmpty(extras)){
			 try {
				JSONObject json=new JSONObject(extras);
				// The content value is discarded, but a missing "content" key throws before
				// "nottype" is read, leaving the type unchanged.
				json.getString("content");
			    notificationType = json.getInt("nottype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.i(TAG, "----------[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
	        Log.i(TAG, "-----------------[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
	    } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
	        int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
	        Log.i(TAG, "----------[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
	        handleReceivedNotification(notificationType);
	    } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
	        Log.i(TAG, "-----------[MyReceiver] 用户点击打开了通知");
	        // Routing happens only when extras were present; otherwise no type was parsed from
	        // this intent.
	        if(!CommonUtils.isEmpty(extras)){
	        	 routeOpenedNotification(notificationType);
	        }
	     
	    } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
	        Log.i(TAG, "----------[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
	    } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
	        boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
	        Log.i(TAG, "----------[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
	    }else {
	        Log.i(TAG, "------------[MyReceiver] Unhandled intent - " + intent.getAction());
	    }
	}
	/**
	 * Types 1 and 7 open the system message screen, types 2, 4, 5 and 6 the device screen, and
	 * type 3 the login screen; any other value does nothing.
	 */
	private void routeOpenedNotification(int notificationType) {
		if(notificationType==1){//系统消息
			openSystemMessageScreen();
		}else if(notificationType==2){
			openDeviceScreen();
		}else if(notificationType==3){    //异地登录
			// Clears the other-login flag, then starts the login screen tagged with this push's
			// page name; NEW_TASK is needed to start an activity from a receiver's context.
			PreferenceUtils.putBoolean(context, "otherLoginShow", false);
    		Intent intent = new Intent(context, LoginActivity.class);    
    		intent.putExtra("myPageTag", "jpushOtherLoginPage");
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
		}else if(notificationType==4){
			openDeviceScreen();
		}else if(notificationType==5){
			openDeviceScreen();
		}else if(notificationType==6){
			openDeviceScreen();
		}else if(notificationType==7){
			openSystemMessageScreen();
		}
	}
	/**
	 * Reacts without opening anything: it broadcasts to whichever screen is resumed, or stores a
	 * preference flag for later; types 5 and 6 do nothing here.
	 */
	private void handleReceivedNotification(int notificationType) {
		// Red-dot priority: refresh the message screen if it is resumed, else show the dot on the
		// device fragment, else persist the dot flag.
		if(notificationType==1){//系统消息  小红点判断
			if(AlertMsgActivity.isResumed){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_SYSTEMMSG_RECEIVEMSG");
			}else if(DevFragment.resumed){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_MAKEREDPOINT_SHOW");
			}else{
				PreferenceUtils.putBoolean(context, "redPointIsShow", true);
			}
		}else if(notificationType==2){
			sendLocalBroadcast("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG");
		}else if(notificationType==3){   //异地登录
			// The other-login broadcast is sent only while the app is active; otherwise the notice
			// is dropped.
			if(MyApplication.instance.isAppActive()){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_OTHER_LOGIN");
			}
		}else if(notificationType==4){
			sendLocalBroadcast("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG");
    	}else if(notificationType==5){
    		
    	}else if(notificationType==6){
    	}else if(notificationType==7){
    		// The community broadcast goes out only when the main screen is resumed on tab 2; in
    		// every other case a refresh flag is stored instead.
    		if(MainActivity.resumed){
    			if(MainActivity.currentTab==2){
    				Log.e(Constants.TAG , "fTag-----------");
    				sendLocalBroadcast("com.altalix.smarlock.JPUSH_COMMUNITY_BIND");
    			}else{
    				PreferenceUtils.putBoolean(context, "refreshCommunity", true);
    			}
    		}else{
    			PreferenceUtils.putBoolean(context, "refreshCommunity", true);
    		}
    		// Type 7 then follows the same red-dot logic as type 1.
    		if(AlertMsgActivity.isResumed){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_SYSTEMMSG_RECEIVEMSG");
			}else if(DevFragment.resumed){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_MAKEREDPOINT_SHOW");
			}else{
				PreferenceUtils.putBoolean(context, "redPointIsShow", true);
			}
    	}
	}
	
	  /**
	   * Refreshes the device fragment in place if it is resumed; otherwise it starts MainActivity
	   * tagged for the device page, clearing activities above it.
	   */
	  private void openDeviceScreen() {
	    	if(DevFragment.resumed){
	    		sendLocalBroadcast("com.altalix.smarlock.JPUSH_DEVICE_RECEIVEMSG");
	    	}else{
	    		Intent intent = new Intent(context, MainActivity.class);
	    		intent.putExtra("myPageTag", "jpushDevPage");
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(intent);
	    	}
	    }
	  private void openSystemMessageScreen() {
		  // Opening the message means it is being read, so the stored red-dot flag is cleared
		  // first.
		  PreferenceUtils.putBoolean(context, "redPointIsShow", false);
		  if(AlertMsgActivity.isResumed){
				sendLocalBroadcast("com.altalix.smarlock.JPUSH_SYSTEMMSG_RECEIVEMSG");
			}else{
				Intent intent = new Intent(context, AlertMsgActivity.class);
				intent.putExtra("myPageTag", "jpushSysMsgPage");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	/**
	 * Sends a broadcast carrying only the action and no extras, so listeners react to the action
	 * string alone.
	 */
	private void sendLocalBroadcast(String action){
		   Intent intent1 = new Intent();
		   intent1.setAction(action);
	       context.sendBroadcast(intent1);
	}
}
