/*
 * Draws a circular progress indicator as three layers: a full ring, a progress arc over the ring
 * starting at a configurable angle, and a filled inner circle. The setters only store values.
 * updateUI, which also runs from the constructors and onFinishInflate, turns them into paints and
 * the sweep angle and then requests a redraw. onSizeChanged works out the square drawing area and
 * its center, and onDraw draws nothing until that has happened.
 */
package com.lorrirel.views.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress view. It draws a ring, a progress arc on top of the ring and a filled
 * inner circle.
 */
public class CircleProgressView extends View {
    /**
     * The paths are reused on every draw and reset before each one, so no new objects are
     * allocated while drawing.
     */
    private final Path mProgressPath = new Path();
    private final Path mRingPath = new Path();
    private final Paint mRingPaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    private final Paint mCirclePaint = new Paint();

    private int mProgressColor = 0xff00ff00;
    private int mRingColor = 0x000;
    private int mInnerColor = 0x000;
    private Paint.Cap mStrokeCap = Paint.Cap.BUTT;
    private Paint.Join mStrokeJoin = Paint.Join.ROUND;

    /**
     * The angles are in degrees, as Path.addArc expects. Android measures them clockwise from the
     * three o'clock direction, so -90 starts at twelve o'clock.
     */
    private double mCircleStart = -90;
    private double mCircleSweep = 360;
    /**
     * Cached by init from the arc sweep and the progress segment, and read by onDraw.
     */
    private double mCurrentSweepAngle = 0;

    /**
     * The progress segment, given as fractions of the arc sweep.
     */
    private double mSegmentFrom = 0.0;
    private double mSegmentTo = 1.0;

    private double mScale = 1.0;
    private double mWidth = 10.0;

    /**
     * Both stay null until the first onSizeChanged, and onDraw skips drawing while oval is null.
     */
    private RectF oval;
    private Float center;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Re-applies the current fields once inflation has finished.
        init();
    }

    private void init() {
        // Fraction of the arc to fill, e.g. sweep 360 from mSegmentFrom 0.0 to mSegmentTo 0.25 gives 90 degrees.
        mCurrentSweepAngle = mCircleSweep * (mSegmentTo - mSegmentFrom);

        mCirclePaint.setColor(mInnerColor);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);

        mProgressPaint.setColor(mProgressColor);
        // The ring and the progress arc share the same stroke width, so the arc covers the ring
        // exactly.
        mProgressPaint.setStrokeWidth((float) (mWidth * mScale));
        mProgressPaint.setDither(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeJoin(mStrokeJoin);
        mProgressPaint.setStrokeCap(mStrokeCap);
        mProgressPaint.setAntiAlias(true);

        mRingPaint.setColor(mRingColor);
        mRingPaint.setStrokeWidth((float) (mWidth * mScale));
        mRingPaint.setDither(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeJoin(mStrokeJoin);
        mRingPaint.setStrokeCap(mStrokeCap);
        mRingPaint.setAntiAlias(true);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // drawing area with a size of an actual control
        RectF r = new RectF(0, 0, w, h);

        // progress circle area - a square
        float size = Math.min(r.width(), r.height());
        // Inset by half the stroke width so the stroke stays inside the view. Example: size 100,
        // width 10 and scale 1 give an oval from 5 to 95.
        float progressDiameter = size - (float) (mWidth * mScale / 2);
        // The oval is computed only here, so a stroke width set after layout changes the paints
        // but not this inset until the view is resized.
        oval = new RectF((float) (mWidth * mScale / 2), (float) (mWidth * mScale / 2), progressDiameter, progressDiameter);
        // Using size rather than the view's width keeps the center on the square's diagonal, which
        // puts it at the top-left square of a view that is not square.
        center = size / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.oval != null) {
            // The start angle moves along the arc by the segment start. Example: start -90, sweep
            // 360 and segment start 0.25 give 0 degrees.
            double sliceRad = (mCircleStart + (mSegmentFrom * mCircleSweep));

            mRingPath.reset();
            // The ring is always a full circle, whatever the arc sweep is.
            mRingPath.addArc(oval, (float) sliceRad, 360);
            canvas.drawPath(mRingPath, mRingPaint);

            mProgressPath.reset();
            mProgressPath.addArc(oval, (float) sliceRad, (float) mCurrentSweepAngle);
            canvas.drawPath(mProgressPath, mProgressPaint);

            if(center != null) {
                // Subtracting the full stroke width puts the edge of the fill at the inner edge of
                // the stroke. Example: size 100 and width 10 give center 50 and radius 40, while
                // the stroke is centered on radius 45 and so spans 40 to 50.
                float radius = center - (float) (mWidth * mScale);
                canvas.drawCircle(center, center, radius, mCirclePaint);
            }
        }
    }

    /**
     * Call this after any setter, because the setters do not touch the paints, the sweep angle or
     * the drawing.
     */
    public void updateUI() {
        init();
    }

    public void setProgress(double startProgress, double completedProgress) {
        mSegmentFrom = startProgress;
        mSegmentTo = completedProgress;
    }

    public double getProgress() {
        // Reports the width of the segment, not its end. For example, the segment 0.25 to 0.75
        // reports 0.5.
        return mSegmentTo - mSegmentFrom;
    }

    public void setStrokeCap(Paint.Cap cap) {
        mStrokeCap = cap;
    }

    public void setStrokeJoin(Paint.Join join) {
        mStrokeJoin = join;
    }

    public void setArc(double start, double sweep) {
        mCircleStart = start;
        mCircleSweep = sweep;
    }

    public void setStroke(double width, double scale) {
        mScale = scale;
        mWidth = width;
    }

    public void setInnerColor(int color) {
        mInnerColor = color;
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
    }

    public void setRingColor(int color) {
        mRingColor = color;
    }
}
