/*
 * Draws a bitmap as a one-colour silhouette. setColor builds a paint whose colour filter sets
 * every pixel's red, green and blue to the chosen colour and keeps the bitmap's own alpha. onDraw
 * paints the bitmap at the top-left corner, and only once both an image and a colour have been
 * set.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AlphaMaskImageView extends View {

	private static final String TAG = "AlphaMaskImageView";
	
	private Bitmap mBitmapMask;
	private Paint mAlphaMask;

	public AlphaMaskImageView(Context context) {
		super(context);
	}
	
	public AlphaMaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AlphaMaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setImage(Bitmap image) {
		// No redraw is requested here, so the new bitmap appears at the next draw.
		this.mBitmapMask = image;
	}

	public void setColor(int color) {
		
		float mr = (color >> 16) & 0xFF;
		float mg  = (color >> 8) & 0xFF;
		float mb = (color) & 0xFF; 
		// The RGB rows have zero weights plus a constant, so the output ignores the source colour,
		// and the last row copies the source alpha. For example, 0xFF3366CC gives constants 51,
		// 102 and 204, and the colour's alpha byte is ignored.
		float[] mColorMatrix = {
		        0, 0, 0, 0, mr,
		        0, 0, 0, 0, mg,
		        0, 0, 0, 0, mb,
		        0, 0, 0, 1, 0 };
	    
	    mAlphaMask = new Paint(Paint.ANTI_ALIAS_FLAG);
	    ColorMatrix colorMatrix = new ColorMatrix(mColorMatrix);
	            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        mAlphaMask.setColorFilter(colorFilter);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		canvas.save();
		
		if (mBitmapMask != null) {
			if (mAlphaMask != null) {
				// Drawn unscaled at (0,0), so the bitmap's pixel size sets what is visible.
				canvas.drawBitmap(mBitmapMask, 0, 0, mAlphaMask);
			}
		}
		canvas.restore();
	}
}
