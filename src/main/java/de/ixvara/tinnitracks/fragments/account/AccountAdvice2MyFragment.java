/*
 * Shows the second registration advice step and forwards back taps to the Delegate's cancelAction.
 * Next taps, from the action bar or the finish button, reach nextAction through the base class's
 * internet guard. updateActionbar passes null for the next label whatever isNextValid returns.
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

public class AccountAdvice2MyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountAdvice2Fragment";

    // Members
    private Delegate mDelegate;

    // Layout
    private ActionbarView mActionbar;

    // Lifecycle
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_register_advice_2, container, false );

        mActionbar = (ActionbarView)v.findViewById( R.id.actionbar );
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

        // A second route to next(), so it goes through the same internet guard as the action bar.
        v.findViewById( R.id.finish_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                next();
            }
        } );
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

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
        // nextAction runs only inside the Runnable handed to guardInternetAction, so that guard
        // decides whether and when the delegate is reached.
        getGuardActions().guardInternetAction( new Runnable() {
            public void run() {
                mDelegate.nextAction();
            }
        } );
    }

    @Override
    public void prev() {
        // There is no null check here, so setDelegate must be called before the user can tap back.
        mDelegate.cancelAction();
    }

    @Override
    public boolean isNextValid() {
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
        mActionbar.setPrevIcon( ( isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey ) );
        // isNextValid is not consulted.
        mActionbar.setNext( null );
    }

    // Delegate
    public interface Delegate
    {
        /**
         * nextAction is reached only through the internet guard; cancelAction is called directly
         * from prev().
         */
        void nextAction();
        void cancelAction();
    }
}
