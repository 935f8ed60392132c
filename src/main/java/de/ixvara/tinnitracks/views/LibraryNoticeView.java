/*
 * Shows at most one of four library notices, chosen from three flags and the current connection
 * state. Each show call stores its flag and rebuilds the visibility from scratch, with a missing
 * library taking priority over an empty library, which in turn beats the favorite notice.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;

public class LibraryNoticeView extends RelativeLayout {
	private MyApplication myApplication;

	private View mLibraryNoConnectionIndicator;
	private View mLibraryLoadingIndicator;
	private View mFavoriteNotice;
	private View mNoItemsNotice;

	/**
	 * All three flags start false, so right after inflation every notice is hidden.
	 */
	private boolean mShowFavoriteNotice;
	private boolean mShowNoLibraryNotice;
	private boolean mShowNoItemsInLibraryNotice;

	public LibraryNoticeView(Context context) {
		super(context);
	}

	public LibraryNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryNoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		myApplication = (MyApplication)getContext().getApplicationContext();
		mLibraryNoConnectionIndicator = findViewById(R.id.library_loading_no_connection_indicator);
		mLibraryLoadingIndicator = findViewById(R.id.library_loading_indicator);
		mFavoriteNotice = findViewById(R.id.favorite_notice);
		mNoItemsNotice = findViewById(R.id.no_items_notice);
		// The child views are looked up before this first update; the show methods rely on them
		// and must only be called after inflation.
		updateUI();
	}

	public void showFavoriteNotice(boolean show) {
		mShowFavoriteNotice = show;
		updateUI();
	}

	public void showNoLibraryNotice(boolean show) {
		mShowNoLibraryNotice = show;
		updateUI();
	}

	public void showNoItemsInLibraryNotice(boolean show) {
		mShowNoItemsInLibraryNotice = show;
		updateUI();
	}

	private void updateUI() {
		// Every notice is hidden first, so the branches below leave at most one visible.
		mNoItemsNotice.setVisibility(GONE);
		mLibraryNoConnectionIndicator.setVisibility(GONE);
		mLibraryLoadingIndicator.setVisibility(GONE);
		mFavoriteNotice.setVisibility(GONE);
		// Connectivity is read only when an update runs; a change in connection appears on the
		// next show call.
		boolean hasInternet = myApplication.hasInternet();
		// Example: no-library and favorite flags both true while offline shows only the
		// no-connection indicator.
		if (mShowNoLibraryNotice && hasInternet) {
			mLibraryLoadingIndicator.setVisibility(VISIBLE);
		} else if (mShowNoLibraryNotice && !hasInternet) {
			mLibraryNoConnectionIndicator.setVisibility(VISIBLE);
		} else if (mShowNoItemsInLibraryNotice) {
			mNoItemsNotice.setVisibility(VISIBLE);
		} else if (mShowFavoriteNotice) {
			mFavoriteNotice.setVisibility(VISIBLE);
		}
	}
}
