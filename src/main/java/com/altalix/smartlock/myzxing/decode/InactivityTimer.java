/*
 * Keeps a delayed finish posted on the main looper. Every restart or stop removes the pending one
 * first, so an instance never has more than one queued. onResume registers the battery receiver
 * and restarts the countdown; onPause stops both. The battery broadcast is sticky, so the current
 * power state arrives as soon as the receiver is registered.
 */
package com.altalix.smartlock.myzxing.decode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scanning activity after five minutes without a scan, so the camera does not drain
 * the battery. While the device is plugged in, the timer does not run.
 */
public final class InactivityTimer {

    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    /**
     * The main looper is used, so finish runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver powerStatusReceiver;
    private boolean registered;

    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        powerStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // EXTRA_PLUGGED is 0 on battery power.
                    boolean onBatteryNow = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
                    // If the plugged extra is missing, the default of -1 also counts as battery
                    // power, and the countdown runs.
                    if (onBatteryNow) {
                        onActivity();
                    } else {
                        cancel();
                    }
                }
            }
        };
        // The countdown starts at construction, even before onResume.
        onActivity();
    }

    /**
     * Starts the five minutes again.
     */
    public synchronized void onActivity() {
        cancel();
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public synchronized void onPause() {
        cancel();
        // The flag stops a second unregister, which would fail for a receiver that is not
        // registered.
        if (registered) {
            activity.unregisterReceiver(powerStatusReceiver);
            registered = false;
        }
    }

    public synchronized void onResume() {
        if (!registered) {
            activity.registerReceiver(powerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registered = true;
        }
        onActivity();
    }

    /**
     * This removes only the pending finish; the receiver is released by onPause.
     */
    public void shutdown() {
        cancel();
    }

    private synchronized void cancel() {
        handler.removeCallbacks(finishTask);
    }
}
