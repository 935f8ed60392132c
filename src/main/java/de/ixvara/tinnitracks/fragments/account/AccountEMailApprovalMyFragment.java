/*
 * Waits for the user to confirm their e-mail address by polling the server every
 * REQUEST_INTERVAL_MILLIS while the step is resumed and the address is unconfirmed. onResume
 * starts the timer, and onPause stops it and cancels any pending request. A response carrying a
 * user sets mUserIsConfirmed, which refreshes the UI and then stops the timer once confirmed or
 * restarts it otherwise. The progress bar is visible exactly while a timer is held, and next is
 * offered only after confirmation; the back slot is labelled with the logout text.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUser;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class AccountEMailApprovalMyFragment extends ProcessMyFragment {
    public static final String TAG = "AccountEMailApprovalFragment";
    /**
     * Polling period in milliseconds.
     */
    public static final int REQUEST_INTERVAL_MILLIS = 5000;

    // Members
    private Delegate delegate;
    private ScheduledAction mRequestTimer;
    /**
     * Starts false and changes only through setUserIsConfirmed from a poll response.
     */
    private boolean mUserIsConfirmed;
    private URLRequest mRequest;

    // Layout
    private ActionbarView mActionbar;
    private ProgressBar mProgressBar;
    private ImageView mConfirmedIcon;
    private TextView mEMail;

    //i18n
    private String i18nNextButton;

    private final ActionbarView.MyActionBarRegisterHandler mActionbarListener = new ActionbarView.MyActionBarRegisterHandler() {
        @Override
        public void onPrevClicked( View actionBar ) {
            prev();
        }

        @Override
        public void onNextClicked( View actionBar ) {
            next();
        }
    };

    // Lifecycle
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_register_approval, container, false );

        mActionbar = v.findViewById(R.id.actionbar );
        mActionbar.setListener(mActionbarListener);

        mProgressBar = v.findViewById(R.id.progress_bar);
        mConfirmedIcon = v.findViewById(R.id.confirmed);
        mEMail = v.findViewById(R.id.email);

        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        i18nNextButton = LanguageUtils.getLocalizedString( getActivity(), R.string.BUTTON_NEXT );
        String i18nLogout = LanguageUtils.getLocalizedString( getActivity(), R.string.BUTTON_LOGOUT );
        String i18nTitle = LanguageUtils.getLocalizedString( getActivity(), R.string.REGISTER_ADVICE_TITLE );

        mActionbar.setLabel( i18nTitle );
        // The back button carries the logout label; tapping it calls prev(), which forwards to
        // cancelAction.
        mActionbar.setPrev( i18nLogout );
    }

    @Override
    public void onResume() {
        super.onResume();

        startRequestTimerIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the timer and cancelling the request here means no polls run while the step is
        // paused.
        stopRequestTimer();
        setRequest( null );
    }

    private void setRequest(URLRequest aRequest )
    {
        if( mRequest != null )
        {
            mRequest.cancel();
        }
        mRequest = aRequest;
    }

    private void setRequestTimer( ScheduledAction timer )
    {
        if(mRequestTimer != null )
        {
            mRequestTimer.cancel();
        }
        mRequestTimer = timer;
        if(mRequestTimer != null ) {
            // mProgressBar is used without a null check, so the timer may only be set or stopped
            // after onCreateView.
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setUserIsConfirmed( boolean status )
    {
        mUserIsConfirmed = status;
        // updateUI runs before the timer changes, so the confirmed icon and next label reflect the
        // new status.
        updateUI();
        if( mUserIsConfirmed )
        {
            stopRequestTimer();
        }
        else
        {
            // Each unconfirmed response replaces the running timer with a new one, cancelling the
            // old.
            startRequestTimerIfNeeded();
        }
    }

    private void requestTimerAction()
    {
        final RemoteAPI api = getMyApplication().getRemoteAPI();

        // Each tick cancels a poll still pending from the previous tick, so at most one request is
        // tracked.
        setRequest( api.requestGetUserCompletion( new RemoteAPI.APIResponseListener<APIUser>() {
            @Override
            public void onResponse( APIUser user, String anErrorMessage, URLResponse aResponse ) {
                // A failed poll leaves the status and the timer unchanged; the error message is
                // not shown.
                if( user != null )
                {
                    APIUserUser userUser = user.getUser();
                    setUserIsConfirmed( userUser.hasEmailConfirmed() );
                }
            }
        } ).start() );
    }

    // Polls the server until the e-mail address is confirmed
    private void startRequestTimerIfNeeded()
    {
        if( !mUserIsConfirmed )
        {
            // runPeriodically returns the ScheduledAction that setRequestTimer stores and later
            // cancels.
            setRequestTimer( new ScheduledAction( new Runnable() {
                @Override
                public void run() {
                    requestTimerAction();
                }
            } ).runPeriodically( REQUEST_INTERVAL_MILLIS ) );
        }
    }

    private void stopRequestTimer()
    {
        setRequestTimer( null );
    }

    public void setDelegate( Delegate delegate )
    {
        this.delegate = delegate;
    }

    // Action
    @Override
    public void next() {
        // There is no null check, so setDelegate must be called before next or prev can fire.
        delegate.nextAction();
    }

    @Override
    public void prev() {
        delegate.cancelAction();
    }

    @Override
    public boolean isNextValid()
    {
        return mUserIsConfirmed;
    }

    @Override
    public void updateUI() {
        // The e-mail comes from the RemoteAPI's getUser(); with no user the text is cleared.
        RemoteAPI api = getMyApplication().getRemoteAPI();

        if( mConfirmedIcon != null )
        {
            if(mUserIsConfirmed) {
                mConfirmedIcon.setVisibility( View.VISIBLE );
            } else {
                mConfirmedIcon.setVisibility( View.INVISIBLE );
            }
        }

        if( mEMail != null && api != null )
        {
            APIUser user = api.getUser();
            if( user != null )
            {
                APIUserUser userUser = user.getUser();
                mEMail.setText( userUser.geteMail() );
            }
            else
            {
                mEMail.setText( null );
            }
        }

        // mActionbar is not null-checked, so updateUI needs the view to exist; poll responses call
        // it through setUserIsConfirmed.
        if( isNextValid() )
        {
            mActionbar.setNext( i18nNextButton );
        }
        else
        {
            mActionbar.setNext( null );
        }
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }

    // Delegate
    public interface Delegate
    {
        /**
         * nextAction follows a confirmed address; cancelAction is the logout path.
         */
        void nextAction();
        void cancelAction();
    }
}
