/*
 * Collects a coupon code during registration and checks it with the server as the user types. Each
 * edit cancels the running check, clears the result and reschedules a check for
 * DELAY_TIME_IN_MILLIS later, so only the code left after a pause is sent. The response sets the
 * error text and mResult. setResult then refreshes both the action bar's next label and the
 * input's valid or invalid icon from isNextValid. next() copies the typed text into the shared
 * ProcessData and passes it to the Delegate.
 */
package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.timer.ScheduledAction;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class AccountCouponMyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountCouponFragment";
    /**
     * Debounce delay: each keystroke replaces the scheduled check, so a check fires only after 750
     * ms without further input.
     */
    private static final long DELAY_TIME_IN_MILLIS = 750;

    // Members
    private Delegate mDelegate;
    private String mErrorLabel;
    /**
     * True only once the server returned a result for the text currently typed; every edit resets
     * it to false.
     */
    private boolean mResult;

    // Delayed Action
    private ScheduledAction mDelayedAction;
    private URLRequest mRequest;

    // Layout
    private ActionbarView mActionbar;
    private InputField mCouponInput;
    private TextView mErrorView;

    // i18n
    private String i18nNextButton;

    // Lifecycle

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.fragment_register_coupon, container, false );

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

        mCouponInput = (InputField)v.findViewById( R.id.coupon_input );
        mCouponInput.setBackground( R.drawable.border_bottom_blue, R.drawable.border_bottom );
        // The validator ignores the typed value and reports mResult via isNextValid, so the icon
        // shows the server's verdict, not a local format check.
        mCouponInput.setValidation( R.drawable.icon_input_valid, R.drawable.icon_input_invalid, false, new InputField.InputFieldValidator() {
            @Override
            public boolean isValid( String aValue ) {
                return isNextValid();
            }
        } );
        mCouponInput.setListener( new InputField.InputFieldListener() {
            @Override
            public void onInput( InputField anInputField, final CharSequence aString, int aStart, int aBefore, int aCount ) {
                // The edited code is unchecked until its own check returns
                setRequest( null );
                setResult( false );
                // Check the code only after typing has paused
                setDeleyedAction( new ScheduledAction( new Runnable() {
                    @Override
                    public void run() {
                        // aString is the text at the time of this edit; a later edit cancels this
                        // action before it runs.
                        if( aString != null )
                        {
                            checkCouponCopde( aString.toString() );
                        }
                    }
                } ) );
            }

            @Override
            public void onFocus( InputField anInputField, boolean aFocus ) {}
        } );

        mErrorView = (TextView)v.findViewById( R.id.error );

        v.findViewById( R.id.therapie_button ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
                // Goes straight to the delegate without ProcessData and with no null check, so
                // setDelegate must come first.
                mDelegate.therapyAction();
			}
		} );
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        i18nNextButton = LanguageUtils.getLocalizedString( getActivity(), R.string.BUTTON_NEXT );

        String i18nTitle = LanguageUtils.getLocalizedString( getActivity(), R.string.REGISTER_COUPON_TITLE );
        String i18nPlaceholder = LanguageUtils.getLocalizedString( getActivity(), R.string.REGISTER_COUPON_CODE_PLACEHOLDER );

        mActionbar.setLabel( i18nTitle );
        mCouponInput.setLabel( i18nPlaceholder );
    }

    private void setDeleyedAction( ScheduledAction scheduledAction )
    {
        // Keeps at most one pending check: typing AB and then ABC within 750 ms cancels the AB
        // check, and only ABC is sent.
        if( mDelayedAction != null )
        {
            mDelayedAction.cancel();
        }
        mDelayedAction = scheduledAction;
        // runDelayed is called unconditionally, so callers must pass a non-null action.
        mDelayedAction.runDelayed( DELAY_TIME_IN_MILLIS );
    }

    private void checkCouponCopde( final String aCouponCode )
    {
        getGuardActions().guardInternetAction( new Runnable() {
            public void run() {
                // The spinner shows for the life of the request and is hidden again when the
                // response arrives.
                mCouponInput.showProgressBar( true );

                RemoteAPI api = getMyApplication().getRemoteAPI();
                setRequest( api.requestGetCouponsCheckWithCode( aCouponCode, new RemoteAPI.APIResponseListener<APIResult>() {
                    @Override
                    public void onResponse( APIResult anAPIResult, String anErrorMessage, URLResponse aResponse ) {

                        mCouponInput.showProgressBar( false );

                        if( anErrorMessage != null )
                        {
                            // Removes the last colon only: for example "Error: code: invalid"
                            // becomes "Error: code invalid".
                            int startIndex = anErrorMessage.lastIndexOf(":");
                            //Replace ":"
                            if( startIndex >= 0 )
                            {
                                anErrorMessage = new StringBuilder( anErrorMessage ).replace( startIndex, startIndex+1, "" ).toString();
                            }
                        }

                        // A null message hides the error view; validity depends only on whether a
                        // result object came back.
                        setErrorText( anErrorMessage );
                        setResult( anAPIResult != null );
                        setRequest( null );
                    }
                } ).start() );
            }
        } );
    }

    private void setRequest( URLRequest aRequest )
    {
        // Cancels the stored request before replacing it, so at most one coupon check is tracked;
        // passing null just cancels and clears.
        if( mRequest != null )
        {
            mRequest.cancel();
        }
        mRequest = aRequest;
    }

    private void setResult( boolean aResult )
    {
        mResult = aResult;
        updateResult();
    }

    private void setErrorText( String anErrorText )
    {
        mErrorLabel = anErrorText;
        updateErrorLabel();
    }

    public void setDelegate( Delegate delegate )
    {
        mDelegate = delegate;
    }

    // Action
    @Override
    public void next() {
        String couponCode = mCouponInput != null ? mCouponInput.getText() : null;
        ProcessData data = getProcessData();
        // getProcessData comes from the base class; the same object is updated and handed on.
        // Before onCreateView the code is stored as null.
        data.setCouponCode( couponCode );

        mDelegate.nextAction( data );
    }

    @Override
    public void prev() {
        mDelegate.cancelAction( getProcessData() );
    }

    @Override
    public boolean isNextValid() {
        // Next is offered only after a successful server check of the current text.
        return mResult;
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }

    @Override
    public void updateUI() {
        // The next label is left to updateResult, which runs whenever mResult changes.
        updateErrorLabel();

        if( mActionbar != null )
        {
            mActionbar.setPrevIcon( ( isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey ) );
        }
    }

    private void updateErrorLabel()
    {
        if( mErrorView != null ) {
            if( mErrorLabel != null )
            {
                mErrorView.setText( mErrorLabel );
                mErrorView.setVisibility( View.VISIBLE );
            }
            else
            {
                // INVISIBLE keeps the view's space in the layout, so the form does not shift when
                // an error appears.
                mErrorView.setVisibility( View.INVISIBLE );
                mErrorView.setText( null );
            }
        }
    }

    private void updateResult()
    {
        // The null checks let this run before the views exist.
        if( mActionbar != null )
        {
            if( isNextValid() )
            {
                mActionbar.setNext( i18nNextButton );
            }
            else
            {
                mActionbar.setNext( null );
            }
        }

        if( mCouponInput != null )
        {
            mCouponInput.validate();
        }
    }

    // Delegate
    public interface Delegate
    {
        /**
         * Both actions receive the step's ProcessData; therapyAction comes from the therapy
         * button.
         */
        void nextAction( ProcessData data );
        void cancelAction( ProcessData data );
        void therapyAction();
    }
}
