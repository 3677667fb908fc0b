/*
 * Logs one error-level line under the shared tag for every broadcast it receives and takes no
 * other action.
 */
package com.altalix.smartlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altalix.smartlock.util2.Constants;

public class PowerConnectionReceiver extends BroadcastReceiver{
	 @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.e(Constants.TAG, "-------------PowerConnectionReceiver");
	    }
}
