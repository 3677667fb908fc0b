/*
 * Runs on the decode thread's looper. Each decode message brings one preview frame: the bytes in
 * obj, and the width and height in arg1 and arg2. The frame is cut to the camera manager's
 * luminance source, binarized and given to the multi-format reader. The answer goes to whatever
 * capture handler the activity holds at that moment. After quit, the looper stops and any later
 * messages do nothing.
 */
package com.altalix.smartlock.myzxing.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altalix.smartlock.R;
import com.altalix.smartlock.activity.MipcaActivityCapture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Decodes one preview frame per decode message, on the decode thread, and answers the activity's
 * capture handler with decode_succeeded (the Result, plus a thumbnail of the scanned area) or
 * decode_failed.
 */
final class DecodeHandler extends Handler {

    private final MipcaActivityCapture activity;
    private final MultiFormatReader multiFormatReader;
    private boolean running = true;

    DecodeHandler(MipcaActivityCapture activity, Map<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // Once quit has been handled, frames still in the queue are skipped, so no decode starts
        // while the thread is ending.
        if (!running) {
            return;
        }
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            running = false;
            // This is the decode thread's own looper, because handleMessage runs there; quitting
            // it returns Looper.loop in DecodeThread.run and so ends the thread.
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        // A null source is possible here; rawResult then stays null and decode_failed is sent, so
        // the capture handler asks for the next frame.
        PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // No code in this frame.
            } finally {
                // The reader is reset after every frame, found or not, so no state from one frame
                // carries into the next.
                multiFormatReader.reset();
            }
        }

        // If the activity has no capture handler at this moment, nothing is sent and no next frame
        // is requested from here.
        Handler handler = activity.getCaptureHandler();
        if (rawResult != null) {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                // source is never null here, since rawResult is only set inside the source != null
                // branch.
                bundleThumbnail(source, bundle);
                message.setData(bundle);
                message.sendToTarget();
            }
        } else {
            if (handler != null) {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }

    private static void bundleThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 50 keeps the bundle small; CaptureActivityHandler turns these bytes back into a
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        bundle.putByteArray(DecodeThread.BARCODE_BITMAP, out.toByteArray());
        // This is the thumbnail width over the source width; with ZXing's half-size thumbnail, a
        // 400-pixel-wide source gives 200 / 400 = 0.5.
        bundle.putFloat(DecodeThread.BARCODE_SCALED_FACTOR, (float) width / source.getWidth());
    }
}
