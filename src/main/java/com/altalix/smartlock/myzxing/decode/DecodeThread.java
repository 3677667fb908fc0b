/*
 * Builds the decoder hints once, then runs a looper on its own thread with a DecodeHandler as the
 * way in. Callers get that handler through getHandler, which blocks until run has created it, so
 * frames can be requested right after start. Base hints are put in first; the formats, the
 * character set and the result-point callback then override their keys.
 */
package com.altalix.smartlock.myzxing.decode;

import android.os.Handler;
import android.os.Looper;

import com.altalix.smartlock.activity.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, so the camera and the screen are not held up. Without
 * given formats it looks for QR codes only.
 */
final class DecodeThread extends Thread {

    /**
     * These bundle keys are shared with CaptureActivityHandler, which reads back the thumbnail
     * bytes and the scale factor.
     */
    static final String BARCODE_BITMAP = "barcode_bitmap";
    static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final MipcaActivityCapture activity;
    private final Map<DecodeHintType, Object> hints;
    private Handler handler;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);

    DecodeThread(MipcaActivityCapture activity, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet,
                 ResultPointCallback resultPointCallback) {
        this.activity = activity;
        // A new map is used, so the base hints map passed in is never changed.
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // A null or empty collection falls back to QR codes alone.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    Handler getHandler() {
        try {
            // After run has counted down, this returns at once; before that, it blocks the caller.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // The handler is still null then.
        }
        return handler;
    }

    @Override
    public void run() {
        // prepare must come before the handler is made, because a Handler binds to the current
        // thread's looper.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        // The count goes down only after handler is assigned, so a waiting getHandler sees it set.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
