/*
 * Draws the scanner overlay: a mask over the area outside the camera framing rectangle, a corner
 * frame image, and a laser line that steps down the frame on each redraw. onDraw takes the framing
 * rectangle from the CameraManager given through setCameraManager, and it draws nothing until both
 * exist. While a result bitmap is held, the mask switches to the result color and the bitmap is
 * drawn semi-transparently in place of the frame and laser. In that state the animation stops
 * scheduling further redraws. addPossibleResultPoint keeps a bounded, locked list of candidate
 * points, and releaseDrawableCallbacks detaches the drawables' callbacks.
 */
package com.altalix.smartlock.myzxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.altalix.smartlock.R;
import com.altalix.smartlock.myzxing.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View {

    /**
     * 刷新界面的时间
     */
    private static final long ANIMATION_DELAY = 80L;
    /**
     * Alpha applied to the result bitmap: 0xA0 is 160 of 255, about 63% opaque.
     */
    private static final int CURRENT_POINT_OPACITY = 0xA0;

    /**
     * Cap on stored candidate points; going past it trims the list back to half this size.
     */
    private static final int MAX_RESULT_POINTS = 20;
    /**
     * Half-height of the laser band in pixels; the band also extends this far past the frame's
     * left and right edges.
     */
    private static final int POINT_SIZE = 6;
    /**
     * Alpha ramp the laser paint cycles through, one entry per draw, rising to full and falling
     * back over eight draws.
     */
    private static final int[] scannerAlphas = { 0, 64, 128, 192, 255, 192, 128, 64 };
    /**
     * Distance in pixels of the laser line below the frame top; it grows by 5 per draw and wraps
     * to 0 at the frame height.
     */
    private int scanLineOffset = 0;
    private CameraManager cameraManager;
    private final Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private Drawable frameCornerDrawable;

    private GradientDrawable laserGradient;
    private Drawable laserLineDrawable;
    /**
     * Reused bounds rectangle, shared by the corner drawable and the laser line so onDraw does not
     * allocate one per frame.
     */
    private Rect frameRect;

    // 扫描线透明度的序号
    private int lineAlpha;

    private List<ResultPoint> possibleResultPoints;
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        frameRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);

        int colorLineEnd = getResources().getColor(R.color.lightgreen);
        int colorLineStart = getResources().getColor(R.color.green);
        int colorLineCenter = getResources().getColor(R.color.lightgreen);

        laserLineDrawable = getResources().getDrawable(R.drawable.zx_code_line);
        frameCornerDrawable = getResources().getDrawable(R.drawable.zx_code_rect);

        laserGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { colorLineEnd, colorLineEnd, colorLineStart, colorLineCenter, colorLineCenter });

        lineAlpha = 0;
        possibleResultPoints = new ArrayList<ResultPoint>(5);
    }

    public void setCameraManager(CameraManager cameraManager)
    {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas)
    {

        if (cameraManager == null) {
            // not ready yet, early draw before done configuring
            return;
        }
        Rect frame = cameraManager.getFramingRect();

        // A null framing rectangle leaves nothing to frame yet, so the draw is skipped.
        if (frame == null) {
            return;
        }

        // 获得屏幕的宽和高
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four strips cover everything outside the frame: full width above and below it, plus the
        // left and right sides between its top and bottom, so the frame itself stays unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (resultBitmap != null) {
            // Draw the semi-transparent result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        }
        else {

            // 画边角
            frameRect.set(frame.left, frame.top, frame.right, frame.bottom);
            frameCornerDrawable.setBounds(frameRect);
            frameCornerDrawable.draw(canvas);

            // 绘制动态扫描线
            paint.setColor(getResources().getColor(R.color.green));
            // setAlpha must follow setColor, since setColor replaces the paint's alpha with the
            // color's own.
            paint.setAlpha(scannerAlphas[lineAlpha]);
            // Modulo wraps the index back to 0 after the eighth entry.
            lineAlpha = (lineAlpha + 1) % scannerAlphas.length;

            // Example: for a 300-pixel-tall frame the line is drawn at offsets 5 through 295, and
            // the 60th draw reaches 300, which resets the offset to 0 and shows no line.
            scanLineOffset += 5;
            if (scanLineOffset < frame.bottom - frame.top)
            {
                // The band spans 12 pixels vertically, centred on the offset, and reaches 6 pixels
                // beyond each side of the frame.
                frameRect.set(frame.left - POINT_SIZE, frame.top + scanLineOffset - POINT_SIZE,
                        frame.right + POINT_SIZE,
                        frame.top + POINT_SIZE + scanLineOffset);
                laserLineDrawable.setBounds(frameRect);
                laserLineDrawable.draw(canvas);
                // Requests an immediate redraw so the line keeps moving; the delayed request below
                // also repaints the frame region after 80 ms.
                invalidate();
            }
            else
            {
                scanLineOffset = 0;
            }

            long smallFreamTime = ANIMATION_DELAY;
            postInvalidateDelayed(smallFreamTime, frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * Nulls the field before recycling so onDraw does not pick up the bitmap once it is being
     * recycled, then redraws with the mask color and the scanning animation.
     */
    public void clearResultBitmap() {
        Bitmap tmpBitmap = resultBitmap;
        resultBitmap = null;

        if (tmpBitmap != null) {
            tmpBitmap.recycle();
        }

        invalidate();
    }

    /**
     *  可能的图片结果点
     * @param point
     */
    public void addPossibleResultPoint(ResultPoint point) {
        List<ResultPoint> points = possibleResultPoints;
        // Locks on the list itself so concurrent adds and trims do not interleave.
        synchronized (points) {
            points.add(point);
            int size = points.size();
            if (size > MAX_RESULT_POINTS) {
                // Example: at 21 points this clears the first 11, keeping the 10 newest.
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

    /**
     * Clears the callbacks of the gradient and laser drawables so they no longer refer back to a
     * view; each is checked for null first.
     */
    public void releaseDrawableCallbacks()
    {
        if (laserGradient != null)
        {
            laserGradient.setCallback(null);
        }
        if (laserLineDrawable != null)
        {
            laserLineDrawable.setCallback(null);
        }
    }
}
