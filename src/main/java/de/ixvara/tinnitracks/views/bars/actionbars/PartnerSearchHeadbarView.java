/*
 * Provides a search header with a close icon and a search field. It reports every text change and
 * every submit to one listener, with a flag that tells the two apart. The search field's maximum
 * width follows the bar's width. Calling clearFocus on the bar is routed to the search field.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.MySearchView;

import de.ixvara.tinnitracks.R;

public class PartnerSearchHeadbarView extends RelativeLayout {
    protected static final String TAG = "PartnerHeadbarView";

    private PartnerSearchbarListener mListener;

    private MySearchView mSearchbarView;

    private static final boolean GPS_ENABLED = false;

    public interface PartnerSearchbarListener {
        void onClose(View v);
        void onInput(String query, boolean submitted);
        void onGPSTrack(View v);
    }

    /**
     * Both callbacks return false, which leaves SearchView free to run its own default handling
     * for submits and text changes.
     */
    private final SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Focus is cleared before the listener runs, through the overridden clearFocus, so the
            // field has already lost focus when onInput(query, true) arrives.
            PartnerSearchHeadbarView.this.clearFocus();
            if(mListener != null) mListener.onInput(query, true);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if(mListener != null) mListener.onInput(newText, false);
            return false;
        }
    };

    final View.OnClickListener mOnCloseClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mListener != null) mListener.onClose(v);
        }
    };

    final View.OnClickListener mOnGPSTrackClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onGPSTrack(v);
        }
    };

    public PartnerSearchHeadbarView(Context context) {
        super(context);
        init(context);
    }

    public PartnerSearchHeadbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PartnerSearchHeadbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView mCloseView = (ImageView) findViewById(R.id.icon_close);
        mCloseView.setOnClickListener(mOnCloseClickHandler);

        // GPS tracking is disabled, so the GPS icon is hidden
        ImageView mGPSView = (ImageView) findViewById(R.id.icon_gps);
        mGPSView.setOnClickListener(null);
        mGPSView.setVisibility(GONE);

        mSearchbarView = (MySearchView) findViewById(R.id.icon_search);
        // The hint comes from a localized string resource, so it follows the app's language rather
        // than the layout file.
        mSearchbarView.setQueryHint(LanguageUtils.getLocalizedString(getContext(), R.string.PARTNERSEARCH_SEARCHBAR_PLACEHOLDER));
        mSearchbarView.setOnQueryTextListener(mQueryTextListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Caps the search field at the bar's new full width. For example, a bar resized to 720 px
        // wide lets the field grow to at most 720 px.
        mSearchbarView.setMaxWidth(w);
    }

    public void setListener(PartnerSearchbarListener listener) {
        mListener = listener;
    }

    public void setSearch(String query) {
        // Passing false sets the text without submitting it, so onQueryTextSubmit is not triggered
        // by this call.
        this.mSearchbarView.setQuery(query, false);
    }

    @Override
    public void clearFocus() {
        // Clears focus only on the search field. super.clearFocus is not called, so the bar's own
        // focus handling is skipped.
        mSearchbarView.clearFocus();
    }

    private void init(Context context) {
    }
}
