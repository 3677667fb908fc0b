/*
 * One object serves as both the click and the cancel listener of a dialog. Any button, whatever
 * its index, and any cancel finish the activity passed in.
 */
package com.altalix.smartlock.myzxing.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its error dialog is confirmed or cancelled.
 */
public final class ErrorDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    public ErrorDialogListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activityToFinish.finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activityToFinish.finish();
    }
}
