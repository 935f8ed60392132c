/*
 * Draws a dashed step chart from data given by an adapter. notifyDataSetChanged turns the view
 * size, the step width and the adapter's values into a list of Paths, and onDraw strokes them with
 * one dashed paint. Paths are built only when an adapter, a step width and at least one step
 * exist. They are rebuilt whenever the size or the step width changes.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DottedPathView extends View {
	
	public interface DottedPathAdapter {
		
		public int getStepCount();
		
		public boolean hasData(int index);
		
		public float getProgress(int index);
		
		/**
		 * Returns the height of the base line. Height should be within [0,1]
		 */
		public float getBaseHeight();
		
	}
	
	private static final String TAG = "DottedPathView";
	
	private int height;
	
	private int width;
	
	private Paint paint = null;
	
	private final List<Path> paths = new ArrayList<Path>();
	
	/**
	 * Null means no step width has been set, and while it is null no paths are built.
	 */
	private Integer stepWidth = null;
	
	private DottedPathAdapter mAdapter;

	public DottedPathView(Context context) {
		super(context);
		init(context);
	}
	
	public DottedPathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DottedPathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		
		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// Dashes 10 px long with 10 px gaps, starting 1 px into the pattern.
		paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 1));
		paint.setStrokeJoin(Paint.Join.MITER);
		
		setLine(10, Color.RED);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		
		// Paths use absolute pixel positions, so they must be rebuilt when the size changes.
		notifyDataSetChanged();
	}
	
	public void setAdapter(DottedPathView.DottedPathAdapter adapter) {
		// The paths are not rebuilt here, so call notifyDataSetChanged after setting the adapter.
		this.mAdapter = adapter;
	}
	
	public void setStepWidth(int width) {
		this.stepWidth = width;
		
		notifyDataSetChanged();
	}
	
	public void setLine(float width, int color) {
		paint.setColor(color);
		paint.setStrokeWidth(width);
		
		invalidate();
	}
	
	public void notifyDataSetChanged() {
		
		paths.clear();
		
		DottedPathAdapter adapter = mAdapter;
		// Until onSizeChanged has run, height and width are 0, so every path collapses to y = 0.
		if (adapter != null && adapter.getStepCount() > 0 && stepWidth != null) {
			
			//add the ground line
			float lastY = Math.round((1 - Math.min(1.0f, adapter.getBaseHeight())) / 1  * height);
			Path ground = new Path();
			ground.moveTo(0, lastY);
			ground.lineTo(width, lastY);
			paths.add(ground);
			
			for (int idx = 0; idx < adapter.getStepCount(); idx++) {
				
				// Each step takes stepWidth pixels from the left, so later steps can fall past the
				// view width.
				float x0 = idx * stepWidth;
				float x1 = x0 + stepWidth;
				float y0 = lastY;
				float y1 = Math.round((1 - Math.min(1, adapter.getProgress(idx))) / 1  * height);
				
				// Steps without data draw nothing but still set lastY, so the next vertical line
				// starts from the skipped step's level.
				if (adapter.hasData(idx)) {
					
					//draw a line from lastY to y and then draw a straight line here
					Path vLine = new Path();
					vLine.moveTo(x0, y0);
					vLine.lineTo(x0, y1);
				
					Path hLine = new Path();
					hLine.moveTo(x0, y1);
					hLine.lineTo(x1, y1);					
					hLine.close();
					
					paths.add(vLine);
					paths.add(hLine);
				}
				
				//update for next round
				lastY = y1;
			}
			
		}
		
		invalidate();
		
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		
		Paint paint = this.paint;
		if (paint != null) {
			
			for (Path path : paths) {
				canvas.drawPath(path, paint);
			}
		}
		
		canvas.restore();
	}
	
}
