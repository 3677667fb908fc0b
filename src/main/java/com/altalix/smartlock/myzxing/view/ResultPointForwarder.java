/*
 * Relays each candidate point that ZXing reports during decoding to a ViewfinderView, passing it
 * unchanged to addPossibleResultPoint so the view can collect it.
 */
package com.altalix.smartlock.myzxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ResultPointForwarder implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    public ResultPointForwarder(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }
}
