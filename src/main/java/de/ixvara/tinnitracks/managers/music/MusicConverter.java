/*
 * Keeps one MusicConversionInfo job per music track and moves each job through local upload states
 * and remote conversion states. Jobs are stored under the track's remote identifier and its local
 * identifier, in a list of every job, and in a list of the jobs still in progress. Local tracks go
 * to the owned MusicUploader, whose listener callbacks turn upload states into conversion states.
 * updateWithRemoteMedia reconciles the jobs with a server media snapshot: it deletes stale jobs,
 * creates or refreshes one job per uploaded track, maps the server status to a state, and posts
 * remove, add and state events. Every event goes through fireEvent, which is muted while the
 * constructor does its first sync.
 */
package de.ixvara.tinnitracks.managers.music;

import android.util.Log;

import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class MusicConverter
{
    private final static String TAG = "MusicConverter";
    /**
     * Grace period before an unlisted, recently uploaded job is deleted. Example: an upload
     * finished 45000 ms ago survives a snapshot that lacks it, one finished 61000 ms ago does not.
     */
    private final static long MIN_DURATION_TO_WAIT_BEFORE_INVALIDATING_UPLOADED_CONVERSION_MILLIS = 60000L;


    /* basemodel properties */
    private final MyApplication context;
    /**
     * Created and owned by this converter, with this converter as its listener, so its callbacks
     * drive the upload states of local jobs.
     */
    private final MusicUploader mUploadManager;
    /**
     * Supplied by the caller, and also the source of the RemoteAPI that both the uploader and
     * reconvert requests use.
     */
    private final MusicDownloader mDownloader;

    /* other properties */
    private final Map<String, MusicConversionInfo> mConversionsByRemoteIdentifier;
    /**
     * A job whose track has both identifiers is stored as the same instance in this map and in the
     * remote map, so removals must clear both keys.
     */
    private final Map<String, MusicConversionInfo> mConversionsByLocalIdentifier;
    /**
     * Every registered job in insertion order; the counters, filters and cancel-all methods
     * iterate this list.
     */
    private final List<MusicConversionInfo> mAllConversionInfos;
    /**
     * Subset of mAllConversionInfos that is still in progress; unfinishConversionInfo keeps it
     * free of duplicates.
     */
    private final List<MusicConversionInfo> mUnfinishedConversionInfos;

    /**
     * False only during the constructor's first sync, so the initial snapshot does not post add or
     * remove events through fireEvent.
     */
    private boolean mFireEventsEnabled;

    /* initialize */
    public MusicConverter(final MyApplication context, final APIMedia remoteMedia, final MusicDownloader downloader)
    {
        /* sanity check */
        if(context == null)
            throw new IllegalArgumentException("context must not be null");
        if(downloader == null)
            throw new IllegalArgumentException("downloader must not be null");
        // Taken from the downloader so that uploads, downloads and reconvert requests share one
        // API object.
        final RemoteAPI remoteAPI = downloader.getRemoteAPI();

        /* initialize properties */
        this.context = context;
        this.mDownloader = downloader;
        this.mUploadManager = new MusicUploader(context, remoteAPI);

        // The uploader reports upload changes here; each report is resolved to the job of the
        // reported track.
        mUploadManager.setListener(new MusicUploader.UploadListener() {
            @Override
            public void onDidChangeState(MusicUploader uploadManager, MusicUploadInfo uploadInfo)
            {
                // The job is looked up by the track's local identifier first, then by its remote
                // identifier, as in getConversionInfoForMusicTrack.
                MusicTrack musicTrack = uploadInfo.getTrack();

                /* update connection info for music track */
                MusicConversionInfo conversionInfo = getConversionInfoForMusicTrack(musicTrack);
                // Stores the latest upload info on the job before the state is mapped;
                // updateWithRemoteMedia later reads its finish time for the grace period.
                conversionInfo.setUploadInfo(uploadInfo);

                /* maybe update state of conversion info */
                uploadManagerDidChangeStateWithUploadInfo(uploadInfo);
            }

            @Override
            public void onDidProgress(MusicUploader uploadManager, MusicUploadInfo uploadInfo)
            {
                // Progress only posts an event; the job's state does not change.
                uploadManagerDidProgressWithUploadInfo(uploadInfo);
            }

            // Cancellation is not reported back here, because cancelMusicTrack already removes the
            // job itself before telling the uploader.
            @Override
            public void onDidCancel(MusicUploader uploadManager, MusicUploadInfo uploadInfo) { }
        });

        mConversionsByRemoteIdentifier =
                new HashMap<String, MusicConversionInfo>();
        mConversionsByLocalIdentifier =
                new HashMap<String, MusicConversionInfo>();
        mAllConversionInfos =
                new ArrayList<MusicConversionInfo>();
        mUnfinishedConversionInfos =
                new ArrayList<MusicConversionInfo>();

        /* update initially if remote API has data */
        mFireEventsEnabled = false;
        // A null snapshot leaves all collections empty at start.
        if(remoteMedia != null)
            updateWithRemoteMedia(remoteMedia);

        // Events are enabled only after the first sync, so later calls post normally.
        mFireEventsEnabled = true;
    }

    /* property getters */
    private MusicUploader getUploadManager()
    {
        return mUploadManager;
    }

    private MusicDownloader getMusicDownloader()
    {
        return mDownloader;
    }

    private RemoteAPI getRemoteAPI()
    {
        return getMusicDownloader().getRemoteAPI();
    }

    /* conversion counters */
    public int getNumberOfProcessingConversions()
    {
        // Counts jobs in UPLOAD_PENDING, UPLOAD_ACTIVE or REMOTE_ACTIVE. Example: jobs in
        // UPLOAD_PENDING, REMOTE_ACTIVE and REMOTE_SUCCESS give 2.
        Integer count = 0;
        for(final MusicConversionInfo info : mAllConversionInfos)
        {
            switch(info.getConversionState())
            {
                case REMOTE_ACTIVE:
                case UPLOAD_ACTIVE:
                case UPLOAD_PENDING:
                    count++;
                    break;
                default:
                    break;
            }
        }

        return count;
    }

    /* returns a list of unfinished conversion infos. You should not modify this array */
    public List<MusicConversionInfo> getUnfinishedConversionInfos()
    {
        // Read-only view of the live list, so it reflects later finishes and unfinishes without
        // being copied.
        return Collections.unmodifiableList(mUnfinishedConversionInfos);
    }

    /* getters for internal datastructures */
    private MusicConversionInfo getConversionInfoForRemoteIdentifier(final String remoteIdentifier)
    {
        return mConversionsByRemoteIdentifier.get(remoteIdentifier);
    }

    private MusicConversionInfo getConversionInfoForLocalIdentifier(final String localIdentifier)
    {
        return mConversionsByLocalIdentifier.get(localIdentifier);
    }

    private MusicConversionInfo getConversionInfoForUploadedTrack(final APIUploadedTrack uploadedTrack)
    {
        // A non-null local identifier wins: if it is not in the local map the result is null, and
        // the remote identifier is not tried.
        if(uploadedTrack != null)
        {
            final String localId = uploadedTrack.getLocalIdentifier();
            if(localId != null)
                return getConversionInfoForLocalIdentifier(localId);

            final String remoteId = uploadedTrack.getRemoteIdentifier();
            if(remoteId != null)
                return getConversionInfoForRemoteIdentifier(remoteId);
        }

        return null;
    }

    /* return conversionInfo connected to the given musiTrack */
    public MusicConversionInfo getConversionInfoForMusicTrack(final MusicTrack musicTrack)
    {
        // Same preference as for uploaded tracks: local identifier first, remote only when there
        // is no local one.
        DebugUtils.assertTrue(musicTrack != null, "musicTrack should not be null here!");

        final String localId = musicTrack.getLocalIdentifier();
        if(localId != null)
            return getConversionInfoForLocalIdentifier(localId);

        final String remoteId = musicTrack.getRemoteIdentifier();
        if(remoteId != null)
            return getConversionInfoForRemoteIdentifier(remoteId);

        // A track with neither identifier cannot be indexed, so this path asserts and returns
        // null.
        DebugUtils.assertTrue(false, "invalid MusicTrack instance given: no localIdentifier, no identifier...");
        return null;
    }

    /* update with remote meda info */
    public void updateWithRemoteMedia(final APIMedia remoteMedia)
    {
        // Needed to build MusicTrack instances for uploaded tracks that the converter has not seen
        // before.
        final MusicDownloader musicDownloader = getMusicDownloader();

        /* collect conversionInfos to delete and to add/update */
        final List<MusicConversionInfo> toDelete = new ArrayList<MusicConversionInfo>();

        /* first, collect all of old identifiers that Identifiers are not contained in the remoteMedia object */
        for(Map.Entry<String, MusicConversionInfo> oldConversionInfoEntry : mConversionsByRemoteIdentifier.entrySet())
        {
            // With a null snapshot every remote-keyed job is marked for deletion.
            final String remoteIdentifier = oldConversionInfoEntry.getKey();
            if(remoteMedia == null || !remoteMedia.getAllIdentifiers().contains(remoteIdentifier))
                toDelete.add(oldConversionInfoEntry.getValue());
        }

        /* we also delete conversionInfos from local media store if their conversion state
         * is not correct and their uploadInfo is far enough in the past
         */
        final long currentTs = DateTime.now().getMillis();
        // Second pass over local keys catches jobs that were uploaded from this device but are
        // missing from the snapshot's local identifiers.
        for(Map.Entry<String, MusicConversionInfo> oldConversionInfoEntry : mConversionsByLocalIdentifier.entrySet())
        {
            final String localIdentifier = oldConversionInfoEntry.getKey();
            final MusicConversionInfo oldInfo = oldConversionInfoEntry.getValue();

            // Only jobs in a remote state are candidates; jobs still pending, uploading or failed
            // locally are kept so running uploads are not dropped.
            if(oldInfo.hasRemoteState() &&
                (remoteMedia == null || !remoteMedia.getAllLocalIdentifiers().contains(localIdentifier)))
            {
                boolean performDelete = true;

                final MusicConversionState conversionState = oldInfo.getConversionState();
                // Only not-converted and active jobs get the grace period, because a just-finished
                // upload may not be listed by the server yet.
                if(MusicConversionState.REMOTE_NOT_CONVERTED == conversionState ||
                    MusicConversionState.REMOTE_ACTIVE == conversionState)
                {
                    /* check upload info if upload was finished some time ago */
                    final MusicUploadInfo uploadInfo = oldInfo.getUploadInfo();
                    // Without upload info there is no finish time to wait on, so performDelete
                    // stays true and the job is deleted.
                    if(uploadInfo != null)
                    {
                        // Example: now is 100000 and the upload finished at 50000, so 50000 is not
                        // greater than 60000 and the job is kept for this sync.
                        final Long uploadFinishedTS = uploadInfo.getFinishedAt().getMillis();
                        performDelete = (currentTs - uploadFinishedTS) > MIN_DURATION_TO_WAIT_BEFORE_INVALIDATING_UPLOADED_CONVERSION_MILLIS;
                        if(performDelete)
                            Log.d(TAG, "deleting conversion for recently uploaded track since it seams not to be accepted or deleted on remote server! :-(");
                    }
                }
                // A job indexed under both identifiers may already have been picked up by the
                // remote pass; the contains check keeps it from being deleted twice.
                if(performDelete && !toDelete.contains(oldInfo))
                    toDelete.add(oldInfo);
            }
        }

        /* do delete conversionInfos that are marked as delete */
        mAllConversionInfos.removeAll(toDelete);
        // Jobs leave both lists first, then both maps by their track's identifiers, so no index
        // still points at a deleted job.
        mUnfinishedConversionInfos.removeAll(toDelete);
        for(final MusicConversionInfo deletedInfo : toDelete)
        {
            MusicTrack musicTrack = deletedInfo.getMusicTrack();
            String remoteIdentifier = musicTrack.getRemoteIdentifier();
            String localIdentifier = musicTrack.getLocalIdentifier();
            if(remoteIdentifier != null)
                mConversionsByRemoteIdentifier.remove(remoteIdentifier);
            if(localIdentifier != null)
                mConversionsByLocalIdentifier.remove(localIdentifier);
        }
        // Only tracks with a local identifier were handed to the uploader, so only those are
        // removed from it.
        for(final MusicConversionInfo deletedInfo : toDelete)
        {
            MusicTrack musicTrack = deletedInfo.getMusicTrack();
            if(musicTrack.getLocalIdentifier() != null)
                mUploadManager.removeMusicTrack(musicTrack);
        }

        /* update all remote uploadedTracks */
        /* collect all modified upload infos */
        final List<MusicConversionInfo> toAdd = new ArrayList<MusicConversionInfo>();
        // toUpdate is filled but not read later in this method; state changes are gathered
        // separately in toStateUpdate.
        final List<MusicConversionInfo> toUpdate = new ArrayList<MusicConversionInfo>();
        // Jobs whose state or conversion identifier changed; they are handled after the loop on
        // the UI thread.
        final List<MusicConversionInfo> toStateUpdate = new ArrayList<MusicConversionInfo>();
        if(remoteMedia != null)
        {
            // Sorted by ascending upload date, so new jobs are appended to mAllConversionInfos
            // oldest first.
            final List<APIUploadedTrack> remoteUploadedTracks = CollectionUtils.sortedList(remoteMedia.getUploadedTracks(), new Comparator<APIUploadedTrack>() {
                @Override
                public int compare(APIUploadedTrack lhs, APIUploadedTrack rhs) {
                    return lhs.getUploadDate().compareTo(rhs.getUploadDate());
            }});

            for(final APIUploadedTrack remoteUploadedTrack : remoteUploadedTracks)
            {
                /* get a conversionInfo for remoteUploadedTrack
                 * - create a new one for this track
                 * - if existing conversionInfo is available, we will update it in place */
                String oldConversionIdentifier = null;
                String newConversionIdentifier = null;

                // Matching uses the uploaded track's local identifier before its remote one, so a
                // track uploaded from this device finds its local job.
                MusicConversionInfo conversionInfo = getConversionInfoForUploadedTrack(remoteUploadedTrack);
                if(conversionInfo == null)
                {
                    conversionInfo = new MusicConversionInfo();
                    // NONE is a placeholder that the status switch below replaces, so for any of
                    // the four handled statuses a new job counts as changed and lands in
                    // toStateUpdate.
                    conversionInfo.setConversionState(MusicConversionState.NONE);
                    // The track is rebuilt from the server data, so it carries the remote
                    // identifier that putConversionInfo indexes it under.
                    conversionInfo.setMusicTrack(new MusicTrack(context, remoteUploadedTrack, musicDownloader));

                    /* maybe flag the music track as previously uploaded */
                    maybeFlagAsSuccessfulUpload(conversionInfo);

                    /* store new conversion info */
                    putConversionInfo(conversionInfo);
                    // The add event for this job is posted after the loop, together with the
                    // remove events.
                    toAdd.add(conversionInfo);
                }
                else
                {
                    /* update existing conversion info instance. remember conversionIdentifier for later comparing */
                    oldConversionIdentifier = conversionInfo.getConversionIdentifier();
                    // The track is replaced with a fresh one built from the server data, but the
                    // job stays under the map keys it was found by; these are not re-indexed here.
                    conversionInfo.setMusicTrack(new MusicTrack(context, remoteUploadedTrack, musicDownloader));

                    /* maybe flag the music track as previously uploaded */
                    maybeFlagAsSuccessfulUpload(conversionInfo);

                    /* update conversion info */
                    newConversionIdentifier = conversionInfo.getConversionIdentifier();
                    // The identifiers taken before and after the refresh are compared below to
                    // detect a changed conversion.
                    toUpdate.add(conversionInfo);
                }

                /* did the remote conversion info change its state? */
                MusicConversionState oldRemoteConversionState = conversionInfo.getConversionState();
                // A missing converted track counts as NONE and so maps to REMOTE_NOT_CONVERTED.
                APIConvertedTrack remoteConvertedTrack = remoteUploadedTrack.getConvertedTrack();
                APIConvertedTrack.APIConvertedTrackStatus convertedTrackStatus =
                        remoteConvertedTrack != null ? remoteConvertedTrack.getStatusValidated() : APIConvertedTrack.APIConvertedTrackStatus.NONE;
                // Server status to conversion state: NONE to REMOTE_NOT_CONVERTED, DONE to
                // REMOTE_SUCCESS, PROCESSING to REMOTE_ACTIVE, ERROR to REMOTE_ERROR.
                switch(convertedTrackStatus)
                {
                    case NONE:
                        conversionInfo.setConversionState(MusicConversionState.REMOTE_NOT_CONVERTED);
                        break;
                    case DONE:
                        conversionInfo.setConversionState(MusicConversionState.REMOTE_SUCCESS);
                        break;
                    case PROCESSING:
                        conversionInfo.setConversionState(MusicConversionState.REMOTE_ACTIVE);
                        break;
                    case ERROR:
                        conversionInfo.setConversionState(MusicConversionState.REMOTE_ERROR);
                        break;
                }
                /* collect remote upload tracks to update state, and fire update event */
                final boolean identifierChanged = oldConversionIdentifier != newConversionIdentifier &&
                        (   (newConversionIdentifier == null || !newConversionIdentifier.equals(oldConversionIdentifier)) &&
                            (oldConversionIdentifier == null || !oldConversionIdentifier.equals(newConversionIdentifier)));
                final boolean stateChanged = oldRemoteConversionState != conversionInfo.getConversionState();
                // identifierChanged is true only when the identifiers differ by equals. Example:
                // "a" to "b" or null to "a" is true, while two nulls (a new job) leave only
                // stateChanged to decide.
                if(identifierChanged || stateChanged)
                {
                    toStateUpdate.add(conversionInfo);
                    // Entering REMOTE_SUCCESS finishes the job. Changing into REMOTE_ACTIVE or
                    // REMOTE_ERROR marks it unfinished. REMOTE_NOT_CONVERTED, or an identifier
                    // change while staying in REMOTE_SUCCESS, leaves the unfinished list as it is.
                    if(oldRemoteConversionState != MusicConversionState.REMOTE_SUCCESS &&
                            conversionInfo.getConversionState() == MusicConversionState.REMOTE_SUCCESS)
                    {
                        finishConversionInfo(conversionInfo);
                    }
                    else if(conversionInfo.getConversionState() != MusicConversionState.REMOTE_SUCCESS &&
                            conversionInfo.getConversionState() != MusicConversionState.REMOTE_NOT_CONVERTED)
                    {
                        unfinishConversionInfo(conversionInfo);
                    }
                }
                /* end for all remote uploadedTracks */
            }
        }

        /* fire events for deleted and added conversionInfos */
        /* deleted */
        for(final MusicConversionInfo deletedInfo : toDelete)
            fireEvent(new events.MusicConverterDidRemove(this, deletedInfo));

        /* added */
        for(final MusicConversionInfo addedInfo : toAdd)
            fireEvent(new events.MusicConverterDidAdd(this, addedInfo));

        /* stateUpdated: handled on the UI thread, may spawn downloads */
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread over the collected jobs. A download starts for a job
                // that wants one in any remote state except REMOTE_ERROR.
                for(final MusicConversionInfo stateUpdatedInfo : toStateUpdate)
                {
                    /* check for 'downloadOnSuccess' */
                    if( stateUpdatedInfo.isDownloadOnSuccess() &&
                        stateUpdatedInfo.hasRemoteState() &&
                        stateUpdatedInfo.getConversionState() != MusicConversionState.REMOTE_ERROR)
                    {
                        final MusicTrack mt = stateUpdatedInfo.getMusicTrack();
                        DebugUtils.assertTrue(mt != null, "no connected track?!");
                        final String remoteIdentifier = mt.getRemoteIdentifier();
                        DebugUtils.assertTrue(remoteIdentifier != null, "no remote identifier?!");

                        // The flag is cleared before the download starts, so a later sync that
                        // changes this job again does not start a second download.
                        stateUpdatedInfo.setDownloadOnSuccess(false);
                        mDownloader.downloadWithIdentifier(remoteIdentifier);
                    }

                    /* fire the state update event */
                    fireEvent(new events.MusicConverterDidUpdateState(MusicConverter.this, stateUpdatedInfo));
                }
            }
        });
    }

    /**
     * A track with a remote song already exists on the server; flagging it tells the uploader that
     * it needs no further upload.
     */
    private void maybeFlagAsSuccessfulUpload(final MusicConversionInfo conversionInfo)
    {
        final MusicTrack musicTrack = conversionInfo.getMusicTrack();
        if(musicTrack.getRemoteSong() != null)
            mUploadManager.flagMusicTrackAsSuccessfullyUploaded(musicTrack);
    }

    /* convert and music track */
    public MusicConversionInfo convertMusicTrack(final MusicTrack musicTrack, final boolean downloadOnSuccess)
    {
        /* sanity check */
        if(musicTrack == null)
            throw new IllegalArgumentException("musicTrack must not be null");

        /* search for an existing conversion info for that musicTrack */
        boolean ableToConvert = false;
        // An existing job is reused; a new one is created only when neither identifier finds a
        // job.
        MusicConversionInfo conversionInfo = getConversionInfoForMusicTrack(musicTrack);
        if(conversionInfo == null)
        {
            Log.d(TAG, "converting fresh music track music...");

            /* create a new conversion info instance and register it */
            if(musicTrack.getRemoteSong() != null)
            {
                // A track that already has a remote song skips the upload: its job starts in
                // REMOTE_ACTIVE and goes straight to a reconvert request.
                DebugUtils.assertTrue(musicTrack.isConvertable(), "Remote Track can't be converted since the flag convertable=false");

                /* special case: our tracks are already uploaded to remote...         */
                /* we just have to go strait ahead to find our file in the cloud: -) */
                conversionInfo = new MusicConversionInfo();
                conversionInfo.setMusicTrack(musicTrack);
                conversionInfo.setConversionState(MusicConversionState.REMOTE_ACTIVE);
                conversionInfo.setDownloadOnSuccess(downloadOnSuccess);
                putConversionInfo(conversionInfo);
                // The job must be registered and unfinished before reconvertMusicTrack, which
                // asserts that a job exists and unfinishes it again without adding a duplicate.
                unfinishConversionInfo(conversionInfo);

                /* immediately request a re-conversion */
                reconvertMusicTrack(musicTrack);
                ableToConvert = true;
            }
            else
            {
                conversionInfo = new MusicConversionInfo();
                conversionInfo.setMusicTrack(musicTrack);
                // A local track starts as UPLOAD_PENDING; from then on the uploader callbacks move
                // it through UPLOAD_ACTIVE, UPLOAD_ERROR or REMOTE_ACTIVE.
                conversionInfo.setConversionState(MusicConversionState.UPLOAD_PENDING);
                conversionInfo.setDownloadOnSuccess(downloadOnSuccess);
                putConversionInfo(conversionInfo);
                unfinishConversionInfo(conversionInfo);
                ableToConvert = true;

                /* if musicTrack is a local track, pass it to upload manager to track conversion */
                mUploadManager.addMusicTrack(musicTrack);
            }

            /* fire events */
            fireEvent(new events.MusicConverterDidAdd(this, conversionInfo));
        }
        else
        {
            ableToConvert = true;

            /* conversionInfo does already exist */
            /* handle errored conversion by enqueue new reconversion */
            if(downloadOnSuccess)
                conversionInfo.setDownloadOnSuccess(downloadOnSuccess);

            // downloadOnSuccess can only set the flag here: passing false does not clear a request
            // made earlier.
            switch(conversionInfo.getConversionState())
            {
                // NONE is only a placeholder during a sync, so a registered job in NONE is treated
                // like a failed upload and uploaded again.
                case NONE:
                    /* should not happen... */
                    Log.e(TAG, "invalid state: MusicConversionStateNone with existing conversionInfo!");
                    DebugUtils.assertTrue(false, "invalid state: MusicConversionStateNone with existing conversionInfo!");

                    Log.d(TAG, "uploading music track again (failed last time)");
                    mUploadManager.addMusicTrack(musicTrack);
                    break;
                // These states already have work in flight, so the call only logs and still
                // returns the job.
                case UPLOAD_PENDING:
                case REMOTE_ACTIVE:
                    /* should either be uploadedTrack: the item is still in 'processing' list,
                        or already converted. Ignore this command. We do already have this task */
                    Log.d(TAG, "music track is already in upload process!");
                    break;
                case UPLOAD_ACTIVE:
                    /* the conversion is already on the way... ignoring */
                    Log.d(TAG, "remote music track is already in conversion process!");
                    break;
                case UPLOAD_ERROR:
                    /* just add the track again to try again */
                    Log.d(TAG, "uploading music track again (failed last time)");
                    mUploadManager.addMusicTrack(musicTrack);
                    break;
                // A finished job is reconverted when its track asks for it, or when its converted
                // file can no longer be downloaded, was not downloaded yet, and the track is
                // convertable.
                case REMOTE_SUCCESS:
                {
                    if(musicTrack.shouldReconvert())
                    {
                        Log.d(TAG, "triggering reconvert of already converted track known by remote");
                        reconvertMusicTrack(musicTrack);
                    }
                    else if(!musicTrack.isDownloadable() && !musicTrack.hasBeenDownloaded() && musicTrack.isConvertable())
                    {
                        Log.d(TAG, "triggering reconvert of previously converted track since it became unavailable");
                        reconvertMusicTrack(musicTrack);
                    }
                    else Log.d(TAG, "the music track has already been converted successfully!");
                }
                break;
                // Server errors are retried only for convertable tracks; otherwise ableToConvert
                // turns false and the caller gets null.
                case REMOTE_ERROR:
                {
                    if(musicTrack.isConvertable())
                    {
                        Log.d(TAG, "triggering reconvert of errored track known by remote");
                        reconvertMusicTrack(musicTrack);
                    }
                    else
                    {
                        ableToConvert = false;
                        Log.d(TAG, "remotely known track is not convertable!");
                    }
                }
                break;
                // Same rule as REMOTE_ERROR: the job is kept, but the call returns null when the
                // track cannot be converted.
                case REMOTE_NOT_CONVERTED:
                {
                    if(musicTrack.isConvertable())
                    {
                        Log.d(TAG, "triggering reconvert of unconverted track known by remote");
                        reconvertMusicTrack(musicTrack);
                    }
                    else
                    {
                        ableToConvert = false;
                        Log.d(TAG, "remotely known track is not convertable!");
                    }
                }
                break;
            }
        }
        DebugUtils.assertTrue(getConversionInfoForMusicTrack(musicTrack) != null, "conversion info should never be null here!!!");

        // A null result means only that the job cannot be converted; the job itself stays
        // registered and is not removed.
        return ableToConvert ? conversionInfo : null;
    }

    public MusicConversionInfo convertMusicTrack(final MusicTrack musicTrack)
    {
        // Convenience overload that always asks for a download once the conversion succeeds.
        return convertMusicTrack(musicTrack, true);
    }

    /* re-convert a track */
    private void reconvertMusicTrack(final MusicTrack musicTrack)
    {
        /* sanity checks */
        if(musicTrack == null)
            throw new IllegalArgumentException("musicTrack must not be null");
        DebugUtils.assertTrue(musicTrack.isConvertable(), "music track is not convertable!");

        // Needs a registered job and a remote identifier; the job is unfinished before the request
        // is sent.
        final MusicConversionInfo conversionInfo = getConversionInfoForMusicTrack(musicTrack);
        DebugUtils.assertTrue(conversionInfo != null, "no conversionInfo for track about to be reconverted!");
        final String remoteIdentifier = musicTrack.getRemoteIdentifier();
        DebugUtils.assertTrue(remoteIdentifier != null, "this should not happen, we should have a remote identifier here.");

        /* we're about to re-convert this item, track it as unfinished */
        unfinishConversionInfo(conversionInfo);

        /* post convert request.  */
        getRemoteAPI().requestPostMediaConvertWithIdentifier(remoteIdentifier, new RemoteAPI.APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult parsedRsult, String s, URLResponse response) {
                // The response is only logged; the job's new state arrives with the next
                // updateWithRemoteMedia snapshot.
                Log.d(TAG, "post media convert request: " + (response != null ? response.getURLRequest() : null) + " -> result: " + (response != null ? response.getJSONObjectData() : null));
            }
        }).start();
    }

    /* conditionally finish conversionInfo regarding 'downloadOnSuccess' */
    private void finishConversionInfoIfNotConvertedOrPseudoRemote(final MusicConversionInfo conversionInfo)
    {
        // Finishes only REMOTE_NOT_CONVERTED jobs, or REMOTE_ACTIVE jobs whose track has no remote
        // identifier, and only if they are still listed as unfinished.
        if( conversionInfo.getConversionState() == MusicConversionState.REMOTE_NOT_CONVERTED ||
            ( conversionInfo.getConversionState() == MusicConversionState.REMOTE_ACTIVE && conversionInfo.getMusicTrack().getRemoteIdentifier() == null ) /* pseudo remote conversions */ )
        {
            if( mUnfinishedConversionInfos.contains(conversionInfo) )
                finishConversionInfo(conversionInfo);
        }
    }

    /* cancel and remove an existing music track job */
    public void cancelMusicTrack(final MusicTrack musicTrack)
    {
        /* sanity check */
        if(musicTrack == null)
            throw new IllegalArgumentException("musicTrack must not be null");

        // Jobs in a local state are removed entirely; jobs in a remote state stay registered and
        // only lose their download.
        MusicConversionInfo conversionInfo = getConversionInfoForMusicTrack(musicTrack);
        if(conversionInfo != null)
        {
            if(conversionInfo.hasLocalState())
            {
                /* remove whole conversion job when we're in 'local' or 'upload' */
                Log.d(TAG, "cancelling music track upload. (local conversion state.");
                // The job is removed from the indexes first, then the uploader drops the track,
                // then the remove event is posted.
                removeConversionInfo(conversionInfo);
                mUploadManager.removeMusicTrack(musicTrack);
                fireEvent(new events.MusicConverterDidRemove(this, conversionInfo));
            }
            else
            {
                /* remove download info if any and downloadOnSuccess is set */
                if(conversionInfo.isDownloadOnSuccess())
                {
                    Log.d(TAG, "cancelling music track conversion 'downloadOnSuccess' (remote conversion state)");
                    conversionInfo.setDownloadOnSuccess(false);
                }
                // Dropping the download may leave a job with nothing left to wait for, so it may
                // be finished here.
                finishConversionInfoIfNotConvertedOrPseudoRemote(conversionInfo);

                /* if activate download, cancel it! */
                if(musicTrack.getRemoteIdentifier() != null)
                    mDownloader.cancelDownloadForIdentifier(musicTrack.getRemoteIdentifier());
            }
        }
        else Log.e(TAG, "unknown track.. could not find conversion info!");
    }

    /* conversion infos whose state is before REMOTE_ACTIVE */
    public List<MusicConversionInfo> getLocalConversionInfos()
    {
        // isBefore REMOTE_ACTIVE selects NONE, UPLOAD_PENDING, UPLOAD_ACTIVE and UPLOAD_ERROR,
        // which are the states that cancelMusicTrack removes entirely.
        return CollectionUtils.filter(
                mAllConversionInfos,
                new CollectionUtils.FilterFunc<MusicConversionInfo>() {
                    @Override
                    public boolean filter(MusicConversionInfo object) {
                        return object.getConversionState().isBefore(MusicConversionState.REMOTE_ACTIVE);
                    }
                } );
    }

    /* cancel all local tracks */
    public boolean cancelAllLocal()
    {
        // The tracks are collected first and then cancelled one at a time, so the cancel loop
        // iterates the returned list and not the job list it changes.
        List<MusicTrack> allTracks = CollectionUtils.replace(
                getLocalConversionInfos(),
                new CollectionUtils.MapFunc<MusicConversionInfo, MusicTrack>() {
                    @Override
                    public MusicTrack map(MusicConversionInfo object) {
                        return object.getMusicTrack();
                    }
                } );

        for(final MusicTrack recentMusicTrack : allTracks)
            cancelMusicTrack(recentMusicTrack);

        // True when at least one local job was found and cancelled.
        return allTracks.size() > 0;
    }

    /* cancel all remote tracks */
    public boolean cancelAllRemote()
    {
        // Tracks of remote-state jobs are passed to cancelMusicTrack, which only clears their
        // download flag and cancels downloads, so those jobs stay registered.
        List<MusicTrack> allTracks = CollectionUtils.replace(
            mAllConversionInfos,
            new CollectionUtils.MapFunc<MusicConversionInfo, MusicTrack>() {
                @Override
                public MusicTrack map(MusicConversionInfo object) {
                    return object.hasRemoteState() ? object.getMusicTrack() : null;
                }
            } );

        for(final MusicTrack recentMusicTrack : allTracks)
            cancelMusicTrack(recentMusicTrack);

        return allTracks.size() > 0;
    }

    /* cancel all track downloads */
    public boolean cancelAllDownloads()
    {
        boolean changed = false;

        /* remove all downloadOnSuccess flags, then decide whether to finish the task or not */
        for(final MusicConversionInfo conversionInfo : mAllConversionInfos)
        {
            if(conversionInfo.isDownloadOnSuccess())
            {
                changed = true;
                conversionInfo.setDownloadOnSuccess(false);
            }

            // Runs for every job, not only flagged ones, so every not-converted or pseudo-remote
            // job that is still unfinished gets finished too.
            finishConversionInfoIfNotConvertedOrPseudoRemote(conversionInfo);
        }

        // The downloader is called first, so its downloads are always cancelled, even when no flag
        // was cleared.
        return mDownloader.cancelAllDownloads() || changed;
    }

    /* cancel the download for a single remote identifier */
    public void cancelDownloadForIdentifier(final String remoteIdentifier)
    {
        // Looks up only the remote map; the download is cancelled even when no job matches the
        // identifier.
        final MusicConversionInfo conversionInfo = mConversionsByRemoteIdentifier.get(remoteIdentifier);

        if(conversionInfo != null)
        {
            conversionInfo.setDownloadOnSuccess(false);
            finishConversionInfoIfNotConvertedOrPseudoRemote(conversionInfo);
        }

        mDownloader.cancelDownloadForIdentifier(remoteIdentifier);
    }

    /* clean */
    public void resetState()
    {
        /* cleanup conversionInfo collections */
        mConversionsByRemoteIdentifier.clear();
        // All four collections are cleared without remove events, and the uploader is emptied,
        // leaving the converter as if it had been built without a snapshot.
        mConversionsByLocalIdentifier.clear();
        mUnfinishedConversionInfos.clear();
        mAllConversionInfos.clear();

        /* clean upload manager */
        mUploadManager.removeAll();
    }

    /* put and remove conversion infos in cache datastructures */
    private void putConversionInfo(final MusicConversionInfo conversionInfo)
    {
        // Indexes the job under each non-null identifier of its track and appends it to the
        // all-jobs list; callers decide whether it also counts as unfinished.
        MusicTrack musicTrack = conversionInfo.getMusicTrack();
        String remoteIdentifier = musicTrack.getRemoteIdentifier();
        String localIdentifier = musicTrack.getLocalIdentifier();
        if(remoteIdentifier != null)
        {
            DebugUtils.assertTrue(getConversionInfoForRemoteIdentifier(remoteIdentifier) == null, "can't put already existing conversionInfo into dictionaries...");
            mConversionsByRemoteIdentifier.put(remoteIdentifier, conversionInfo);
        }
        if(localIdentifier != null)
        {
            DebugUtils.assertTrue(getConversionInfoForLocalIdentifier(localIdentifier) == null, "can't put already existing conversionInfo into dictionaries...");
            mConversionsByLocalIdentifier.put(localIdentifier, conversionInfo);
        }
        mAllConversionInfos.add(conversionInfo);
    }

    private void removeConversionInfo(final MusicConversionInfo conversionInfo)
    {
        final MusicTrack musicTrack = conversionInfo.getMusicTrack();
        final String remoteIdentifier = musicTrack.getRemoteIdentifier();
        final String localIdentifier = musicTrack.getLocalIdentifier();
        // Either map may hold the job, so whichever removal returned it is used to clear both
        // lists.
        MusicConversionInfo removedInfo = null;
        if(remoteIdentifier != null)
            removedInfo = mConversionsByRemoteIdentifier.remove(remoteIdentifier);
        if(localIdentifier != null)
        {
            MusicConversionInfo otherInfo = mConversionsByLocalIdentifier.remove(localIdentifier);
            removedInfo = removedInfo != null ? removedInfo : otherInfo;
        }
        if(removedInfo != null)
        {
            mAllConversionInfos.remove(removedInfo);
            mUnfinishedConversionInfos.remove(removedInfo);
        }
    }

    /* mark conversionInfo as finished / un-finished */
    private void finishConversionInfo(final MusicConversionInfo conversionInfo)
    {
        // Removing a job that is not listed as unfinished changes nothing.
        DebugUtils.assertTrue(mAllConversionInfos.contains(conversionInfo), "can't finalize conversionInfo that I don't now off...");
        mUnfinishedConversionInfos.remove(conversionInfo);
    }

    private void unfinishConversionInfo(final MusicConversionInfo conversionInfo)
    {
        // Adds the job only if it is missing, so repeated reconverts leave one entry per job.
        DebugUtils.assertTrue(mAllConversionInfos.contains(conversionInfo), "can't finalize conversionInfo that I don't now off...");
        if(!mUnfinishedConversionInfos.contains(conversionInfo))
            mUnfinishedConversionInfos.add(conversionInfo);
    }

    /* eventing */
    private void fireEvent(final EventUtils.SenderEvent<?> event)
    {
        // While the constructor syncs, events are dropped and not queued.
        if(mFireEventsEnabled)
            EventUtils.post(event);
    }

    private void uploadManagerDidChangeStateWithUploadInfo(final MusicUploadInfo uploadInfo)
    {
        DebugUtils.assertTrue(uploadInfo != null, "uploadInfo should not be null here!");
        // Finds the job by the uploaded track's local identifier, because only tracks with a local
        // identifier were handed to the uploader.
        final String localId = uploadInfo.getTrack().getLocalIdentifier();
        final MusicConversionInfo conversionInfo = mConversionsByLocalIdentifier.get(localId);
        DebugUtils.assertTrue(conversionInfo != null, "should never receive upload state change for uploadInfo, that is not in conversion list...!!");
        DebugUtils.assertTrue(mUnfinishedConversionInfos.contains(conversionInfo), "should never receive upload state change events for finished conversion infos");

        /* uploadInfo is not in our conversion list. no matter what we do here... */
        if(conversionInfo == null)
            return;

        /* update state of associated conversionInfo */
        boolean fireEvent = false;
        // Kept so that an event is posted only when the upload state really changed the job's
        // state.
        MusicConversionState oldState = conversionInfo.getConversionState();
        switch(uploadInfo.getState())
        {
            case NONE:
                DebugUtils.assertTrue(false, "should never receive upload info state change notification with uploadState=NONE!");
                break;
            case PENDING:
                conversionInfo.setConversionState(MusicConversionState.UPLOAD_PENDING);
                break;
            case ACTIVE:
                conversionInfo.setConversionState(MusicConversionState.UPLOAD_ACTIVE);
                break;
            case ERROR:
                conversionInfo.setConversionState(MusicConversionState.UPLOAD_ERROR);
                break;
            // A finished upload hands the job to the server, so it enters REMOTE_ACTIVE and stays
            // unfinished until a snapshot reports a result.
            case SUCCESS:
                conversionInfo.setConversionState(MusicConversionState.REMOTE_ACTIVE);
                /* we're now being treated by the remote side.. not needed locally */
                break;
        }
        // Example: PENDING after UPLOAD_PENDING posts nothing, and ACTIVE after UPLOAD_PENDING
        // posts one state event.
        if(oldState != conversionInfo.getConversionState())
            fireEvent = true;

        /* fire relevant events */
        if(fireEvent)
        {
            Log.d(TAG, "conversion info " + conversionInfo + " did change state: " + oldState + " -> " + conversionInfo.getConversionState());

            /* fire didUpdate event */
            fireEvent(new events.MusicConverterDidUpdateState(this, conversionInfo));
        }
    }

    private void uploadManagerDidProgressWithUploadInfo(final MusicUploadInfo uploadInfo)
    {
        DebugUtils.assertTrue(uploadInfo != null, "uploadInfo should not be null here!");
        // Missing upload info or track gives a null key, and the map lookup then returns no job.
        final MusicTrack track = uploadInfo != null ? uploadInfo.getTrack() : null;
        final String localId = track != null ? track.getLocalIdentifier() : null;
        final MusicConversionInfo conversionInfo = mConversionsByLocalIdentifier.get(localId);
        DebugUtils.assertTrue(conversionInfo != null, "should never receive upload progress for uploadInfo, that is not in conversion list...!!");
        DebugUtils.assertTrue(mUnfinishedConversionInfos.contains(conversionInfo), "should never receive upload progress events for finished conversion infos");

        /* fire didProgress event  */
        fireEvent(new events.MusicConverterDidUploadProgress(this, conversionInfo));
    }

    /* ConversionState enumeration */
    public enum MusicConversionState
    {
        /**
         * Declaration order matters: isBefore compares positions, so reordering these constants
         * changes which jobs getLocalConversionInfos treats as local.
         */
        NONE,
        UPLOAD_PENDING,
        UPLOAD_ACTIVE,
        UPLOAD_ERROR,
        REMOTE_ACTIVE,
        REMOTE_SUCCESS,
        REMOTE_ERROR,
        REMOTE_NOT_CONVERTED;

        public boolean isBefore(final MusicConversionState other)
        {
            // Example: UPLOAD_ERROR (position 3) is before REMOTE_ACTIVE (position 4), while
            // REMOTE_SUCCESS (5) is not.
            return this.ordinal() < other.ordinal();
        }
    }

    /* event holder class */
    public static final class events
    {
        /* base class */
        public static abstract class MusicConverterEvent extends EventUtils.SenderEvent<MusicConverter>
        {
            /**
             * Common base for the converter's events, carrying the converter as sender so
             * receivers can tell converters apart.
             */
            public MusicConverterEvent(MusicConverter sender) {
                super(sender);
            }
        }

        /* add/remove/update */
        public static final class MusicConverterDidAdd extends MusicConverterEvent
        {
            /**
             * The affected job itself, not a copy, so receivers see later changes to its state.
             */
            public final MusicConversionInfo conversionInfo;

            public MusicConverterDidAdd(final MusicConverter sender, final MusicConversionInfo conversionInfo)
            {
                super(sender);
                this.conversionInfo = conversionInfo;
            }
        }

        public static final class MusicConverterDidUpdateState extends MusicConverterEvent
        {
            public final MusicConversionInfo conversionInfo;

            public MusicConverterDidUpdateState(final MusicConverter sender, final MusicConversionInfo conversionInfo)
            {
                super(sender);
                this.conversionInfo = conversionInfo;
            }
        }

        public static final class MusicConverterDidUploadProgress extends MusicConverterEvent
        {
            public final MusicConversionInfo conversionInfo;

            public MusicConverterDidUploadProgress(final MusicConverter sender, final MusicConversionInfo conversionInfo)
            {
                super(sender);
                this.conversionInfo = conversionInfo;
            }
        }

        public static final class MusicConverterDidRemove extends MusicConverterEvent
        {
            public final MusicConversionInfo conversionInfo;

            public MusicConverterDidRemove(final MusicConverter sender, final MusicConversionInfo conversionInfo)
            {
                super(sender);
                this.conversionInfo = conversionInfo;
            }
        }
    }


}
