/*
 * Shows toasts from any thread by posting the work to a Handler on the main looper. One static
 * Toast is reused, so a new call replaces the current toast's text and duration rather than
 * queuing another.
 */
package com.altalix.smartlock.util2;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.altalix.smartlock.application.MyApplication;

public class ToastUtils {

    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast = null;
    private static Object lock = new Object();

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param i 显示的时长
     */
    public static void showToast(final String text, final int i) {
        // Each call starts a new thread only to post; the post is what moves the toast work onto
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (toast != null) {
                                toast.setText(text);
                                toast.setDuration(i);
                            } else {
                                // The first toast is built from MyApplication.instance, so that
                                // field must be set before any call.
                                toast = Toast.makeText(MyApplication.instance, text, i);
                            }
                            toast.show();
                        }
                    }
                });
            }
        }).start();
    }
}
