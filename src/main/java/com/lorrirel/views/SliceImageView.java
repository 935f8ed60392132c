/*
 * Shows one bitmap as a row or column of strips, each at most SLICE_SIZE (1000) pixels long and
 * held by its own AlphaMaskImageView child. setImage keeps a private copy of the source. Both
 * setImage and setOrientation trigger refreshSliceImageLayout, which recycles the previous strips,
 * removes the children and cuts new strips from the copy. imageList tracks the strip bitmaps so
 * the next refresh can recycle them.
 */
package com.lorrirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SliceImageView extends LinearLayout {
    /**
     * Mapped onto LinearLayout's own orientation during refresh; setOrientation taking this enum
     * sits beside the inherited int version.
     */
    public enum Orientation
    {
        HORIZONTAL,
        VERTICAL
    }

    public final static android.widget.ImageView.ScaleType SCALE_TYPE = android.widget.ImageView.ScaleType.FIT_XY;
    public final static Orientation ORIENTATION = Orientation.HORIZONTAL;
    public final static int SLICE_SIZE = 1000;
    public static final String TAG = "SliceImageView";

    private Orientation mOrientation;
    /**
     * Strip bitmaps owned by this view; clear recycles each one.
     */
    private final List<Bitmap> imageList;
    private Bitmap mBitmap;
    /**
     * Colour handed to each new strip view; black by default.
     */
    private int mColor;

    public SliceImageView(Context context) {
        super(context);
        mOrientation = ORIENTATION;
        imageList = new ArrayList<>();
        mColor = Color.BLACK;
        init(context);
    }

    public SliceImageView(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        mOrientation = ORIENTATION;
        imageList = new ArrayList<>();
        mColor = Color.BLACK;
        init(context);
    }

    public SliceImageView(Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        mOrientation = ORIENTATION;
        imageList = new ArrayList<>();
        mColor = Color.BLACK;
        init(context);
    }

    private void init(Context context) {

    }

    /**
     * Recycles every strip before dropping the list and the child views, so no strip may be used
     * elsewhere after a refresh.
     */
    private void clear() {
        for (int i = 0; i < imageList.size(); i++) {
            Bitmap bitmap = imageList.get(i);
            bitmap.recycle();
        }
        imageList.clear();
        removeAllViews();
    }

    /**
     * Only stored; strips already shown keep their colour until setImage or setOrientation
     * rebuilds them.
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        refreshSliceImageLayout();
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, which clears the
     * view.
     */
    public void setImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        setImage(bitmap);
    }

    public void setImage(Bitmap image) {
        // Works on a mutable copy, so the bitmap passed in stays with the caller. The copy is
        // kept as the source for later refreshes and recycled when replaced. Null clears the view.
        Bitmap previous = mBitmap;
        mBitmap = image != null ? image.copy(image.getConfig(), true) : null;
        if (previous != null) {
            previous.recycle();
        }
        refreshSliceImageLayout();
    }

    private void refreshSliceImageLayout() {
        clear();
        if (mBitmap != null) {
            switch (mOrientation) {
                case HORIZONTAL:
                    // HORIZONTAL and VERTICAL here are LinearLayout's inherited int constants, not
                    // this class's enum.
                    super.setOrientation(HORIZONTAL);
                    break;
                case VERTICAL:
                    super.setOrientation(VERTICAL);
                    break;
            }

            if (mBitmap != null) {
                int layoutWidth = LayoutParams.MATCH_PARENT;
                int layoutHeight = LayoutParams.MATCH_PARENT;

                int count = 0;
                switch (mOrientation) {
                    case HORIZONTAL:
                        layoutWidth = SLICE_SIZE;
                        // Ceiling division: a 2500 px wide bitmap gives 2 full strips plus 1 for
                        // the 500 px remainder, so 3 in total.
                        count = mBitmap.getWidth() / SLICE_SIZE + ((mBitmap.getWidth() % SLICE_SIZE > 0) ? 1 : 0);
                        break;
                    case VERTICAL:
                        layoutHeight = SLICE_SIZE;
                        count = mBitmap.getHeight() / SLICE_SIZE + ((mBitmap.getHeight() % SLICE_SIZE > 0) ? 1 : 0);
                        break;
                }

                for (int i = 0; i < count; i++){
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    switch (mOrientation) {
                        case HORIZONTAL:
                            x = i * SLICE_SIZE;
                            // The last strip takes what is left; x 2000 in a 2500 px bitmap gives
                            // width 500. The child's width matches the strip, and its height stays
                            // MATCH_PARENT.
                            width = Math.min(SLICE_SIZE, mBitmap.getWidth() - x);
                            height = mBitmap.getHeight();
                            layoutWidth = width;
                            break;
                        case VERTICAL:
                            y = i * SLICE_SIZE;
                            width = mBitmap.getWidth();
                            height = Math.min(SLICE_SIZE, mBitmap.getHeight() - y);
                            layoutHeight = height;
                            break;
                    }

                    // Strip copied from the source region and kept in imageList so the next clear
                    // can recycle it.
                    Bitmap bitmap = Bitmap.createBitmap(mBitmap, x, y, width, height);
                    imageList.add(bitmap);

                    AlphaMaskImageView imageView = new AlphaMaskImageView(getContext());
                    imageView.setLayoutParams(new LayoutParams(layoutWidth, layoutHeight));
                    imageView.setImage(bitmap);
                    imageView.setColor(mColor);
                    addView(imageView);
                }

                // The source stays in mBitmap so a later refresh can slice it again.
            }
        }
    }
}
