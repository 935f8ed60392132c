package de.ixvara.tinnitracks.fragments.account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

/**
 * The Fragment to control the Pro Account.
 */
public class AccountProMyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountProFragment";

    // views
    private ActionbarView mActionbar;
    private View mModalProgress;

    // objects
    private OperationQueue mBaseRequest;

    // delegates
    private Delegate mDelegate;

    /**
     * the OnCreateView is called.
     *
     * @param inflater           the View Inflater
     * @param container          the Container
     * @param savedInstanceState the SavedInstanceState
     * @return the View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_register_pro, container, false);

        // format actionbar
        mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
        mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);

        // progress overlay
        mModalProgress = view.findViewById(R.id.modal_progress);

        // get product button and add listener
        view.findViewById(R.id.register_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productAction();
            }
        });

        return view;
    }


    /**
     * the activity is created.
     *
     * @param savedInstanceState the Activity State
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActionbar.setListener(mActionbarListener);

        mActionbar.setLabel(null);
    }

    /**
     * the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // clear base
        setBaseRequest(null);
    }

    /**
     * the product Action was Clicked.
     */
    private void productAction() {
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                // request base from the remote API and set processdata
                mModalProgress.setVisibility(View.VISIBLE);
                // start() returns the running queue. Storing it through setBaseRequest cancels any
                // earlier request, so repeated taps leave only the newest one live. On success the
                // delegate must already be set, since registerProductAction is called on it.
                setBaseRequest(RegisterDataBase.requestFormRemoteAPI(getMyApplication().getRemoteAPI(), new RemoteAPI.APIResponseListener<RegisterDataBase>() {
                    @Override
                    public void onResponse(RegisterDataBase result, String errorString, URLResponse response) {
                        // some error occurred
                        if (errorString != null) {
                            // show popup
                            String title = LanguageUtils.getLocalizedString(getActivity(), R.string.ALERT_ERROR_TITLE);
                            String ok = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_OK);
                            // Back and outside touches do not dismiss this dialog. The OK button
                            // closes it and has no further action.
                            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setPositiveButton(ok, null).setMessage(errorString).show();

                            // hide progress
                            mModalProgress.setVisibility(View.GONE);
                        } else {
                            // set base
                            getProcessData().setBase(result);

                            // hand over to the delegate
                            mDelegate.registerProductAction(getProcessData());
                        }
                    }
                }).start());
            }
        });
    }

    /**
     * the actionbar listener.
     */
    private final ActionbarView.MyActionBarRegisterHandler mActionbarListener = new ActionbarView.MyActionBarRegisterHandler() {
        @Override
        public void onPrevClicked(View v) {
            prev();
        }

        @Override
        public void onNextClicked(View v) {
            next();
        }
    };

    /**
     * sets the base request.
     *
     * @param newRequest the new Request
     */
    private void setBaseRequest(OperationQueue newRequest) {
        // Cancels whatever request is still running before storing the new one, so at most one
        // base request is held. Passing null only cancels and clears it.
        OperationQueue oldRequest = mBaseRequest;

        if (oldRequest != null) {
            oldRequest.cancel();
        }

        mBaseRequest = newRequest;
    }

    // delegate methods
    public interface Delegate {
        void registerProductAction(ProcessData processData);

        void cancelAction(ProcessData processData);
    }

    /**
     * sets the delegate.
     *
     * @param delegate the new Delegate
     */
    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    // next clicked
    @Override
    public void next() {
    }

    // prev clicked
    @Override
    public void prev() {
        // setDelegate must have been called before the user can go back, or this dereferences
        // null.
        mDelegate.cancelAction(getProcessData());
    }

    @Override
    public void updateUI() {
        // The actionbar is null until onCreateView has run.
        if (mActionbar != null) {
            mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
        }
    }

    @Override
    public boolean isNextValid() {
        // Next is never offered here and next() does nothing. The flow continues only through the
        // product button.
        return false;
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }
}
