/*
 * Lets the user pick a headphone from a list loaded from the remote API, or a footer "other" entry
 * that stands for no specific headphone. On resume, if no list is loaded yet, it fetches base data
 * and then fetches the user so the headphone stored in the user's therapy is preselected; only
 * after that second reply is updateUI run. The selection lives in mHeadphoneIdent, where null
 * means the footer entry, and both the adapter rows and the footer read it to mark themselves
 * selected. Next hands the identifier to the delegate and prev asks it to close.
 */
package de.ixvara.tinnitracks.fragments.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.remote.APIBaseData;
import de.ixvara.tinnitracks.models.remote.APIHeadphone;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserTherapy;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;
import de.ixvara.tinnitracks.views.items.common.HeadphoneView;

import java.util.List;

public class SettingHeadphoneMyFragment extends ProcessMyFragment {

    public static final String TAG = "SettingHeadphoneFragment";

    /**
     * The outstanding base-data request. It is only replaced through setRequest, so the previous
     * request is cancelled and the progress bar follows it.
     */
    private URLRequest mRequest;
    /**
     * The user lookup started after base data arrives; a new lookup cancels the one before it.
     */
    private URLRequest mUserUpdateRequest;

    private RegisterHeadphoneDelegate mDelegate;
    /**
     * Identifier of the chosen headphone; null means the footer "other" entry is selected.
     */
    private String mHeadphoneIdent;
    private String i18nNextButton;
    private String i18nGetHeadphoneFail;
    private List<APIHeadphone> mHeadphones;
    /**
     * Set when fetching fails and cleared on success; updateUI shows it in mErrorView.
     */
    private String mErrorString;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private HeadphoneView mDefaultHeadphone;
    protected ActionbarView mActionbar;
    private TextView mErrorView;
    private Button mRetryButton;
    private boolean shouldShowCancelToCounseling = false;
    private View cancelToCounseling;

    /**
     * Reads mHeadphones directly and is refreshed with notifyDataSetChanged; the footer entry is
     * not one of its items.
     */
    private final BaseAdapter myAdapter = new BaseAdapter() {

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are built with the same layout as the footer, and the layout's root must be
                // a HeadphoneView for the cast below.
                view = createHeadphoneItemView();
            }

            APIHeadphone headphone = getItem(position);

            // Selection is decided by identifier, not by position, so the highlight follows
            // mHeadphoneIdent; with a null identifier no row is marked.
            boolean isSelected = headphone != null && mHeadphoneIdent != null && headphone.getIdentifier().equals(mHeadphoneIdent);
            HeadphoneView hv = (HeadphoneView) view;
            hv.setItem(headphone);
            hv.setSelected(isSelected);
            return view;
        }

        @Override
        public APIHeadphone getItem(int position) {
            // getCount returns 0 while mHeadphones is null, so the list asks for no items in that
            // state.
            return mHeadphones.get(position);
        }

        @Override
        public int getCount() {
            return mHeadphones != null ? mHeadphones.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    };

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
     * A class with empty default methods rather than an interface, so callers override only the
     * actions they need.
     */
    public static class RegisterHeadphoneDelegate {

        public void nextAction(String headphoneIdent) {
            // void implementation
        }

        public void closeAction() {
            // void implementation
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_headphone, container, false);
        mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
        mActionbar.setListener(mActionbarListener);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mListView = (ListView) view.findViewById(R.id.list);

        // Clicking the footer sets the selection to null and refreshes the rows so that no list
        // row stays highlighted.
        mDefaultHeadphone = createHeadphoneItemView();
        mDefaultHeadphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHeadphoneIdent = null;
                mDefaultHeadphone.setSelected(true);
                myAdapter.notifyDataSetChanged();
            }
        });

        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        mListView.addFooterView(mDefaultHeadphone);
        mListView.setAdapter(myAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check skips the footer, whose position equals the list size: with 3
                // headphones the footer is position 3, and 3 > 3 is false.
                if (mHeadphones != null && mHeadphones.size() > position) {
                    APIHeadphone headphone = mHeadphones.get(position);
                    if (headphone != null) {
                        mHeadphoneIdent = headphone.getIdentifier();
                        mDefaultHeadphone.setSelected(false);
                        myAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mErrorView = (TextView) view.findViewById(R.id.error);
        mRetryButton = (Button) view.findViewById(R.id.retry);
        // Retry stays hidden and disabled until a fetch fails.
        mRetryButton.setVisibility(View.GONE);
        mRetryButton.setEnabled(false);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry fetch is handed to guardInternetAction instead of being run directly.
                getGuardActions().guardInternetAction(new Runnable() {
                    @Override
                    public void run() {
                        requestHeadphones();
                    }
                });
            }
        });

        cancelToCounseling = view.findViewById(R.id.cancel);
        if (cancelToCounseling != null && shouldShowCancelToCounseling) {
            cancelToCounseling.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.REGISTER_HEADPHONES_TITLE);
        String i18nDefaultHeadphone = LanguageUtils.getLocalizedString(getActivity(), R.string.HEADPHONE_OTHER);
        i18nNextButton = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_NEXT);
        i18nGetHeadphoneFail = LanguageUtils.getLocalizedString(getActivity(), R.string.ALERT_FAILED_TO_FETCH_HEADPHONES_TEXT);

        mActionbar.setLabel(i18nTitle);
        // isPrevValid always returns true here, so the cyan icon is always chosen.
        mActionbar.setPrevIcon(isPrevValid() ? R.drawable.icon_prev_cyan : R.drawable.icon_prev_grey);
        mDefaultHeadphone.setText(i18nDefaultHeadphone);
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // requestHeadphones fetches only while no headphones are loaded, so returning to the
        // screen reuses the list.
        requestHeadphones();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the outstanding base-data request and hides the progress bar; the user lookup is
        // not cancelled here.
        setRequest(null);
    }

    private void requestHeadphones() {
        // A non-empty list skips fetching, while a null or empty list from an earlier attempt
        // leads to a new fetch.
        if (mHeadphones == null || mHeadphones.size() == 0) {
            mErrorView.setVisibility(View.GONE);
            final RemoteAPI remoteAPI = getMyApplication().getRemoteAPI();
            URLRequest request = remoteAPI.requestGetCommonsBaseCompletion(new RemoteAPI.APIResponseListener<APIBaseData>() {
                @Override
                public void onResponse(APIBaseData t, String message, URLResponse response) {
                    // Hidden here directly, because mRequest is not cleared when the request
                    // completes.
                    mProgressBar.setVisibility(View.GONE);

                    if (t != null) {
                        // This may store a null or empty list, in which case isNextValid stays
                        // false and the list stays hidden.
                        mHeadphones = t.getHeadphones();
                        mErrorString = null;
                        mRetryButton.setVisibility(View.GONE);
                        mRetryButton.setEnabled(false);
                    } else {
                        // The list kept from before is null or empty, because the guard above only
                        // fetches in that case.
                        mErrorString = i18nGetHeadphoneFail;
                        mRetryButton.setVisibility(View.VISIBLE);
                        mRetryButton.setEnabled(true);
                    }

                    // get old identifier if possible
                    if (mUserUpdateRequest != null) {
                        mUserUpdateRequest.cancel();
                    }

                    // The user lookup runs after both success and failure, so updateUI, and with
                    // it the error text, is only shown once this second reply arrives.
                    mUserUpdateRequest = remoteAPI.requestGetUserCompletion(new RemoteAPI.APIResponseListener<APIUser>() {
                        @Override
                        public void onResponse(APIUser t, String message, URLResponse response) {

                            APIUser user = t;

                            // if fails get user from app
                            if (user == null) {
                                // Falls back to the user the API already holds locally.
                                user = remoteAPI.getUser();
                            }

                            APIUserTherapy therapy = user.getTherapy();
                            if (therapy != null) {
                                // Replaces any selection the user made while the requests were
                                // running; with no therapy, the current selection stays.
                                mHeadphoneIdent = therapy.getHeadphoneIdentifier();
                            }

                            updateUI();
                        }
                    }).start();
                }
            });

            // request
            setRequest(request.start());
        }
    }

    /**
     * Every new request cancels the previous one, and the progress bar is shown exactly while a
     * request is held.
     */
    private void setRequest(URLRequest request) {
        if (mRequest != null) {
            mRequest.cancel();
        }
        mRequest = request;
        if (mRequest != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void setDelegate(RegisterHeadphoneDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void next() {
        if (mDelegate != null) {
            mDelegate.nextAction(getHeadphone());
        }
    }

    @Override
    public void prev() {
        if (mDelegate != null) {
            mDelegate.closeAction();
        }
    }

    @Override
    public boolean isNextValid() {
        // Next is offered once any headphone is loaded, even with the footer selected, in which
        // case next passes null to the delegate.
        return mHeadphones != null && mHeadphones.size() > 0;
    }

    @Override
    public void updateUI() {
        if (isNextValid()) {
            myAdapter.notifyDataSetChanged();
            mListView.setVisibility(View.VISIBLE);
            mActionbar.setNext(i18nNextButton);
        } else {
            mListView.setVisibility(View.GONE);
        }

        if (mErrorView != null) {
            // The error view shows whenever the list is empty or an error is set; an empty list
            // without an error shows it with null text.
            if (myAdapter.getCount() == 0 || mErrorString != null) {
                mErrorView.setText(mErrorString);
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                mErrorView.setVisibility(View.GONE);
                mErrorView.setText(null);
            }
        }

        if (mDefaultHeadphone != null) {
            // The footer is marked exactly when no identifier is selected, matching the adapter's
            // row check.
            mDefaultHeadphone.setSelected(mHeadphoneIdent == null);
        }
    }

    public String getHeadphone() {
        return mHeadphoneIdent;
    }

    private HeadphoneView createHeadphoneItemView() {
        // Depends on getActivity, which is used both in onCreateView and in the adapter's getView.
        return (HeadphoneView) InflateUtils.inflateLayout(R.layout.item_headphone, getActivity());
    }

    /**
     * Stores the request so a view created later shows the cancel view, and shows it at once if
     * the view already exists.
     */
    public void showCancelToCounseling() {
        shouldShowCancelToCounseling = true;
        if (cancelToCounseling != null) {
            cancelToCounseling.setVisibility(View.VISIBLE);
        }
    }
}
