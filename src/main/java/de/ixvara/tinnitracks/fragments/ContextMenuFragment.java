/*
 * Shows an overlay for one music track, made of a screenshot bitmap as background, a track info
 * view and up to five action buttons whose roles are rebuilt on every updateUI. The host supplies
 * library, track and bitmap through the setters, and onResume then builds the action list and
 * styles the buttons. A click maps the button's position to the action list and hands that action
 * to the inherited TrackActions. Library and downloader events for the shown track redraw the
 * view, and a progress event updates only the cancel button. The converter's removal event for the
 * track closes the fragment.
 */
package de.ixvara.tinnitracks.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.progress.TransactionProcessControl;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.application.actions.GuardActions;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.menu.ContextMenuButton;
import de.ixvara.tinnitracks.views.menu.MusicTrackInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fragment which handles the Overlay view
 */
public class ContextMenuFragment extends MyFragment implements EventUtils.EventSubscriber, EventUtils.EventLinker {

    public final static String TAG = "ContextMenuFragment";

    /**
     * Possible button roles. updateActionButtonTypes decides which of them appear and in what
     * order, and both triggerActionWithType and updateActionButton switch on them.
     */
    public enum ActionType {
        FAVORITE, DOWNLOAD, CANCEL_DOWNLOAD, DELETE, DELETE_REMOTE
    }

    // data
    private MusicTrack mMusicTrack;
    private MusicLibrary mMusicLibrary;
    /**
     * Set through setBackground and pushed into screenshotView on each updateUI, as it stands,
     * null included.
     */
    private Bitmap screenshotBitmap;

    // UI
    private ImageView screenshotView;
    private MusicTrackInfoView trackinfoView;

    // translations
    private String i18nSongUnFav;
    /**
     * Localized button titles, filled in onActivityCreated and read only when a button is styled.
     */
    private String i18nSongFav;
    private String i18nSongDownload;
    private String i18nSongDownloadCancel;
    private String i18nSongDelete;
    private String i18nSongDeleteRemote;

    // states
    private boolean mDeleteRemoteProcessing;

    // buttons
    private List<ActionType> actionButtonTypes;
    /**
     * Buttons in layout order from button_5 down to button_1, so index i shows
     * actionButtonTypes[i] and the first action lands on button_5.
     */
    private final List<ContextMenuButton> actionButtons;

    public ContextMenuFragment() {
        super();
        // Becomes true once the remote delete dialog is confirmed, so the delete-remote button
        // shows a busy state. It is cleared on cancel and when the converter reports the track
        // removed.
        mDeleteRemoteProcessing = false;
        actionButtons = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contextmenu, container, false);

        screenshotView = (ImageView) rootView.findViewById(R.id.screenshot);
        trackinfoView = (MusicTrackInfoView) rootView.findViewById(R.id.track_info);

        // init action buttons
        {
            // The list outlives the view, so it is cleared first. Without this, a second
            // onCreateView would append five more buttons and positions would no longer match
            // action indices.
            actionButtons.clear();
            addButtonWithAction((ContextMenuButton) rootView.findViewById(R.id.button_5));
            addButtonWithAction((ContextMenuButton) rootView.findViewById(R.id.button_4));
            addButtonWithAction((ContextMenuButton) rootView.findViewById(R.id.button_3));
            addButtonWithAction((ContextMenuButton) rootView.findViewById(R.id.button_2));
            addButtonWithAction((ContextMenuButton) rootView.findViewById(R.id.button_1));
        }

        initEventController();

        return rootView;
    }

    /**
     * Titles are loaded here because the framework calls onActivityCreated before onResume, so
     * they exist by the first updateUI.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize translations
        {
            i18nSongUnFav = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_UNFAV);
            i18nSongFav = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_FAV);
            i18nSongDownload = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_DOWNLOAD);
            i18nSongDownloadCancel = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_CANCEL_DL);
            i18nSongDelete = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_DELETE);
            i18nSongDeleteRemote = LanguageUtils.getLocalizedString(getActivity(), R.string.CONTEXT_BUTTON_SONG_DELETE_REMOTE);
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        // After the base class has built the action helpers, the fragment registers itself with
        // the subscriber given through setEventSubscriber. That subscriber must therefore be set
        // before attach, and onDetach undoes the registration.
        super.onAttachToContext(context);

        // register
        mEventLinker.onRegister(this);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // unregister
        mEventLinker.onUnregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the action types and button styles from the current library state each time the
        // fragment is resumed.
        updateUI();
    }

    /* Button */

    private void addButtonWithAction(final ContextMenuButton button) {
        // A button missing from the layout is skipped and never added, so the buttons after it
        // move to lower indices.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time. The size check ignores buttons that
                    // have no action: with two actions, a click on the third button does nothing.
                    Integer index = actionButtons.indexOf(button);

                    if (index < actionButtonTypes.size()) {
                        ActionType type = actionButtonTypes.get(index);
                        triggerActionWithType(type);
                    }

                }
            });
            actionButtons.add(button);
        }
    }

    /* data */

    public void setLibrary(MusicLibrary theLibrary) {
        // The setters only store values, and nothing is redrawn until updateUI runs, for example
        // from onResume.
        mMusicLibrary = theLibrary;
    }

    public void setMusicTrack(MusicTrack theTrack) {
        mMusicTrack = theTrack;
    }

    public void setBackground(Bitmap theBitmap) {
        screenshotBitmap = theBitmap;
    }

    /* actions */

    private void triggerActionWithType(ActionType theType) {

        // Each action is delegated to the TrackActions created in MyFragment on attach. Redrawing
        // is left to library and downloader events, except for remote delete, where the dialog
        // callbacks set mDeleteRemoteProcessing and redraw.
        switch (theType) {

            case FAVORITE:
                getTrackActions().toggleFavorite(mMusicTrack);
                break;

            case DOWNLOAD:
                getTrackActions().downloadTrack(mMusicTrack);
                break;
            case CANCEL_DOWNLOAD:
                getTrackActions().cancelDownloadingTrack(mMusicTrack);
                break;
            case DELETE:
                getTrackActions().deleteLocalTrack(mMusicTrack);
                break;

            case DELETE_REMOTE: {
                // Confirming the dialog only marks the delete as running. The
                // MusicConverterDidRemove handler clears the flag again.
                getTrackActions().deleteRemoteTrack(mMusicTrack, new GuardActions.GuardDialogListener() {
                    @Override
                    public void dialogCancelled() {
                        mDeleteRemoteProcessing = false;
                        updateUI();
                    }

                    @Override
                    public void dialogConfirmed() {
                        mDeleteRemoteProcessing = true;
                        updateUI();
                    }
                });
                break;
            }

            default:
                break;
        }

    }

    private void updateActionButton(ContextMenuButton theButton, ActionType theType) {
        // FAVORITE and CANCEL_DOWNLOAD need both track and library; without them the button keeps
        // its previous look.
        MusicLibrary lib = mMusicLibrary;

        switch (theType) {
            case FAVORITE:
                if ((mMusicTrack != null) && (lib != null)) {
                    boolean isFavorite = lib.isFavorite(mMusicTrack.getRemoteIdentifier());

                    if (isFavorite) {
                        theButton.styleWithTitle(R.drawable.list_icon_favorites_active, i18nSongUnFav);
                    } else {
                        theButton.styleWithTitle(R.drawable.list_icon_favorites_white, i18nSongFav);
                    }
                }
                break;

            case DOWNLOAD:
                theButton.styleWithTitle(R.drawable.icon_cache_cyan, i18nSongDownload);
                break;

            case CANCEL_DOWNLOAD:
                if ((mMusicTrack != null) && (lib != null)) {
                    // ACTIVE shows a cancellable progress control, which the
                    // MusicDownloaderDidDownloadProgress handler later fills. Any other state,
                    // such as PENDING, shows a plain busy indicator with the same title.
                    MusicDownloadInfo info = lib.getMusicDownloader().downloadWithIdentifier(mMusicTrack.getRemoteIdentifier());

                    switch (info.getState()) {
                        case ACTIVE:
                            theButton.styleWithProgress(TransactionProcessControl.TransactionProcessState.PROGRESS_CANCEL, i18nSongDownloadCancel);
                            break;

                        default:
                            theButton.styleWithProgress(TransactionProcessControl.TransactionProcessState.BUSY, i18nSongDownloadCancel);
                            break;

                    }

                }
                break;

            case DELETE:
                theButton.styleWithTitle(R.drawable.icon_close_grey, i18nSongDelete);
                break;

            case DELETE_REMOTE: {
                if (mDeleteRemoteProcessing) {
                    theButton.styleWithProgress(TransactionProcessControl.TransactionProcessState.BUSY, i18nSongDeleteRemote);
                } else {
                    theButton.styleWithTitle(R.drawable.icon_trash, i18nSongDeleteRemote);
                }
                break;
            }
        }

    }

    /**
     * Builds the ordered action list: DELETE_REMOTE when the track has a remote identifier, then
     * at most one download action, then FAVORITE last, so at most three of the five buttons are
     * used. Without track or library the list is empty and every button is hidden. Example: a
     * remote, downloadable track whose download is ACTIVE gives [DELETE_REMOTE, CANCEL_DOWNLOAD,
     * FAVORITE], shown on button_5, button_4 and button_3.
     */
    public void updateActionButtonTypes() {
        MusicTrack track = mMusicTrack;
        List<ActionType> rueckgabe = new ArrayList<>();
        MusicLibrary lib = mMusicLibrary;

        if ((track != null) && (lib != null)) {

            // if we have a remote identifier - we have a remote track and can delete it
            if (track.getRemoteIdentifier() != null) {
                rueckgabe.add(ActionType.DELETE_REMOTE);
            }

            // any action that is related with downloading
            {
                boolean trackIsDownloadable = track.isDownloadable();
                boolean trackIsConvertable = track.isConvertable();

                // Download actions appear only for tracks that are downloadable or convertable,
                // and only when the library returns a downloader.
                if (trackIsDownloadable || trackIsConvertable) {
                    MusicDownloader downloader = lib.getMusicDownloader();
                    if (downloader != null) {
                        MusicDownloadInfo info = downloader.getDownloadInfoForIdentifier(track.getRemoteIdentifier());
                        // A missing info record counts as NONE, so a track with no download record
                        // offers DOWNLOAD, and ERROR offers it again. ACTIVE and PENDING offer
                        // CANCEL_DOWNLOAD, and CACHE offers DELETE, which calls deleteLocalTrack.
                        // Other states add nothing.
                        MusicDownloader.State state = (info != null) ? (info.getState()) : (MusicDownloader.State.NONE);

                        switch (state) {
                            case NONE:
                            case ERROR:
                                rueckgabe.add(ActionType.DOWNLOAD);
                                break;

                            case ACTIVE:
                            case PENDING:
                                rueckgabe.add(ActionType.CANCEL_DOWNLOAD);
                                break;

                            case CACHE:
                                rueckgabe.add(ActionType.DELETE);
                                break;

                            default:
                                break;
                        }

                    }

                }

            }

            // last is always that item
            rueckgabe.add(ActionType.FAVORITE);
        }

        // Assigned only after the list is complete, so click and progress handlers read a finished
        // list.
        actionButtonTypes = rueckgabe;
    }

    /* UI */

    public void updateUI() {
        // Views are null-checked because event handlers, registered on attach, may call this
        // before onCreateView has set them. In that case actionButtons is still empty and the loop
        // does nothing.
        MusicTrack track = mMusicTrack;

        // screenshot
        {
            ImageView iv = screenshotView;
            if (iv != null) {
                iv.setImageBitmap(screenshotBitmap);
            }
        }

        // show action buttons
        {
            updateActionButtonTypes();
            Integer buttonTypeCount = actionButtonTypes.size();

            if (actionButtons != null) {
                for (Integer index = 0; index < actionButtons.size(); index++) {
                    ContextMenuButton ab = actionButtons.get(index);

                    // Buttons past the number of actions are set GONE so they take no space; for
                    // example, three actions leave button_2 and button_1 gone.
                    boolean visible = index < buttonTypeCount;
                    if (visible) {
                        ab.setVisibility(View.VISIBLE);
                        updateActionButton(ab, actionButtonTypes.get(index));
                    } else {
                        ab.setVisibility(View.GONE);
                    }
                }
            }
        }

        // update track view
        {
            MusicTrackInfoView iv = trackinfoView;
            if (iv != null) {
                iv.setMusicTrack(track);
            }
        }
    }

    // event controller
    private EventUtils.EventSubscriber mEventLinker;
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    /**
     * Stores the subscriber that onAttachToContext registers with and onDetach unregisters from.
     */
    @Override
    public void setEventSubscriber(EventUtils.EventSubscriber theSubscriber) {
        mEventLinker = theSubscriber;
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    private void initEventController() {

    }

    /* events */

    @Override
    public void onRegister(EventUtils.EventSubscriber theSubscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber theSubscriber) {
    }

    /**
     * Each handler acts only on events sent by this fragment's own library, downloader or
     * converter whose identifier matches the shown track, and ignores all others.
     */
    public void onEvent(MusicLibrary.events.MusicLibraryDidChangeFavoriteEvent theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        // A favorite change redraws only when the event's identifier equals the track's remote
        // identifier.
        if ((lib != null) && (track != null) && (theEvent.isSender(lib))) {
            String id = theEvent.identifier;

            if ((id != null) && (id.equals(track.getRemoteIdentifier()))) {
                updateUI();
            }
        }
    }

    public void onEvent(MusicLibrary.events.MusicLibraryDidChangeTracksData theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        if ((lib != null) && (track != null) && (theEvent.isSender(lib))) {
            Set<String> ids = theEvent.changedTracks;

            // A change set that lists the track's remote identifier triggers a full redraw.
            if ((ids != null) && (ids.contains(track.getRemoteIdentifier()))) {
                updateUI();
            }
        }
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidUpdateState theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        if ((lib != null) && (track != null)) {
            MusicDownloader md = lib.getMusicDownloader();
            // Only the library's own downloader counts as sender, so state updates from any other
            // downloader are ignored.
            if (theEvent.isSender(md)) {
                MusicDownloadInfo mdi = theEvent.info;
                if (mdi != null) {
                    String info_id = mdi.getIdentifier();
                    if ((info_id != null) && (info_id.equals(track.getRemoteIdentifier()))) {
                        updateUI();
                    }
                }
            }
        }
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidDownloadProgress theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        if ((lib != null) && (track != null)) {
            MusicDownloader md = lib.getMusicDownloader();
            if (theEvent.isSender(md)) {
                MusicDownloadInfo mdi = theEvent.info;
                if (mdi != null) {
                    String info_id = mdi.getIdentifier();
                    if ((info_id != null) && (info_id.equals(track.getRemoteIdentifier()))) {
                        double progress = mdi.getProgress();
                        // Progress skips updateUI. The position of CANCEL_DOWNLOAD in the action
                        // list is the button index, so index 1 means button_4 when a remote delete
                        // comes first. Index -1 (no cancel action) or an index beyond the button
                        // count skips the update.
                        int index = actionButtonTypes.indexOf(ActionType.CANCEL_DOWNLOAD);
                        if ((index >= 0) && (index < actionButtons.size())) {
                            actionButtons.get(index).setDownloadProgress(progress);
                        }
                    }
                }
            }
        }
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidRemove theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        if ((lib != null) && (track != null)) {
            MusicDownloader md = lib.getMusicDownloader();
            if (theEvent.isSender(md)) {
                MusicDownloadInfo mdi = theEvent.info;
                if (mdi != null) {
                    String info_id = mdi.getIdentifier();
                    if ((info_id != null) && (info_id.equals(track.getRemoteIdentifier()))) {
                        // A removed download changes which download action applies, so the whole
                        // button set is rebuilt.
                        updateUI();
                    }
                }
            }
        }
    }

    public void onEvent(MusicConverter.events.MusicConverterDidRemove theEvent) {
        MusicLibrary lib = mMusicLibrary;
        MusicTrack track = mMusicTrack;

        if ((lib != null) && (track != null)) {
            MusicConverter mc = lib.getMusicConverter();
            if (theEvent.isSender(mc)) {
                // Matched on getIdent rather than on the remote identifier. On a match the remote
                // delete counts as finished: the busy flag is cleared, the view redrawn and the
                // fragment dismissed through MyFragment.finish.
                String track_id = theEvent.conversionInfo.getMusicTrack().getIdent();

                if ((track_id != null) && (track_id.equals(track.getIdent()))) {
                    mDeleteRemoteProcessing = false;

                    updateUI();

                    finish();
                }
            }
        }
    }
}
