package com.lorrirel.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.AnimationUtils;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.MathUtils;
import com.lorrirel.utils.math.Rect;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.utils.math.SizeSpec;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * A bitmap image view.
 *
 * If the image download or caching has been implemented in the ImageProvider part,
 * this view allows easy loading of image resources on demand.
 *
 */
public class ImageView extends ViewGroup {

	/**
	 * A listener to be notified of imageView events.
	 *
     */
	public interface ImageUpdateListener {
        /**
		 * Called directly before the image gets updated.
		 */
		public void onImageWillUpdate();
		/**
		 * Called directly after the image gets updated.
		 */
		public void onImageDidUpdate();
	}
	
	/**
	 * Holds an imageView and an according bitmap.
	 */
	private static class BitmapImageViewHolder {
		private Bitmap mImage = null;
		private android.widget.ImageView mImageView = null;
		
		/**
		 * Creates a new BitmapImageViewHolder for a specific context.
		 * @param context the context.
		 */
		public BitmapImageViewHolder(Context context) {
			mImageView = new android.widget.ImageView(context);
		}
		
		/**
		 * Sets the image.
		 * @param bitmap the bitmap
		 */
		public void setImage(Bitmap bitmap) {
			mImage = bitmap;
			mImageView.setImageBitmap(mImage);
		}

		/**
		 * Returns the bitmap.
		 * @return the bitmap
         */
		public Bitmap getImage() {
			return mImage;
		}

		public android.widget.ImageView getImageView() {
			return mImageView;
		}
	}

	private ImageUpdateListener mImageUpdateListener = null;
	
	// Default settings
	private static ImageProvider defaultImageProvider;
	private static Bitmap defaultLoadingImage;
	private static Bitmap defaultErrorImage;
	private static int defaultCrossfadeDuration = 200;
	private static boolean defaultAnimationsEnabled;
	
	// This view's settings
	private ImageProvider mImageProvider = null;
	private boolean mUpdateImageOnSizeChange = true;
	/**
	 * A null per-view setting falls back to the matching static default.
	 */
	private Boolean mAnimationsEnabled = null;
	private Bitmap mLoadingImage = null;
	private Bitmap mErrorImage = null;
	private Integer mCrossfadeDuration = null;
	private Resource mImageInfoResource = null;
	private int mImageInfoVersion = Integer.MIN_VALUE;
    private ScaleMode mImageScaleMode = ScaleMode.FILL;
    private Alignment mImageAlignment = Alignment.CENTER;
	private ImageProvider.ImageFilter mImageFilter;
	
	//Current image
	private BitmapImageViewHolder mBitmapImageViewHolderFront = null;
	private BitmapImageViewHolder mBitmapImageViewHolderBack = null;
	
	//Current image request
	private ImageProvider.ImageRequest mImageRequest = null;


	private static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();

		if(strName == null)
			return null;

		strName = strName.replace("file:///android_asset/","");

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {}

		return bitmap;
	}

	/**
	 * Sets the default image provider for all instances of this class. Set the default
	 * settings only once, e.g. in your application class.
	 * @param imageProvider the default image provider.
	 */
    public static void setDefaultImageProvider(ImageProvider imageProvider) {
        defaultImageProvider = imageProvider;
    }
	
    /**
     * Sets the default image to be displayed while loading.
     * @param loadingImage the default loading image.
     */
    public static void setDefaultLoadingImage(Bitmap loadingImage) {
        defaultLoadingImage = loadingImage;
    }

	/**
	 * Sets the default image to be displayed while loading.
	 * @param context the context.
	 * @param loadingImage the default loading image.
     */
	public static void setDefaultLoadingImage(Context context,String loadingImage) {
		setDefaultLoadingImage(getBitmapFromAsset(context, loadingImage));
	}
    
    /**
     * Sets the default image to be displayed in case an error occurs while loading.
     * @param errorImage the default error image.
     */
    public static void setDefaultErrorImage(Bitmap errorImage) {
        defaultErrorImage = errorImage;
    }

	/**
	 * Sets the default image to be displayed in case an error occurs while loading.
	 * @param context the context.
	 * @param errorImage the default error image.
	 */
	public static void setDefaultErrorImage(Context context, String errorImage) {
		setDefaultErrorImage(getBitmapFromAsset(context, errorImage));
	}
    
    /**
     * Sets the default duration for crossfade animations.
     * @param crossfadeDuration the default crossfade duration.
     */
    public static void setDefaultCrossfadeDuration(int crossfadeDuration) {
        defaultCrossfadeDuration = crossfadeDuration;
    }
    
    /**
     * Sets if animations are enabled by default.
     * @param animationsEnabled true, if animations should be enabled.
     */
    public static void setDefaultAnimationsEnabled(boolean animationsEnabled) {
        defaultAnimationsEnabled = animationsEnabled;
    }

	/**
	 * Sets the image filter.
	 * @param imageFilter the image filter.
	 */
	public void setImageFilter(ImageProvider.ImageFilter imageFilter) {
		this.mImageFilter = imageFilter;
	}
    
    /**
     * Gets the default image provider.
     * @return the default image provider
     */
    public static ImageProvider getDefaultImageProvider() {
        return defaultImageProvider;
    }
    
    /**
     * Gets the default loading image.
     * @return the default loading image
     */
    public static Bitmap getDefaultLoadingImage() {
        return defaultLoadingImage;
    }
    
    /**
     * Gets the default error image.
     * @return the default error image
     */
    public static Bitmap getDefaultErrorImage() {
        return defaultErrorImage;
    }
    
    /**
     * Gets the default crossfade duration.
     * @return the default crossfade duration
     */
    public static int getDefaultCrossfadeDuration() {
        return defaultCrossfadeDuration;
    }
    
    /**
     * Gets the default animations enabled setting.
     * @return the default animations enabled setting
     */
    public static boolean getDefaultAnimationsEnabled() {
        return defaultAnimationsEnabled;
    }
    
    /**
	 * Creates a new ImageView.
	 * @param context the context
	 */
	public ImageView(Context context) {
		super(context);
        init(context);
	}

	/**
	 * Creates a new ImageView.
	 * @param context the context
	 * @param attrs the attribute set
	 */
	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Creates a new ImageView.
	 * @param context the context
	 * @param attrs the attribute set
	 * @param defStyleAttr the default style attribute
	 */
	public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		mBitmapImageViewHolderFront = new BitmapImageViewHolder(context);
		mBitmapImageViewHolderBack = new BitmapImageViewHolder(context);
		// Scaling is done by laying the child out at the scaled rectangle, so the child just
		// stretches its bitmap to whatever bounds it gets.
		mBitmapImageViewHolderFront.getImageView().setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		mBitmapImageViewHolderBack.getImageView().setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		mBitmapImageViewHolderBack.getImageView().setVisibility(View.GONE);
		
		// Added before the front view so the front draws on top.
		addView(mBitmapImageViewHolderBack.getImageView());
		addView(mBitmapImageViewHolderFront.getImageView());
	}

	/**
	 * Gets the image update listener.
	 * @return the image update listener
	 */
	public ImageUpdateListener getImageUpdateListener() {
		return mImageUpdateListener;
	}

	/**
	 * Gets the image provider of this imageView.
	 * @return the custom image provider. May return null, if no custom image provider has been set for this imageView
	 */
	public ImageProvider getImageProvider() {
		return mImageProvider;
	}

	/**
	 * Gets if the image will be updated onSizeChange.
	 * @return true, if the image gets updated
	 */
	public boolean getUpdateImageOnSizeChange() {
		return mUpdateImageOnSizeChange;
	}

	/**
	 * Gets the loading image.
	 * @return the loading image. May return null, if no custom loading is set to this imageView
	 */
	public Bitmap getLoadingImage() {
		return mLoadingImage;
	}

	/**
	 * Gets the error image.
	 * @return the error image. May return null, if no custom error image is set to this imageView
	 */
	public Bitmap getErrorImage() {
		return mErrorImage;
	}

	public ScaleMode getImageScaleMode() {
        return mImageScaleMode;
    }

    public Alignment getImageAlignment() {
        return mImageAlignment;
    }

    /**
     * Gets the size of the scaled image the way it is displayed inside this imageView.
     * @return the scaled image size
     */
    public Size getScaledImageSize() {
		// The children are never measured, so this is the bounds that layoutImageView assigns.
		android.widget.ImageView imageView = mBitmapImageViewHolderFront.getImageView();
		int width = imageView.getWidth();
		int height = imageView.getHeight();

		return new Size(width, height);
    }
	
	private ImageProvider.ImageRequest getImageRequest() {
		return mImageRequest;
	}

	/**
	 * Sets the imageUpdateListener.
	 * @param imageUpdateListener the image update listener.
	 */
	public void setImageUpdateListener(ImageUpdateListener imageUpdateListener) {
		mImageUpdateListener = imageUpdateListener;
	}

	/**
	 * Sets the imageProvider which loads the image from resources.
	 * @param imageProvider a custom image provider.
	 */
	public void setImageProvider(ImageProvider imageProvider) {
		this.mImageProvider = imageProvider;
	}

	/**
	 * Sets if the image gets updated onSizeChange.
	 * @param updateImageOnSizeChange true, if the image should be updated onSizeChange, otherwise false
	 */
	public void setUpdateImageOnSizeChange(boolean updateImageOnSizeChange) {
		this.mUpdateImageOnSizeChange = updateImageOnSizeChange;
	}

	/**
	 * Sets the loading image to be shown until the real image is loaded.
	 * @param loadingImage the custom loading image
	 */
	public void setLoadingImage(Bitmap loadingImage) {
		this.mLoadingImage = loadingImage;
	}

	/**
	 * Sets the error image to be shown if the real image could not be loaded correctly.
	 * @param errorImage the custom error image
	 */
	public void setErrorImage(Bitmap errorImage) {
		this.mErrorImage = errorImage;
	}

	/**
	 * Sets the crossfade duration between images.
	 * @param crossfadeDuration the crossfade duration
	 */
	public void setCrossfadeDuration(Integer crossfadeDuration) {
		this.mCrossfadeDuration = crossfadeDuration;
	}

	/**
	 * Sets if animations are enabled.
	 * @param animationsEnabled true, if animations should be enabled
	 */
	public void setAnimationsEnabled(Boolean animationsEnabled) {
		this.mAnimationsEnabled = animationsEnabled;
	}

	/**
	 * Sets the scale mode.
	 * @param imageScaleMode the new scale mode
     */
	public void setImageScaleMode(ScaleMode imageScaleMode) {
		if (this.mImageScaleMode != imageScaleMode) {
			this.mImageScaleMode = imageScaleMode;
			// Layout is only forced when the mode actually changes.
			setNeedsLayout();
		}
	}

	/**
	 * Sets the alignment.
	 * @param imageAlignment the new alignment
     */
	public void setImageAlignment(Alignment imageAlignment) {
		if (this.mImageAlignment != imageAlignment) {
			this.mImageAlignment = imageAlignment;
			setNeedsLayout();
		}
	}

	/**
	 * Sets the bitmap image, cancels a pending image request and clears all image info for later loads.
	 * @param image the bitmap image
     */
	public void setImage(Bitmap image) {
		// Cancelling first makes any pending completion a no-op. Clearing the info stops a later
		// size change from reloading the old resource over this bitmap.
		setImageRequest(null);
		setImageInfo(null, 0);
		updateImageTo(image, false);
	}

	private void setImageInfo(Resource imageInfoResource, int imageInfoVersion) {
		this.mImageInfoResource = imageInfoResource;
		this.mImageInfoVersion = imageInfoVersion;
	}

	private void setImageRequest(ImageProvider.ImageRequest imageRequest) {
		// The previous request is always cancelled before it is replaced, including when it is
		// replaced with null.
		if (this.mImageRequest != null) this.mImageRequest.cancel();
		this.mImageRequest = imageRequest;
	}
	
	/**
	 * Loads an image from the given imageResource.
	 * @param imageResource the resource identifier to load the image from
	 */
	public void loadImage(Resource imageResource) {
		// Integer.MIN_VALUE stands for "no version" here and is the initial value of
		// mImageInfoVersion.
		loadImage(imageResource, Integer.MIN_VALUE);
	}

	/**
	 * Loads an image from the given imageResource.
	 * @param imageResource the resource identifier to load the image from
	 * @param version the resource version
	 */
	public void loadImage(Resource imageResource, int version) {
		loadImageInternal(imageResource, version);
	}
	
	private Bitmap getCurrentLoadingImage() {
		if (mLoadingImage == null) return defaultLoadingImage;
		return mLoadingImage;
	}
	
	private Bitmap getCurrentErrorImage() {
		if (mErrorImage == null) return defaultErrorImage;
		return mErrorImage;
		
	}
	
	private ImageProvider getCurrentImageProvider() {
		if (mImageProvider == null) return defaultImageProvider;
		return mImageProvider;
		
	}
	
	private int getCurrentCrossfadeDuration() {
		if (mCrossfadeDuration == null) return defaultCrossfadeDuration;
		return mCrossfadeDuration;
	}

	public boolean getAnimationsEnabled() {
		if (mAnimationsEnabled == null) return defaultAnimationsEnabled;
		return mAnimationsEnabled;
	}
	
	private void setNeedsLayout() {
		requestLayout();
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reloads only when a resource is remembered. setImage and a null resource clear it.
		if (mImageInfoResource != null && mUpdateImageOnSizeChange) {
			loadImage(mImageInfoResource, mImageInfoVersion);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the front is laid out here. The back holder is laid out in updateImageTo just
		// before it fades in.
		layoutImageView(mBitmapImageViewHolderFront);
	}
	
	private void layoutImageView(BitmapImageViewHolder bitmapImageViewHolder) {
		Bitmap image = bitmapImageViewHolder.getImage();
		android.widget.ImageView imageView = bitmapImageViewHolder.getImageView();

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// Before measurement, or with no bitmap, the child keeps its previous bounds.
		if (width == 0 || height == 0) return;
		if (image == null) return;
		
		Size bounds = new Size(width, height);
		// The scaled rectangle depends on the bitmap's pixel size, the view bounds, the scale mode
		// and the alignment. It is rounded, then cast to int for layout.
		Rect rect = MathUtils.rectRound(MathUtils.rectScaled(new Size(image.getWidth(), image.getHeight()), bounds, mImageScaleMode, mImageAlignment));
		imageView.layout((int)rect.getLeft(), (int)rect.getTop(), (int)rect.getRight(), (int)rect.getBottom());
	}

	private void updateImageTo(Bitmap image, boolean animated) {
		int crossFadeDuration = getCurrentCrossfadeDuration();
		// A crossfade needs all three: animations enabled (per view or by default), an animated
		// update, and a positive duration.
		boolean useCrossFade = getAnimationsEnabled() && animated && crossFadeDuration > 0;
		
		if (mImageUpdateListener != null) mImageUpdateListener.onImageWillUpdate();
		
		if (useCrossFade) {
			final BitmapImageViewHolder from = mBitmapImageViewHolderFront;
			final BitmapImageViewHolder to = mBitmapImageViewHolderBack;

			to.setImage(image);
			layoutImageView(to);
			// The incoming view must draw over the outgoing one while the two fade.
			to.getImageView().bringToFront();
			
			AnimationUtils.crossfadeViews(from.getImageView(), to.getImageView(), crossFadeDuration, new Runnable() {
				@Override
				public void run() {
					// Runs when the fade finishes. The outgoing holder drops its bitmap, so the
					// back holder holds no image between fades. Only here does onImageDidUpdate
					// fire for a crossfade.
					from.setImage(null);
					if (mImageUpdateListener != null) mImageUpdateListener.onImageDidUpdate();
				}
			});
			
			// The holders are swapped right away, not when the fade ends, so layout and any
			// further update act on the incoming view while the animation is still running.
			mBitmapImageViewHolderBack = mBitmapImageViewHolderFront;
			mBitmapImageViewHolderFront = to;
		} else {
			BitmapImageViewHolder to = mBitmapImageViewHolderFront;
			to.setImage(image);
			layoutImageView(to);
			
			if (mImageUpdateListener != null) mImageUpdateListener.onImageDidUpdate();
		}
	}
	
	private void loadImageInternal(Resource imageResource, int version) {
		final ImageProvider imageProvider = getCurrentImageProvider();
		// Thrown when neither this view nor the class default has a provider.
		if (imageProvider == null) throw new IllegalStateException("There has not been set any ImageProvider yet. Either use myImageView.setImageProvider(...) or ImageView.setDefaultImageProvider(...) with a suitable ImageProvider instance before loading images.");

		final Bitmap loadingImage = getCurrentLoadingImage();
		final Bitmap errorImage = getCurrentErrorImage();
		
		// Computed before the stored info is cleared below. When the same resource and version are
		// reloaded, for example after a size change, the current image stays up instead of the
		// loading image.
		final boolean sameImage = mImageInfoResource != null && mImageInfoResource.equals(imageResource) && mImageInfoVersion == version;
		
		final Resource _imageResource = imageResource;
		final int _version = version;

		// Cleared so a size change while this request is pending does not start another load. The
		// info is stored again when the request completes, when the result is immediate, or when
		// the view is not yet measured.
		setImageInfo(null, 0);
		
		if (imageResource == null || !imageResource.hasIdentifier()) {
			setImageInfo(null, 0);
			setImageRequest(null);
			updateImageTo(null, false);
			return;
		}

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (width <= 0 || height <= 0) {
			// Not measured yet; remember the resource so it is loaded on the next size change
			setImageInfo(imageResource, version);
			return;
		}
		
		Size size = new Size(getMeasuredWidth(), getMeasuredHeight());

        SizeSpec sizeSpec = new SizeSpec(size, getImageScaleMode(), getImageAlignment());
		ImageProvider.ImageSpec imageSpec = new ImageProvider.ImageSpec(sizeSpec, mImageFilter);
		// Weak, so a pending request does not keep this view alive.
		final WeakReference<ImageView> weakThis = new WeakReference<>(this);
			
		ImageProvider.ImageRequest imageRequest = imageProvider.loadImage(imageResource, version, imageSpec, new ImageProvider.ImageProviderCompletion() {
			
			@Override
			public void onComplete(ImageProvider.ImageInfo info, ResourceResponse response) {
				ImageView imageView = weakThis.get();
				// A null request means the result is no longer wanted, because setImage, a
				// resource without an identifier, or an immediate result cleared it. The
				// completion is then ignored, as it is when the view has been garbage collected.
				if (imageView != null && imageView.getImageRequest() != null) {
					Bitmap image = null;
					if (info != null) {
						image = info.getImage();
					}

					imageView.setImageRequest(null);
					imageView.setImageInfo(_imageResource, _version);

					if (image != null) {
						imageView.updateImageTo(image, true);
					} else {
						// A null info or a null bitmap both show the error image, which may itself
						// be null.
						imageView.updateImageTo(errorImage, true);
					}
				}
			}
		});
        setImageRequest(imageRequest);
		
		// An immediate result, such as a cached one, is shown without animation and the request is
		// dropped. The completion callback then ignores any later result.
		ImageProvider.ImageInfo imageInfo = imageRequest.getImageInfo();
		if (imageInfo != null) {
			Bitmap image = imageInfo.getImage();
			setImageInfo(imageInfo.getResource(), imageInfo.getVersion());
			setImageRequest(null);
			updateImageTo(image, false);
		} else if (!sameImage) {
			updateImageTo(loadingImage, false);
		}
	}
}
