/*
 * onDraw gets a bitmap from getBitmap. It paints that bitmap through a BitmapShader inside the
 * largest circle the padded area allows, then strokes the ring in the outer border band. A
 * BitmapDrawable's own bitmap is used directly; any other drawable is drawn once into a cached
 * bitmap, reused until the drawable changes. The ImageView's scale type and image matrix play no
 * part, and the crop is always centred.
 */
package com.altalix.smartlock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.altalix.smartlock.R;

/**
 * An ImageView that shows its image cropped to a centred circle, with an optional ring drawn
 * around it (attributes border_width and border_color, default no ring and black).
 */
public class CircleImageView extends ImageView {

    /**
     * Anti-aliasing smooths the circle's edge.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One matrix is reused on every draw and fully set each time by setScale.
     */
    private final Matrix shaderMatrix = new Matrix();

    private int borderWidth;
    private int borderColor;

    // The drawable last turned into a bitmap, so a bitmap is only made again when it changes.
    private Drawable shownDrawable;
    private Bitmap shownBitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        a.recycle();
        // Stroke style, so the border paint draws only a ring and not a filled disc.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        // With no drawable, nothing is drawn, not even the ring.
        if (bitmap == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The radius comes from the smaller padded side, and the ring is taken from inside it: a
        // 100 × 80 area with a 4 px border gives a radius of 40 and an image radius of 36.
        float radius = Math.min(width, height) / 2f;
        float imageRadius = radius - borderWidth;

        // Centre-crop the bitmap onto the inner circle.
        float scale = 2 * imageRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The shorter side of the bitmap is scaled to the inner diameter, and the longer side
        // overflows and is cut off by the circle. A 200 × 100 bitmap with imageRadius 36 gives a
        // scale of 72 / 100 = 0.72, so it is drawn at 144 × 72.
        shaderMatrix.setScale(scale, scale);
        // Moves the scaled bitmap so its centre sits on the circle's centre.
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP only affects pixels outside the bitmap, and the inner circle stays within the
        // scaled bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);

        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so radius minus half the width keeps the ring
            // inside the view: 40 − 2 = 38 with a stroke of 4 covers 36 to 40, meeting the image's
            // edge.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Checked by identity: a different drawable object is rendered again, and the same one
        // reuses the cached bitmap.
        if (drawable != shownDrawable) {
            // Colour and shape drawables have no size of their own: draw them at the view's size.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
            shownBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shownBitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            shownDrawable = drawable;
        }
        return shownBitmap;
    }
}
