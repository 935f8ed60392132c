/*
 * A RelativeLayout that sets its own size to full width and a fixed 400 px height, and draws a
 * thick blue dashed stroke along its top edge. Drawing is turned on in init, and onDraw strokes a
 * line from x = 0 to the measured width.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HorizontalLineDrawableView extends RelativeLayout {
	
	private static final String TAG = "HorizontalLineDrawableView";
	
	private Path path;
	
	private Paint paint;
	
	private static final int LINE_COLOR = Color.BLUE;
    
	private DashPathEffect effects;

	public HorizontalLineDrawableView(Context context) {
		super(context);
        init(context);
	}
	
	public HorizontalLineDrawableView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public HorizontalLineDrawableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}

    private void init(Context context) {
    	
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		android.view.ViewGroup.LayoutParams.MATCH_PARENT, 400);
        
		setLayoutParams(layoutParams);
		// A layout draws nothing of its own unless told to.
		setWillNotDraw(false);
        
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the path at y = 0, so 200 px fall above the view's top edge and
        // the lower 200 px remain inside it.
        paint.setStrokeWidth(400);
        paint.setColor(LINE_COLOR);
        // Each dash is 10 px long with a 5 px gap, starting at phase 0.
        effects = new DashPathEffect(new float[]{10,5},0);

    }

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	super.onDraw(canvas);
    	

    	paint.setPathEffect(effects);
        // The measured width is used, so nothing is drawn until the view has been measured.
        int width = this.getMeasuredWidth();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        canvas.drawPath(path, paint);
    }
}
