/*
 * Draws a filled rectangle the size of the view with an optional drop shadow, cached as a bitmap
 * padded to fit the shadow. Changes to size, fill colour or shadow drop the cache. The next onDraw
 * rebuilds it and draws it offset by the left and top padding, so the rectangle covers exactly the
 * view's area before the ImageView's usual drawing.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ShadowRectView extends android.widget.ImageView {
    public static final String TAG = "ShadowRectView";
    private int fillColor = Color.TRANSPARENT;
    private float shadowDX = 0f;
    private float shadowDY = 0f;
    private float shadowRadius = 0f;
    private int shadowColor = Color.TRANSPARENT;
    private Bitmap rectBitmap;
    private int width;
    private int height;
    private float left, top;

    public ShadowRectView(Context context) {
        super(context);
    }

    public ShadowRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        rectBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rectBitmap == null) {
            rectBitmap = generateRectBitmap();
        }
        canvas.drawBitmap(rectBitmap, -left, -top, null);
        super.onDraw(canvas);
    }

    private Bitmap generateRectBitmap() {
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(fillColor);
        rectPaint.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor);
        // Each side gets max(0, offset toward it, offset plus radius). Example with radius 5, dx
        // -2 and dy 0: left 7, right 3, top 5, bottom 5.
        top = Math.max(Math.max(0, -shadowDY), -shadowDY + shadowRadius);
        left = Math.max(Math.max(0, -shadowDX), -shadowDX + shadowRadius);
        float bottom = Math.max(Math.max(0, shadowDY), shadowDY + shadowRadius);
        float right = Math.max(Math.max(0, shadowDX), shadowDX + shadowRadius);
        Bitmap bitmap = Bitmap.createBitmap(
                (int)(width + left + right),
                (int)(height + top + bottom),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        // The rectangle starts at the padding offset, so the padding holds only shadow.
        new Canvas(bitmap).drawRect(left, top, left + width, top + height, rectPaint);
        return bitmap;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        rectBitmap = null;
        invalidate();
    }

    /**
     * Like setFillColor, this drops the cache and invalidates, so the next draw uses the new
     * shadow.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius;
        shadowDX = dx;
        shadowDY = dy;
        shadowColor = color;
        rectBitmap = null;
        invalidate();
    }

}
