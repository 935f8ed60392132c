/*
 * Lists the tracks that are still downloading or converting, and keeps that list current as
 * downloader, converter and library events arrive. snapshotCurrentModel builds row models from the
 * unfinished download identifiers and the unfinished conversions. reloadModelAnimated merges this
 * snapshot into the rows already shown: new rows go to the front, and rows are dropped only on a
 * null track or a matching removal. The adapter reads mCellModels. Each newly inflated row joins
 * the fragment's EventController and passes its button actions to the MusicTrackActionHandler.
 * setEventSubscriber must run before attach, and the listeners and library must be set before rows
 * are drawn.
 */
package de.ixvara.tinnitracks.fragments.media.upload;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.InflateUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.fragments.MyFragment;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.bars.actionbars.QueueHeadbarView;
import de.ixvara.tinnitracks.views.items.queue.QueueTrackItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Display Upload Queue
 */
public class QueueFragment extends MyFragment implements EventUtils.EventSubscriber, EventUtils.EventLinker {

    protected static final String TAG = "QueueFragment";

    private List<MusicLibraryBaseItemViewModel> mCellModels;
    private MusicLibrary mMusicLibrary;
    private ListView mListView;
    private MusicTrackActionHandler mListViewListener;

    private QueueListener mQueueListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_queue, container, false);
        QueueHeadbarView mQueueHeadbar = (QueueHeadbarView) rootView.findViewById(R.id.queue_headbar);
        mQueueHeadbar.setListener(new QueueHeadbarView.Listener() {

            @Override
            public void onBackClick() {
                // Assumes setListener(QueueListener) was called; there is no null check.
                mQueueListener.close();
            }

            @Override
            public void onStopClick() {

            }
        });

        mListView = (ListView) rootView.findViewById(R.id.browser_queue);
        mListView.setAdapter(myAdapter);

        initEventController();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs a full snapshot and merge.
        update(false);
    }

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // Used without a null check, so setEventSubscriber has to be called before the fragment
        // attaches.
        mEventLinker.onRegister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mEventLinker.onUnregister(this);
    }

    public void setLibrary(final MusicLibrary inMusicLibrary) {
        mMusicLibrary = inMusicLibrary;
    }

    public void setListener(QueueListener inQueueListener) {
        mQueueListener = inQueueListener;
    }

    public void setListener(MusicTrackActionHandler inListViewListener) {
        mListViewListener = inListViewListener;
    }


    public void update(boolean animated) {

        reloadModelAnimated(animated, null);
    }


    private void reloadModelAnimated(boolean animated, final MusicConversionInfo removedConversion) {
        // Set only when the removed conversion still reports a remote state. Together with the
        // identifier, it decides which stale row the loop may drop.
        boolean hasExternallyRemovedConversion = removedConversion != null && removedConversion.hasRemoteState();
        String removedTrackIdentifier = removedConversion != null ? removedConversion.getMusicTrack().getLocalIdentifier() : null;

        // Taken before the merge so that new entries can be found by comparing tracks.
        final List<MusicLibraryBaseItemViewModel> currentModel = snapshotCurrentModel();
        if (mCellModels != null) {
            final Set<MusicTrack> knownTracks = new HashSet<MusicTrack>();

            List<MusicLibraryBaseItemViewModel> deleting = null;

            // A row is removed when its track is null. Otherwise it is kept if its conversion has
            // a remote state. If it has none, the row is dropped only when its identifier is null,
            // or when it matches the removed conversion and that removal carried a remote state.
            // Example: DidRemove for track "a" with a remote state drops row "a", while row "b"
            // with no conversion is kept.
            for (MusicLibraryBaseItemViewModel item : mCellModels) {
                MusicTrack track = item.getTrack();
                boolean isRemoved = track == null;
                if (!isRemoved) {
                    MusicConversionInfo conversion = getDataManager().getMusicConverter().getConversionInfoForMusicTrack(track);
                    boolean haveRemoteState = conversion != null && conversion.hasRemoteState();
                    isRemoved = !haveRemoteState;
                    if (isRemoved) {
                        String trackIdentifier = track.getLocalIdentifier();
                        if (trackIdentifier == null) {
                            DebugUtils.assertTrue(hasExternallyRemovedConversion, "Track should have been known by server.");
                            isRemoved = true;
                        } else if (trackIdentifier.equals(removedTrackIdentifier) && hasExternallyRemovedConversion) {
                            isRemoved = true;
                        } else {
                            isRemoved = false;
                        }
                    }
                }

                if (isRemoved) {
                    if (deleting == null) {
                        deleting = new ArrayList<MusicLibraryBaseItemViewModel>();
                    }
                    deleting.add(item);
                } else {
                    // Kept tracks go into a HashSet, so matching depends on how MusicTrack
                    // implements equals and hashCode.
                    knownTracks.add(track);
                }

            }
            List<MusicLibraryBaseItemViewModel> adding = null;

            // Any snapshot entry whose track is not among the kept rows counts as new.
            for (MusicLibraryBaseItemViewModel item : currentModel) {
                MusicTrack musicTrack = item.getTrack();
                DebugUtils.assertTrue(musicTrack != null, "invalid track!");
                if (!knownTracks.contains(musicTrack)) {
                    if (adding == null) {
                        adding = new ArrayList<MusicLibraryBaseItemViewModel>();
                    }

                    adding.add(item);
                }
            }
            Log.d(TAG, "update queue model: deleting (" + (deleting != null ? deleting.size() : 0) + "), adding " + (adding != null ? adding.size() : 0));

            // When nothing was added or deleted, a redraw is enough to show changed progress or
            // state in the existing rows.
            if (adding == null && deleting == null) {
                myAdapter.notifyDataSetChanged();
            } else {
                // New rows come first, then the old rows, and then the deletions are subtracted.
                // Example: shown [A, B], B deleted, C new gives [C, A, B] minus [B], which is [C,
                // A].
                List<MusicLibraryBaseItemViewModel> models = new ArrayList<MusicLibraryBaseItemViewModel>();
                if (adding != null) {
                    models.addAll(adding);
                }
                if (mCellModels != null) {
                    models.addAll(mCellModels);
                }
                if (deleting != null) {
                    models.removeAll(deleting);
                }
                updateModel(models, animated);
            }
        } else {
            // On the first load there is nothing to merge, so the snapshot is used as is.
            updateModel(currentModel, animated);
        }
    }

    private void updateModel(final List<MusicLibraryBaseItemViewModel> models, boolean animated) {

        mCellModels = models;
        myAdapter.notifyDataSetChanged();

    }

    /**
     * Downloads come first, in the downloader's order, each mapped to its conversion. Unfinished
     * conversions follow, unless they are already in the list. Every entry is then wrapped in a
     * row model that holds the conversion and the local track found by its identifier.
     */
    private List<MusicLibraryBaseItemViewModel> snapshotCurrentModel() {
        // Copied into a final local that the mapping callbacks read.
        final MusicLibrary musicLibrary = mMusicLibrary;

        MusicDownloader mMusicDownloader = getDataManager().getMusicDownloader();
        MusicConverter mMusicConverter = getDataManager().getMusicConverter();


        List<String> localIdentifiers = mMusicDownloader.getUnfinishedIdentifiers();
        List<MusicConversionInfo> downloadingItems = CollectionUtils.replace(localIdentifiers, new CollectionUtils.MapFunc<String, MusicConversionInfo>() {
            @Override
            public MusicConversionInfo map(String item) {
                MusicTrack track = musicLibrary.musicTrackForIdentifier(item);
                MusicConversionInfo conversion = mMusicConverter.getConversionInfoForMusicTrack(track);
                DebugUtils.assertTrue(conversion != null, "download identifier without conversionInfo!!?!");
                return conversion;
            }
        });

        List<MusicConversionInfo> convertingItems = mMusicConverter.getUnfinishedConversionInfos();

        List<MusicConversionInfo> queue = new ArrayList<>(downloadingItems);
        for (MusicConversionInfo x : convertingItems) {
            // contains relies on equals, so a conversion that is both downloading and converting
            // is listed once, at its download position.
            if (!queue.contains(x)) {
                queue.add(x);
            }
        }

        List<MusicLibraryBaseItemViewModel> results = CollectionUtils.replace(queue, new CollectionUtils.MapFunc<MusicConversionInfo, MusicLibraryBaseItemViewModel>() {
            @Override
            public MusicLibraryBaseItemViewModel map(MusicConversionInfo item) {
                MusicLibraryBaseItemViewModel cellModel = new MusicLibraryBaseItemViewModel();

                String identifier = item.getMusicTrack().getLocalIdentifier();
                // The local track is looked up again by identifier instead of using the
                // conversion's own track object.
                MusicTrack mTrack = musicLibrary.localMusicTrackForLocalIdentifier(identifier);

                cellModel.setConversionInfo(item);
                cellModel.setLocalTrack(mTrack);
                return cellModel;
            }
        });
        return results;
    }


    /**
     * Expects mCellModels to be set and the position to be in range; the adapter's getCount keeps
     * positions within the list.
     */
    public MusicLibraryBaseItemViewModel getModel(int myPosition) {
        return mCellModels.get(myPosition);
    }

    /**
     * Item ids are simply positions. isEnabled returning false stops rows from being selected as
     * list items, so all interaction goes through the buttons inside each row.
     */
    private final BaseAdapter myAdapter = new BaseAdapter() {
        @Override
        public MusicLibraryBaseItemViewModel getItem(int position) {
            return getModel(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return mCellModels != null ? mCellModels.size() : 0;
        }

        @Override
        public View getView(final int myPosition, View convertView, ViewGroup parent) {
            View view = convertView;

            QueueTrackItemView cell;


            // The listener and the event subscription are attached only when a row is inflated. A
            // recycled view keeps both and only receives a new model below.
            if (view == null) {
                cell = (QueueTrackItemView) InflateUtils.inflateLayout(R.layout.item_queue_titel, getActivity());
                view = cell;
                // Every action is forwarded to mListViewListener, which must be set through
                // setListener(MusicTrackActionHandler) before any row button is pressed.
                cell.setListener(new MediaHandler() {
                    @Override
                    public void favoriteAction(MusicTrack musicTrack) {
                        mListViewListener.toggleFavorite(musicTrack);
                    }


                    @Override
                    public void trashAction(MusicTrack musicTrack) {
                        mListViewListener.trash(musicTrack);
                    }


                    @Override
                    public void startUploadAction(MusicTrack musicTrack) {
                        mListViewListener.startUploadOf(musicTrack);
                    }

                    @Override
                    public void cancelUploadAction(MusicTrack musicTrack) {
                        mListViewListener.cancelUploadOf(musicTrack);

                    }

                    @Override
                    public void cancelDownloadAction(MusicTrack musicTrack) {
                        mListViewListener.cancelDownloadOf(musicTrack);

                    }

                    @Override
                    public void startDownloadAction(MusicTrack musicTrack) {
                        mListViewListener.startDownloadOf(musicTrack);
                    }
                });
                cell.updateUI(false);
                // Each newly inflated row is added as a child subscriber, so rows receive events
                // through this fragment's controller.
                getEventController().addChildSubscriber(cell);

            } else {
                cell = (QueueTrackItemView) view;
            }

            cell.setModel(getItem(myPosition));

            cell.updateUI(false);
            return cell;
        }


    };


    private EventUtils.EventSubscriber mEventLinker;

    public void setEventSubscriber(EventUtils.EventSubscriber eventSubscriber) {
        mEventLinker = eventSubscriber;
    }

    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    private void initEventController() {
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {
    }


    public interface QueueListener {
        void close();
    }

    /**
     * Each converter or downloader change runs a full snapshot and merge. Only DidRemove passes
     * its conversion, so it is the only path that can drop a row by identifier.
     */
    public void onEvent(MusicConverter.events.MusicConverterDidAdd event) {
        Log.d(TAG, "QUEUE EVENT");
        reloadModelAnimated(true, null);
    }

    public void onEvent(MusicConverter.events.MusicConverterDidRemove event) {
        Log.d(TAG, "QUEUE EVENT");
        // Passing the removed conversion lets the merge drop the matching row even though that
        // row's conversion no longer has a remote state.
        reloadModelAnimated(true, event.conversionInfo);
    }

    public void onEvent(MusicConverter.events.MusicConverterDidUpdateState event) {
        Log.d(TAG, "QUEUE EVENT");
        reloadModelAnimated(true, null);
    }


    public void onEvent(MusicDownloader.events.MusicDownloaderDidAdd event) {
        Log.d(TAG, "QUEUE EVENT");
        reloadModelAnimated(true, null);
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidUpdateState event) {
        Log.d(TAG, "QUEUE EVENT");
        reloadModelAnimated(true, null);
    }

    public void onEvent(MusicLibrary.events.MusicLibraryDidUpdateModelTitlesEvent event) {
        //update whole model list, items could be added/removed
        Log.d(TAG, "QUEUE EVENT");
        reloadModelAnimated(true, null);
    }

}
