/*
 * Draws a filled circle with an optional drop shadow by painting it once into a cached bitmap
 * padded on each side to fit the shadow. Changes to size, fill colour or shadow drop the cache,
 * and the next onDraw rebuilds it. onDraw draws it shifted up and left by the padding, so the
 * circle lines up with the view's own area. The ImageView's normal drawing then follows on top.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ShadowCircleView extends android.widget.ImageView {
    public static final String TAG = "ShadowCircleView";
    private int fillColor = Color.TRANSPARENT;
    private float shadowDX = 0f;
    private float shadowDY = 0f;
    private float shadowRadius = 0f;
    private int shadowColor = Color.TRANSPARENT;
    private Bitmap ballBitmap;
    private int width;
    private int height;
    private float left, top;

    public ShadowCircleView(Context context) {
        super(context);
    }

    public ShadowCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        ballBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ballBitmap == null) {
            ballBitmap = generateBallBitmap();
        }
        canvas.drawBitmap(ballBitmap, -left, -top, null);
        super.onDraw(canvas);
    }

    private Bitmap generateBallBitmap() {
        Paint ballPaint = new Paint();
        ballPaint.setAntiAlias(true);
        ballPaint.setColor(fillColor);
        ballPaint.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor);
        // Each side's padding is the larger of the shadow offset toward it and that offset plus
        // the blur radius, and never below 0. Example with radius 4, dx 2 and dy 3: top 1, left 2,
        // bottom 7, right 6, so the bitmap is 8 px wider and 8 px taller than the view.
        top = Math.max(Math.max(0, -shadowDY), -shadowDY + shadowRadius);
        left = Math.max(Math.max(0, -shadowDX), -shadowDX + shadowRadius);
        float bottom = Math.max(Math.max(0, shadowDY), shadowDY + shadowRadius);
        float right = Math.max(Math.max(0, shadowDX), shadowDX + shadowRadius);
        Bitmap bitmap = Bitmap.createBitmap(
                (int)(width + left + right),
                (int)(height + top + bottom),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        // width / 2 is integer division, and the radius comes from the width alone, so a 101 px
        // wide view gets radius 50.
        float x = width / 2 + left;
        float y = height / 2 + top;
        new Canvas(bitmap).drawCircle(x, y, width / 2, ballPaint);
        return bitmap;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        ballBitmap = null;
        invalidate();
    }

    /**
     * Each setter drops the cache and invalidates, so the next draw rebuilds the bitmap with the
     * new values.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDX = dx;
        shadowDY = dy;
        shadowColor = color;
        ballBitmap = null;
        invalidate();
    }

}
