package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.utils.ImageFilterUtils;

/**
 * This view sets an image filter that blurs any
 * image
 *
 */
public class BlurImage extends ImageView {

    /**
     * Constructor
     * @param context The parent context
     * @param attrs Callback attributes
     * @param defStyleAttr Styling callbacks
     */
    public BlurImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Overloaded constructor
     * @param context The parent context
     * @param attrs Callback attributes
     */
    public BlurImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Overloaded constructor
     * @param context The parent context
     */
    public BlurImage(Context context) {
        super(context);
        init(context);
    }
    /**
     * Initializes the view
     * @param context The parent context
     */
    private void init(final Context context) {
        // Every constructor ends here, so each image this view loads is filled to its bounds and
        // passed through the blur filter.
        setImageScaleMode(ScaleMode.ASPECT_FILL);
        setImageFilter(new ImageProvider.ImageFilter() {
            @Override
            public Bitmap filterImage(Bitmap original) {
                // Captures the context given to the constructor and uses it for each blur call.
                return ImageFilterUtils.scriptIntrinsicBlur(context, original, 24, 1);
            }
            @Override
            public String getName() {
                // This fixed name does not change with the blur arguments above.
                return "blur_1";
            }
        });
    }
}
