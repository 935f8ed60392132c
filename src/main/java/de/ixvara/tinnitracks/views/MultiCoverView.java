/*
 * Displays one to four cover images, or a default artwork, inside one area by layering image
 * views. A full-size view sits at the bottom, with a right half view and two columns of two small
 * views stacked above it; onSizeChanged sizes them from the view's dimensions. The setters turn
 * tracks or URIs into a deduplicated, unmodifiable list and post updateContent, which picks a
 * layout by the list's size and hides every layer it does not use.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.models.MusicTrack;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiCoverView extends RelativeLayout {

	// Subviews
	private com.lorrirel.views.ImageView mFullCoverView;
	private com.lorrirel.views.ImageView mHalfCoverRightView;
	private com.lorrirel.views.ImageView mSmallCoverRight1View;
	private com.lorrirel.views.ImageView mSmallCoverRight2View;
	private com.lorrirel.views.ImageView mSmallCoverLeft1View;
	private com.lorrirel.views.ImageView mSmallCoverLeft2View;
	private LinearLayout mSmallCoversLeftView;
	private LinearLayout mSmallCoversRightView;

	/**
	 * Used only when the cover list is null or empty.
	 */
	private URL defaultArtwork;

	/**
	 * Null until a setter runs; holds each distinct resource once, in input order.
	 */
	private List<Resource> covers;

	public MultiCoverView(Context context) {
		super(context);
		init(context);
	}

	public MultiCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The constructors already ran init, so this normally skips; the check stops a second set
		// of subviews being added.
		if (null == mFullCoverView) {
			init(getContext());
		}
	}

	private void init(Context context) {
		mFullCoverView = new com.lorrirel.views.ImageView(context);
		mFullCoverView.setVisibility(VISIBLE);

		mHalfCoverRightView = new com.lorrirel.views.ImageView(context);
		mHalfCoverRightView.setImageAlignment(Alignment.RIGHT);
		mHalfCoverRightView.setImageScaleMode(ScaleMode.ASPECT_FILL);
		// Starts full size; updateViewSize later shrinks its width to half, and the
		// right-alignment rule keeps it on the right edge.
		RelativeLayout.LayoutParams mHalvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mHalvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mHalfCoverRightView.setLayoutParams(mHalvLayoutParams);

		mSmallCoverLeft1View = new com.lorrirel.views.ImageView(context);
		mSmallCoverLeft2View = new com.lorrirel.views.ImageView(context);
		mSmallCoverRight1View = new com.lorrirel.views.ImageView(context);
		mSmallCoverRight2View = new com.lorrirel.views.ImageView(context);

		mSmallCoversLeftView = new LinearLayout(context);
		mSmallCoversLeftView.setOrientation(LinearLayout.VERTICAL);
		mSmallCoversLeftView.addView(mSmallCoverLeft1View);
		mSmallCoversLeftView.addView(mSmallCoverLeft2View);

		mSmallCoversRightView = new LinearLayout(context);
		mSmallCoversRightView.setOrientation(LinearLayout.VERTICAL);
		mSmallCoversRightView.addView(mSmallCoverRight1View);
		mSmallCoversRightView.addView(mSmallCoverRight2View);
		RelativeLayout.LayoutParams mSmallCoversRightViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mSmallCoversRightViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mSmallCoversRightView.setLayoutParams(mSmallCoversRightViewLayoutParams);

		// Children added later are drawn on top, so the half view and both small columns overlay
		// the full cover.
		addView(mFullCoverView);
		addView(mHalfCoverRightView);
		addView(mSmallCoversRightView);
		addView(mSmallCoversLeftView);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		boolean changed = oldw != w ? true : false;
		if (!changed) {
			changed = oldh != h;
		}
		if (changed) {
			updateViewSize(w, h);
		}
	}

	private void updateViewSize(int w, int h) {
		// The int cast rounds halves down: w=301 gives w2=150, so the two columns cover 300
		// pixels.
		int w2 = (int)(((float)w) / 2);
		int h2 = (int)(((float)h) / 2);

		// full view
		ViewGroup.LayoutParams fullLayoutParams = mFullCoverView.getLayoutParams();
		fullLayoutParams.height = h;
		fullLayoutParams.width = w;
		mFullCoverView.setLayoutParams(fullLayoutParams);

		// halv view
		ViewGroup.LayoutParams halvLayoutParams = mHalfCoverRightView.getLayoutParams();
		halvLayoutParams.height = h;
		halvLayoutParams.width = w2;
		mHalfCoverRightView.setLayoutParams(halvLayoutParams);

		// small views left
		ViewGroup.LayoutParams smallViewLeftLayoutParams = mSmallCoversLeftView.getLayoutParams();
		smallViewLeftLayoutParams.height = h;
		smallViewLeftLayoutParams.width = w2;
		mSmallCoversLeftView.setLayoutParams(smallViewLeftLayoutParams);

		// small views right
		ViewGroup.LayoutParams smallViewRightLayoutParams = mSmallCoversRightView.getLayoutParams();
		smallViewRightLayoutParams.height = h;
		smallViewRightLayoutParams.width = w2;
		mSmallCoversRightView.setLayoutParams(smallViewRightLayoutParams);

		// small views small
		ViewGroup.LayoutParams smallViewSmallLayoutParams = mSmallCoverLeft1View.getLayoutParams();
		// One LayoutParams object, taken from the first left small view, is given to all four
		// small views; they share it, so each is half the width and half the height, e.g. 200x150
		// in a 400x300 view, and two stacked fill a 200x300 column.
		smallViewSmallLayoutParams.height = h2;
		smallViewSmallLayoutParams.width = w2;
		mSmallCoverLeft1View.setLayoutParams(smallViewSmallLayoutParams);
		mSmallCoverLeft2View.setLayoutParams(smallViewSmallLayoutParams);
		mSmallCoverRight1View.setLayoutParams(smallViewSmallLayoutParams);
		mSmallCoverRight2View.setLayoutParams(smallViewSmallLayoutParams);
	}

	/* covers */

	private void updateContent() {
		int count = 0;
		// A null list counts as empty and falls back to the default artwork.
		if (null != covers) {
			count = covers.size();
		}
		if (count == 0) {
			updateAsDefaultCoverView();
		} else if (count == 1) {
			updateAs1CoverView();
		} else if (count == 2) {
			updateAs2CoverView();
		} else if (count == 3) {
			updateAs3CoverView();
		} else if (count >= 4) {
			// More than four covers still show only the first four.
			updateAs4CoverView();
		}
	}

	private void clearViews() {
		// INVISIBLE hides the layers while keeping their place in the layout; each layout method
		// makes visible only what it uses, and old images in hidden views are not cleared here.
		mFullCoverView.setVisibility(INVISIBLE);
		mHalfCoverRightView.setVisibility(INVISIBLE);
		mSmallCoversRightView.setVisibility(INVISIBLE);
		mSmallCoversLeftView.setVisibility(INVISIBLE);
	}

	private void updateAsDefaultCoverView() {
		clearViews();
		// show default view
		if (null != defaultArtwork) {
			// Without a default artwork an empty list leaves every layer hidden.
			mFullCoverView.loadImage(new Resource(defaultArtwork));
			mFullCoverView.setVisibility(VISIBLE);
		}
	}

	private void updateAs1CoverView() {
		clearViews();
		Resource cover = covers.get(0);
		mFullCoverView.loadImage(cover);
		mFullCoverView.setVisibility(VISIBLE);
	}

	private void updateAs2CoverView() {
		clearViews();
		Resource cover0 = covers.get(0);
		Resource cover1 = covers.get(1);
		mFullCoverView.loadImage(cover0);
		mFullCoverView.setVisibility(VISIBLE);
		// The half view covers the right half of the full cover, so the two covers appear side by
		// side.
		mHalfCoverRightView.loadImage(cover1);
		mHalfCoverRightView.setVisibility(VISIBLE);
	}

	private void updateAs3CoverView() {
		clearViews();
		Resource cover0 = covers.get(0);
		Resource cover1 = covers.get(1);
		Resource cover2 = covers.get(2);
		mFullCoverView.loadImage(cover0);
		mFullCoverView.setVisibility(VISIBLE);
		// With three covers the first fills the area and the other two are stacked on its right
		// half.
		mSmallCoverRight1View.loadImage(cover1);
		mSmallCoverRight2View.loadImage(cover2);
		mSmallCoversRightView.setVisibility(VISIBLE);
	}

	private void updateAs4CoverView() {
		clearViews();
		Resource cover0 = covers.get(0);
		Resource cover1 = covers.get(1);
		Resource cover2 = covers.get(2);
		Resource cover3 = covers.get(3);
		// Grid order runs row by row: left top gets cover 0, right top 1, left bottom 2, right
		// bottom 3.
		mSmallCoverLeft1View.loadImage(cover0);
		mSmallCoverLeft2View.loadImage(cover2);
		mSmallCoversLeftView.setVisibility(VISIBLE);
		mSmallCoverRight1View.loadImage(cover1);
		mSmallCoverRight2View.loadImage(cover3);
		mSmallCoversRightView.setVisibility(VISIBLE);
	}

	public void setDefaultArtwork(URL defaultArtwork) {
		this.defaultArtwork = defaultArtwork;
		// Unlike the cover setters, this refreshes at once instead of posting.
		updateContent();
	}

	public void setLocalCover(List<Uri> covers) {
		List<Resource> mutableCovers = new ArrayList<Resource>();
		// The list itself must not be null; null entries are skipped.
		for (Uri item : covers) {
			if (null != item) {
				Resource r = new Resource(item);
				// Duplicates, as judged by Resource.equals, are kept once at the position of their
				// first occurrence.
				if (!mutableCovers.contains(r)) {
					mutableCovers.add(r);
				}
			}
		}
		this.covers = Collections.unmodifiableList(mutableCovers);
		// A zero delay still queues the refresh on the view's message queue, so it runs after the
		// caller returns; if two setters run first, both queued refreshes show the latest list.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updateContent();
			}
		}, 0L);
	}

	public void setCover(List<MusicTrack> covers) {
		List<Resource> mutableCovers = new ArrayList<Resource>();
		if (null != covers) {
			for (MusicTrack item : covers) {
				URL artworkURL = item.getArtworkURL();
				// Tracks without an artwork URL add nothing, so three tracks sharing one URL give
				// a one-cover layout.
				if (null != artworkURL) {
					Resource r = new Resource(artworkURL);
					if (!mutableCovers.contains(r)) {
						mutableCovers.add(r);
					}
				}
			}
		}
		this.covers = Collections.unmodifiableList(mutableCovers);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updateContent();
			}
		}, 0L);
	}
}
