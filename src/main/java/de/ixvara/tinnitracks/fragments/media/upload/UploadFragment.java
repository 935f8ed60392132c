/*
 * Shows the device's local music in an upload browser with three tabs (titles, albums, artists),
 * each a list view inside a ViewFlipper. A second flipper overlays a drill-down list when an album
 * or artist is tapped. Each list is fed an IndexPathModel built from the data manager's local
 * library model, and track actions from every list are passed through one shared listener to the
 * injected MusicTrackActionHandler. Refreshing waits for read access to external storage. The
 * fragment also relays events to its child views through an EventController; the event linker it
 * registers with must be injected before the fragment attaches.
 */
package de.ixvara.tinnitracks.fragments.media.upload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.MyFragment;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.models.MusicLibraryModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.bars.actionbars.FilterHeadbarView;
import de.ixvara.tinnitracks.views.bars.tabbars.FilterTabbarView;
import de.ixvara.tinnitracks.views.lists.base.BaseUploadListView;
import de.ixvara.tinnitracks.views.lists.local.LocalAlbumUploadListView;
import de.ixvara.tinnitracks.views.lists.local.LocalArtistUploadListView;
import de.ixvara.tinnitracks.views.lists.local.LocalGroupAlbumUploadListView;
import de.ixvara.tinnitracks.views.lists.local.LocalGroupArtistUploadListView;
import de.ixvara.tinnitracks.views.lists.local.LocalTitleUploadListView;

import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends MyFragment implements EventUtils.EventSubscriber, EventUtils.EventLinker {

    protected static final String TAG = UploadFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * recognise the storage-permission answer.
     */
    protected static final int PERMISSIONS_REQUEST_READ_EXTERNAL = 5245;

    /**
     * Attributes
     **/
    private FilterTabbarView mFilterBarView;
    private FilterHeadbarView filterHeadbarView;

    private ViewFlipper mFilterFlipperView;
    private ViewFlipper mFilterGroupFlipperView;

    /**
     * Top-level list views in tab order: index 0 titles, 1 albums, 2 artists. switchTab uses the
     * tab index directly as an index into this list, so the order must match the flipper's
     * children.
     */
    private List<BaseUploadListView> viewHolder;

    private UploadFragmentListener mFragmentListener;
    private MusicTrackActionHandler mListViewListener;
    /**
     * Set through setEventSubscriber and used without a null check on attach and detach, so it
     * must be injected before the fragment attaches to its context.
     */
    private EventUtils.EventSubscriber mEventLinker;

    private final EventUtils.EventController mEventController =
            new EventUtils.EventController(this);

    /**
     * Shared by both drill-down views: hiding the group flipper uncovers the top-level tab list
     * beneath it.
     */
    private final View.OnClickListener mOnFilterbarClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (mFilterGroupFlipperView != null) {
                mFilterGroupFlipperView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Create the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upload, container, false);

        // With permission already held, the refresh runs at once. Otherwise a request is made, and
        // the refresh is done in onRequestPermissionsResult after local media has been reloaded.
        checkAndRequestReadExternalPermission(new Runnable() {
            @Override public void run() {
                update();
            }
        });

        filterHeadbarView = (FilterHeadbarView) view.findViewById(R.id.filter_headbar);
        filterHeadbarView.setListener(new FilterHeadbarView.OnClickListener() {
            @Override public void onQueueClick() {
                if (mFragmentListener != null) {
                    mFragmentListener.showQueue(UploadFragment.this);
                }
            }

            @Override public void onCloseButton() {
                if (mFragmentListener != null) {
                    mFragmentListener.dismiss(UploadFragment.this);
                }
            }
        });

        mFilterBarView = (FilterTabbarView) view.findViewById(R.id.filterbar);
        mFilterBarView.setListener(new FilterTabbarView.OnTabClickListener() {
            @Override public void onTabClick(View tabView, int tabIndex) {
                switchTab(tabIndex);
            }
        });

        mFilterGroupFlipperView = (ViewFlipper) view.findViewById(R.id.browser_filter_group);

        mFilterFlipperView = (ViewFlipper) view.findViewById(R.id.browser_filter);
        // The casts below assume fixed child positions in the layout: 0 titles, 1 albums, 2
        // artists. Each view is added to viewHolder in that same order.
        if (mFilterFlipperView != null) {
            viewHolder = new ArrayList<>();
            // One user object is read once here and handed to every list, including the drill-down
            // lists set up later in the click handlers.
            final APIUser user = getRemoteAPI().getUser();

            final LocalTitleUploadListView title = (LocalTitleUploadListView) mFilterFlipperView.getChildAt(0);
            title.setListener(mTrackListener);
            title.setUser(user);
            viewHolder.add(title);

            final LocalAlbumUploadListView albums = (LocalAlbumUploadListView) mFilterFlipperView.getChildAt(1);
            albums.setListener(mTrackListener);
            albums.setUser(user);
            // Tapping an album builds an ALBUM_TITLES model filtered by that album's name. It
            // loads that model into group child 0 and shows the group flipper over the album tab.
            albums.setListener(new LocalAlbumUploadListView.Listener() {
                @Override
                public void onMusicAlbumClick(MusicAlbum album) {
                    if (mFilterGroupFlipperView != null) {
                        final MusicLibraryModel localModel =
                                getDataManager().getMusicLibrary().getLocalModel();
                        IndexPathModel indexPathModel =
                                MusicLibaryUtils.indexPathModelFromLibraryModel(
                                        getActivity(), localModel, MusicLibaryUtils.MODE.
                                                ALBUM_TITLES, album.getName(), null);
                        final LocalGroupAlbumUploadListView localGroupAlbumView =
                                (LocalGroupAlbumUploadListView) mFilterGroupFlipperView.getChildAt(0);
                        localGroupAlbumView.setListener(mTrackListener);
                        localGroupAlbumView.setUser(user);
                        localGroupAlbumView.setOnFilterBarClick(mOnFilterbarClickListener);
                        localGroupAlbumView.setModel(indexPathModel);

                        // The index chosen here must match the child cast above: 0 is the album
                        // group, 1 the artist group.
                        mFilterGroupFlipperView.setDisplayedChild(0);
                        mFilterGroupFlipperView.setVisibility(View.VISIBLE);
                    }
                }
            });
            viewHolder.add(albums);

            final LocalArtistUploadListView artists = (LocalArtistUploadListView) mFilterFlipperView.getChildAt(2);
            artists.setListener(mTrackListener);
            artists.setUser(user);
            // Same drill-down as for albums, but with ARTIST_TITLES and the artist's name, shown
            // in group child 1.
            artists.setListener(new LocalArtistUploadListView.Listener() {
                @Override public void onMusicArtistClick(MusicArtist artist) {
                    if (mFilterGroupFlipperView != null) {
                        MusicLibraryModel localModel =
                                getDataManager().getMusicLibrary().getLocalModel();
                        IndexPathModel indexPathModel =
                                MusicLibaryUtils.indexPathModelFromLibraryModel(
                                        getActivity(), localModel, MusicLibaryUtils.MODE.
                                                ARTIST_TITLES, artist.getName(), null);
                        final LocalGroupArtistUploadListView localGroupArtistUploadListView =
                                (LocalGroupArtistUploadListView) mFilterGroupFlipperView.getChildAt(1);
                        localGroupArtistUploadListView.setListener(mTrackListener);
                        localGroupArtistUploadListView.setUser(user);
                        localGroupArtistUploadListView.setOnFilterBarClick(mOnFilterbarClickListener);
                        localGroupArtistUploadListView.setModel(indexPathModel);

                        mFilterGroupFlipperView.setDisplayedChild(1);
                        mFilterGroupFlipperView.setVisibility(View.VISIBLE);
                    }
                }
            });
            viewHolder.add(artists);
        }
        // Runs after all children are looked up, because it subscribes the children of both
        // flippers and the header bar.
        initEventController();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; any other code falls through unhandled.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Local media is reloaded first so the lists rebuild from fresh data. update
                    // runs when the reload completes, whatever its success flag.
                    getDataManager().updateLocalMediaWithCompletion(new DataManager.CompleteListener() {
                        @Override public void onComplete(boolean success, String info) {
                            update();
                        }
                    });
                }
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Each resume resets the browser to the titles tab and refreshes the header bar.
        update();
    }

    private void checkAndRequestReadExternalPermission(final Runnable onHasPermission) {
        // Before Android M, permissions are granted at install time, so the action runs without a
        // runtime check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // check if reading permission is granted for accessing external content
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // make a request for external storage access
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL);
            } else {
                // run the actions dependent on having that permission
                onHasPermission.run();
            }
        } else {
            // run the actions dependent on having that permission
            onHasPermission.run();
        }
    }

    /**
     * On Attach to context
     */
    @Override protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // Registers this fragment with the injected linker. onDetach undoes this, so the two calls
        // stay paired over the fragment's attachment.
        mEventLinker.onRegister(this);
    }

    /**
     * On Detach from context
     */
    @Override public void onDetach() {
        super.onDetach();
        mEventLinker.onUnregister(this);
    }

    /**
     * Switch to the tab at the given index and refresh its list
     */
    public void switchTab(int index) {
        // Marks the tab as selected even when no list exists for this index.
        if (mFilterBarView != null) {
            mFilterBarView.enableEntry(index);
        }

        // Only indices with a list view get a new model. For example, switchTab(1) takes
        // viewHolder.get(1), builds an ALBUMS model from the current local library, loads it and
        // calls update on that view.
        if ((viewHolder != null)
                && (viewHolder.size() > index)) {
            final BaseUploadListView baseUploadView = viewHolder.get(index);
            // The model is rebuilt from the library on every switch, so a tab always shows the
            // library's current contents rather than a cached one.
            final MusicLibraryModel localModel =
                    getDataManager().getMusicLibrary().getLocalModel();
            switch (index) {
                case 0: {
                    final IndexPathModel indexPathModel =
                            MusicLibaryUtils.indexPathModelFromLibraryModel(
                                    getActivity(), localModel, MusicLibaryUtils.MODE.TITLES, null, null);
                    final LocalTitleUploadListView listView = (LocalTitleUploadListView) baseUploadView;
                    listView.setModel(indexPathModel);
                    break;
                }
                case 1: {
                    final IndexPathModel indexPathModel =
                            MusicLibaryUtils.indexPathModelFromLibraryModel(
                                    getActivity(), localModel, MusicLibaryUtils.MODE.ALBUMS, null, null);
                    final LocalAlbumUploadListView listView = (LocalAlbumUploadListView) baseUploadView;
                    listView.setModel(indexPathModel);
                    break;
                }
                case 2: {
                    final IndexPathModel indexPathModel =
                            MusicLibaryUtils.indexPathModelFromLibraryModel(
                                    getActivity(), localModel, MusicLibaryUtils.MODE.ARTISTS, null, null);
                    final LocalArtistUploadListView listView = (LocalArtistUploadListView) baseUploadView;
                    listView.setModel(indexPathModel);
                    break;
                }
            }

            // Runs after setModel in every case, so the view redraws from the model it has just
            // received.
            baseUploadView.update();
        }

        if (mFilterFlipperView != null) {
            // ViewFlipper wraps out-of-range indices: with three children, index 3 shows child 0.
            mFilterFlipperView.setDisplayedChild(index);
        }

        if (mFilterGroupFlipperView != null) {
            // Switching tabs always closes any open album or artist drill-down.
            mFilterGroupFlipperView.setVisibility(View.GONE);
        }
    }

    private void update() {
        // Tab 0 (titles) is the default view after every refresh.
        switchTab(0);

        if (filterHeadbarView != null) {
            final MyApplication myApplication = getMyApplication();
            final DataManager dataManager;
            MusicLibrary musicLibrary = null;
            // The header is still updated when the application or data manager is missing; it then
            // receives a null library.
            if ((myApplication != null)
                    && ((dataManager = myApplication.getDataManager()) != null)) {
                musicLibrary = dataManager.getMusicLibrary();
            }
            filterHeadbarView.setMusicLibrary(musicLibrary);
            filterHeadbarView.updateUI();
        }
    }

    /**
     * Set a UploadFragmentListener
     */
    public void setListener(UploadFragmentListener listener) {
        // Receives navigation requests from the header bar (queue, close) and tariff-reminder
        // clicks. Those last calls are made without a null check.
        mFragmentListener = listener;
    }

    /**
     * Set a MusicTrackActionHandler
     */
    public void setListener(MusicTrackActionHandler listener) {
        // Every track action from the lists is forwarded here without a null check, so this must
        // be set before the user can act on a list.
        mListViewListener = listener;
    }

    //Listener //

    private final BaseUploadListView.Listener mTrackListener = new BaseUploadListView.Listener() {
        @Override public void onFavoriteClick(MusicTrack musicTrack) {
            // The list's favourite click maps to toggleFavorite, so the handler decides whether
            // the track is added or removed.
            mListViewListener.toggleFavorite(musicTrack);
        }

        @Override
        public void onStartUploadAction(MusicTrack musicTrack, boolean usePremium, String queueId) {
            mListViewListener.onStartUploadAction(musicTrack, usePremium, queueId);
        }

        @Override public void onCancelUploadAction(MusicTrack musicTrack) {
            mListViewListener.cancelUploadOf(musicTrack);
        }

        @Override public void onStartDownloadAction(MusicTrack musicTrack) {
            mListViewListener.startDownloadOf(musicTrack);
        }

        @Override public void onCancelDownloadAction(MusicTrack musicTrack) {
            mListViewListener.cancelDownloadOf(musicTrack);
        }

        @Override public void onTariffReminderClicked(View targetView) {
            mFragmentListener.onTariffReminderClicked(UploadFragment.this, targetView);
        }

        @Override public void onTrashAction(MusicTrack musicTrack) {
            mListViewListener.trash(musicTrack);
        }
    };

    @Override public void setEventSubscriber(EventUtils.EventSubscriber linker) {
        mEventLinker = linker;
    }

    private void initEventController() {
        // Every child of both flippers is cast to EventSubscriber, so each list view in the layout
        // must implement it. Both flippers must be present, since neither is null-checked here.
        for (int i = 0; i < mFilterFlipperView.getChildCount(); i++) {
            mEventController.addChildSubscriber(
                    (EventUtils.EventSubscriber) mFilterFlipperView.getChildAt(i));
        }

        for (int i = 0; i < mFilterGroupFlipperView.getChildCount(); i++) {
            mEventController.addChildSubscriber(
                    (EventUtils.EventSubscriber) mFilterGroupFlipperView.getChildAt(i));
        }

        // The header bar is subscribed last, after the list views of both flippers.
        mEventController.addChildSubscriber(filterHeadbarView);
    }

    /**
     * Holds the child subscribers gathered in initEventController, so callers reach the lists and
     * header bar through it.
     */
    @Override public EventUtils.EventController getEventController() {
        return mEventController;
    }

    @Override public void onRegister(EventUtils.EventSubscriber subscriber) {
        // no-op
    }

    @Override public void onUnregister(EventUtils.EventSubscriber subscriber) {
        // no-op
    }

    /**
     * Listener interface for communication with fragments
     * @see UploadFragment
     */
    public interface UploadFragmentListener {
        /**
         * Called when the header bar's close button is pressed, with this fragment as the
         * argument.
         */
        public void dismiss(UploadFragment fragment);
        /**
         * Called from the shared track listener with the view that was tapped, for example to
         * anchor a popup.
         */
        public void onTariffReminderClicked(UploadFragment fragment, View targetView);
        /**
         * Called when the header bar's queue entry is tapped.
         */
        public void showQueue(UploadFragment uploadFragment);
    }
}
