/*
 * Installs a process-wide default uncaught-exception handler that writes each crash's stack trace
 * to a text file. The file goes in a smartLock folder under the public Downloads directory and is
 * named from TimeUtils.nowString(). For a thread named main, it then forwards to the previously
 * installed handler, or kills the process if there was none. On other threads the crash is only
 * written to file.
 */
package com.altalix.smartlock.util2;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler {

    public static void install(){
        // Captured before it is replaced, so the earlier handler stays reachable. Calling install
        // twice chains two of these handlers, and the trace is written twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                //save crash log here
                ex.printStackTrace();
                String dirpath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString()+ "/smartLock";
                String s = TimeUtils.nowString()+".txt";
                String filepath = dirpath + "/" + s;
                File dir = new File(dirpath);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                PrintWriter pw = null;
                try {
                    if (new File(filepath).exists()) {
                        new File(filepath).createNewFile();
                    }
                    // If the folder could not be created, this throws FileNotFoundException, which
                    // is caught below and only logged.
                    pw = new PrintWriter(filepath);
                    ex.printStackTrace(pw);
                    pw.flush();
                    pw.close();
                } catch (FileNotFoundException e) {
                    Log.i("hello", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Non-main threads return here without forwarding, so that thread ends while the
                // process keeps running.
                if(thread.getName().compareToIgnoreCase("main")==0){
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        });
    }
}
