/*
 * Shows a banner telling a free user how many uploads remain, and records whether one more upload
 * is allowed. updateUI reads the user's abilities, the remote media counts and the local music
 * converter, derives a remaining count and hands a text and background colour to setText, which
 * hides the banner unless a text is given. Built in code, the view creates its own TextView;
 * inflated, it takes the layout's child by id; both paths then run init, which resolves the
 * application, hides the banner and creates the event controller. The onEvent handlers rerun
 * updateUI when the data manager's converter reports an add, remove or state change.
 */
package de.ixvara.tinnitracks.views.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIUser;

import java.util.HashMap;
import java.util.Map;

public class LiteBannerView extends RelativeLayout implements EventUtils.EventSubscriber {

    private TextView mNoticeTextView;

    private MyApplication myApplication;

    private APIUser mUser;
    private String mText;
    /**
     * Background for the banner while uploads are still possible, including the processing
     * message.
     */
    private final int mColorAvailable = Color.parseColor("#00AEFF");
    /**
     * Background used only when the free upload limit is exceeded.
     */
    private final int mColorUnavailable = Color.parseColor("#999999");
    /**
     * Stays false until updateUI runs with a user; it is not reset when the user or the remote
     * media is null, so the last value is kept.
     */
    private boolean mCanUploadAdditionalTracks = false;

    public LiteBannerView(Context context) {
        super(context);
        onFinishConstruct(context);
    }

    public LiteBannerView(Context context, AttributeSet attr) {
        super(context, attr);
        onFinishConstruct(context);
    }

    public LiteBannerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        onFinishConstruct(context);
    }

    private void onFinishConstruct(Context context) {
        {
            mNoticeTextView = new TextView(context);

            addView(mNoticeTextView);
        }

        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        {
            // The constructor has already added a TextView and run init; this replaces the
            // reference with the layout's child, and init below runs again, creating a new event
            // controller.
            mNoticeTextView = (TextView) findViewById(R.id.lite_notice);
        }

        init(getContext());
    }

    private void init(Context context) {
        // Must come before setText, which reads the data manager from this application.
        myApplication = (MyApplication) context.getApplicationContext();

        setText(null, null);
        initEventController();
    }

    public void setUser(APIUser user) {
        mUser = user;

        updateUI();
    }

    public void updateUI() {
        DataManager dataManager = myApplication.getDataManager();

        //set initial values
        if(mUser != null) {
            // Paying customers get no banner and unlimited uploads, whatever the counts say.
            if(mUser.getAbilities().isPayingCustomer()) {
                //user is paying customer, set text to null so it hides
                setText(null, null);
                //and permission flags
                mCanUploadAdditionalTracks = true;
            }
            else {
                //user is free, set text based on user object
                APIMedia apiMedia = dataManager.getRemoteMedia();
                // Without remote media nothing changes: the banner keeps its previous text, colour
                // and flag.
                if(apiMedia != null) {
                    int freeUploadsRemaining = apiMedia.getFreeUploadsRemaining();
                    MusicConverter musicConverter = dataManager.getMusicConverter();
                    int processing = apiMedia.getCurrentlyConverting();
                    int converting = musicConverter.getNumberOfProcessingConversions();
                    // Local conversions beyond what the server already counts as converting, never
                    // negative; e.g. 3 free left, server converting 1, converter running 2 gives
                    // diff 1 and 2 remaining, while server 2 and local 0 gives diff 0 and 3
                    // remaining.
                    int diff = Math.max(0, converting - processing);
                    int notYetMappedRemaining = freeUploadsRemaining - diff;

                    //default state
                    boolean isProcessing = converting > 0;
                    String text = null;
                    String suffix = null;
                    int color = mColorAvailable;
                    //check state
                    if(isProcessing && notYetMappedRemaining<=0) {
                        // No free uploads left but the converter still busy: the processing
                        // message, no suffix, blue background.
                        text = LanguageUtils.getLocalizedString(getContext(), R.string.LITE_UPLOAD_INFO_PROCESSING);
                    }
                    else if(notYetMappedRemaining <= 0) {
                        // Limit reached with nothing converting: the exceeded message plus a space
                        // and the tease text, on grey.
                        text = LanguageUtils.getLocalizedString(getContext(), R.string.LITE_UPLOAD_INFO_EXCEEDED);
                        suffix = " " + LanguageUtils.getLocalizedString(getContext(), R.string.LITE_UPLOAD_INFO_EXCEEDED_TEASE);
                        color = mColorUnavailable;
                    }
                    else {
                        // The NUM placeholder in the localized string is filled with the remaining
                        // count.
                        Map<String, String> params = new HashMap<>();
                        params.put("NUM", ""+notYetMappedRemaining);
                        // Exactly 1 uses the singular string; 2 or more the plural one.
                        if(notYetMappedRemaining > 1) {
                            text = LanguageUtils.getLocalizedString(getContext(), R.string.LITE_UPLOAD_INFO_REMAINING_MULTIPLE, params);
                        }
                        else {
                            text = LanguageUtils.getLocalizedString(getContext(), R.string.LITE_UPLOAD_INFO_REMAINING_ONE, params);
                        }
                    }

                    //set permission flags
                    mCanUploadAdditionalTracks = (notYetMappedRemaining > 0);

                    //set view state
                    setText(text, suffix);
                    // setText has already decided visibility; here only the colour for the chosen
                    // case is applied.
                    setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * Always hides first, and shows the banner only when the text view and data manager exist and
     * text is non-null; with a missing text view or data manager the banner stays hidden and mText
     * keeps its old value.
     */
    private void setText(String text, String suffix) {
        setVisibility(GONE);

        DataManager dataManager = myApplication.getDataManager();

        if(mNoticeTextView != null && dataManager != null) {
            if(text != null) {
                // Stores the text without the suffix, so getText never includes the tease.
                mText = text;
                if(suffix != null) {
                    mNoticeTextView.setText(text + suffix);
                }
                else {
                    mNoticeTextView.setText(text);
                }
                setVisibility(VISIBLE);
            }
            else {
                mText = null;
                mNoticeTextView.setText(null);
            }
        }
    }

    // -------------------------------------------------------------------------

    public String getText() {
        // The last message without suffix, or null once the banner was cleared.
        return mText;
    }

    public boolean getCanUploadAdditionalTrack() {
        return mCanUploadAdditionalTracks;
    }

    // -------------------------------------------------------------------------
    // EventSubscriber
    // -------------------------------------------------------------------------

    private EventUtils.EventController mEventController = null;

    private void initEventController() {
        // Recreated on every init run; subscribers are reached through getEventController.
        mEventController = new EventUtils.EventController( this );
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {
        // no action
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {
        // no action
    }

    // -------------------------------------------------------------------------

    public void onEvent(MusicConverter.events.MusicConverterDidAdd event) {
        // Only events from the data manager's own converter trigger a refresh; the same check
        // guards the other two handlers.
        if (event.isSender(myApplication.getDataManager().getMusicConverter())) {
            updateUI();
        }
    }

    public void onEvent(MusicConverter.events.MusicConverterDidRemove event) {
        if (event.isSender(myApplication.getDataManager().getMusicConverter())) {
            updateUI();
        }
    }

    public void onEvent(MusicConverter.events.MusicConverterDidUpdateState event) {
        if (event.isSender(myApplication.getDataManager().getMusicConverter())) {
            updateUI();
        }
    }
}
