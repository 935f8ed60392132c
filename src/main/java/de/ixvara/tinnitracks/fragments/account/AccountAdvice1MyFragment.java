/*
 * Shows a registration advice step whose action bar forwards back and next taps through prev() and
 * next() to an optional Delegate. onCreateView must run first to bind the action bar.
 * onActivityCreated then sets the localized title and caches the next label. updateActionbar,
 * reached through updateUI, picks the back icon colour from isPrevValid and passes the cached next
 * label only when isNextValid holds.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class AccountAdvice1MyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountAdvice1Fragment";

    // Members
    private Delegate mDelegate;

    // Layout
    private ActionbarView mActionbar;

    // i18n
    private String i18nNextButton;

    // Lifecycle
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_register_advice_1, container, false );

        mActionbar = (ActionbarView)v.findViewById( R.id.actionbar );
        // The handler calls next() and prev() rather than the delegate, so subclass overrides of
        // those methods take effect.
        mActionbar.setListener( new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked( View actionBar ) {
                prev();
            }

            @Override
            public void onNextClicked( View actionBar ) {
                next();
            }
        } );
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Cached for updateActionbar; the field stays null until this runs.
        i18nNextButton = LanguageUtils.getLocalizedString( getActivity(), R.string.BUTTON_NEXT );

        String i18nTitle = LanguageUtils.getLocalizedString( getActivity(), R.string.REGISTER_ADVICE_TITLE );

        mActionbar.setLabel( i18nTitle );
    }

    public void setDelegate( Delegate delegate )
    {
        mDelegate = delegate;
    }

    // Action
    @Override
    public void next() {
        // With no delegate set, a tap does nothing.
        if( mDelegate != null )
        {
            mDelegate.nextAction();
        }
    }

    @Override
    public void prev() {
        if( mDelegate != null )
        {
            mDelegate.cancelAction();
        }
    }

    @Override
    public boolean isNextValid() {
        // The step has no input to check, so it can always move on.
        return true;
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }

    @Override
    public void updateUI() {
        updateActionbar();
    }

    protected void updateActionbar()
    {
        // A subclass that returns false from isPrevValid gets the grey icon, as
        // AccountAdvice1MyFragmentNoPrev does.
        mActionbar.setPrevIcon( ( isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey ) );

        if( isNextValid() )
        {
            mActionbar.setNext( i18nNextButton );
        }
        else
        {
            mActionbar.setNext( null );
        }
    }

    // Delegate
    public interface Delegate
    {
        void nextAction();
        void cancelAction();
    }
}
