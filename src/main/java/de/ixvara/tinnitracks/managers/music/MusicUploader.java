/*
 * Queues music tracks for upload and runs each one through a fixed pipeline: copy the device song
 * into one shared temp file, hash that file, announce the track with its MD5 to the remote API,
 * then post the file to the URL the announcement returns. Tracks move among the pending, active,
 * succeeded and failed lists, and two maps keyed by the local identifier hold each MusicTrack and
 * its MusicUploadInfo. resumeUploads starts at most one track at a time, and each finish or
 * removal posts it again on the UI thread. Each completion handler first checks isAlive before
 * advancing an upload. Overall progress is one 0 to 1 value split into phase bands, and state
 * changes, progress and cancellations go to one optional listener.
 */
package de.ixvara.tinnitracks.managers.music;

import android.util.Log;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.storage.DiskStorageUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.music.operations.HashOperation;
import de.ixvara.tinnitracks.managers.music.operations.TransferOperation;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncement;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncementResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MusicUploader {
    private static final String TAG = "MusicUploader";

    /**
     * The four bands are consecutive and add up to 1.0: transfer 0 to 0.15, hashing 0.15 to 0.17,
     * announcement 0.17 to 0.20, file upload 0.20 to 1.0. Each START is the previous START plus
     * its AMOUNT, so changing one AMOUNT shifts every later band.
     */
    private static final double PROGRESS_TRANSFER_AMOUNT = 0.15;
    private static final double PROGRESS_TRANSFER_START = 0;

    private static final double PROGRESS_HASHING_AMOUNT = 0.02;
    private static final double PROGRESS_HASHING_START = PROGRESS_TRANSFER_START + PROGRESS_TRANSFER_AMOUNT;

    private static final double PROGRESS_ANNOUNCE_AMOUNT = 0.03;
    private static final double PROGRESS_ANNOUNCE_START = PROGRESS_HASHING_START + PROGRESS_HASHING_AMOUNT;

    private static final double PROGRESS_UPLOAD_AMOUNT = 0.8;
    private static final double PROGRESS_UPLOAD_START = PROGRESS_ANNOUNCE_START + PROGRESS_ANNOUNCE_AMOUNT;

    /**
     * Set as the error code when the file upload fails with HTTP status 422, replacing the code
     * the server reported.
     */
    public final static String ERROR_UPLOAD_HASH = "upload:hashing";

    public final static String ERROR_LOCAL_TRANSFER = "upload:local_transfer";
    /**
     * Replaces any failure code, including ERROR_LOCAL_TRANSFER and ERROR_UPLOAD_HASH, when the
     * application reports itself inactive at the moment the upload fails.
     */
    public final static String ERROR_APP_NOT_ACTIVE = "upload:app_not_active";

    private final RemoteAPI mRemoteAPI;

    /**
     * addMusicTrack re-queues an existing upload only when its state is ERROR, and
     * flagMusicTrackAsSuccessfullyUploaded skips uploads already in SUCCESS.
     */
    public enum STATE {NONE, PENDING, ACTIVE, SUCCESS, ERROR};

    /**
     * resumeUploads and the completion handlers set these phases in order LOCAL_TRANSFER, HASHING,
     * ANNOUNCEMENT, FILE_UPLOAD, and each handler asserts the phase it expects before moving on.
     */
    public enum PHASE {
        NONE,
        LOCAL_TRANSFER,
        HASHING,
        ANNOUNCEMENT,
        FILE_UPLOAD, DONE
    }

    /**
     * Only one listener is held; when none is set, every notification is dropped.
     */
    public static interface UploadListener {
        void onDidProgress(MusicUploader uploader, MusicUploadInfo uploadInfo);
        void onDidChangeState(MusicUploader uploader, MusicUploadInfo uploadInfo);
        void onDidCancel(MusicUploader uploader, MusicUploadInfo uploadInfo);
    }

    private final MyApplication myApplication;
    private UploadListener mListener;
    // all tracks
    private final List<MusicTrack> mAllTracks;
    // pendings tracks which did not get a state yet
    private final List<MusicTrack> mPendingTracks;
    // active tracks which are processing now
    private final List<MusicTrack> mActiveTracks;
    // successfull tracks
    private final List<MusicTrack> mSucceedTracks;
    // failed tracks
    private final List<MusicTrack> mFailedTracks;

    // lookup table to get the MusicTrack for a certain local identifier
    private final HashMap<String,MusicTrack> mTrackLookup;
    // this is one of the main data objects contains all the information about the upload to a certain track
    // note: the key of this map is the same as the keys in mTrackLookup
    private final HashMap<String,MusicUploadInfo> mUploadInfoLookup;

    // the executor used to call all time consuming requests
    private final Executor mUploadOperationQueue;
    // a target, file to use as temp file. is shared for all requests
    private final File mTransferTargetFile;





    /**
     * Replaces any earlier listener; passing null silences all notifications.
     */
    public void setListener(UploadListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Both arguments are only checked through DebugUtils assertions. The temp file is created once
     * here and reused by every upload; if it cannot be created, the IOException becomes an
     * IllegalStateException, so the uploader cannot be built at all.
     */
    public MusicUploader(MyApplication myApplication, RemoteAPI remoteAPI) {
        DebugUtils.assertTrue(myApplication != null, "context must be != null");
        this.myApplication=myApplication;
        DebugUtils.assertTrue(remoteAPI != null, "remoteAPI is null!");
        mRemoteAPI = remoteAPI;


        mAllTracks = new ArrayList<MusicTrack>();
        mPendingTracks = new ArrayList<MusicTrack>();
        mActiveTracks = new ArrayList<MusicTrack>();
        mSucceedTracks = new ArrayList<MusicTrack>();
        mFailedTracks = new ArrayList<MusicTrack>();

        mTrackLookup = new HashMap<String, MusicTrack>();
        mUploadInfoLookup = new HashMap<String, MusicUploadInfo>();

        // One core thread, at most one thread, and an unbounded queue, so transfer and hash jobs
        // run one after another in submission order and are never rejected.
        mUploadOperationQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        try {
            // A null suffix makes createTempFile use ".tmp". Every transfer writes into this one
            // file, which works only because resumeUploads keeps at most one track active.
            mTransferTargetFile = File.createTempFile(TAG, null, DiskStorageUtils.getCacheDir(myApplication));
            Log.i(TAG,"Hi i am using the temp file: "+mTransferTargetFile);
        } catch (IOException ioex) {
            throw new IllegalStateException("Could not create Folder for temp file!");
        }
    }




    /**
     * Matches by local identifier instead of object equality, so a different MusicTrack instance
     * for the same song is still found. Only the first match is removed, and the method returns
     * right after the removal, so the cached size c is never used against the shortened list.
     */
    private static void removeTrackFromArray(List<MusicTrack> list, MusicTrack track) {
        int c=list.size();
        for (int i=0;i<c;i++) {
            if (list.get(i).getLocalIdentifier().equals(track.getLocalIdentifier())) {
                list.remove(i);
                return;
            }
        }
    }


    /**
     * Marks an existing upload as successful for a track that has a remote song. An identifier
     * with no upload info is ignored. Only the failed and succeeded lists are updated here.
     */
    void flagMusicTrackAsSuccessfullyUploaded(MusicTrack musicTrack) {
        DebugUtils.assertTrue(musicTrack.getRemoteSong() != null, "Invalid call to flagMusicTrackAsSuccessfullyUploaded with MusicTrack that does not wrap a remote track!");

        String identifier = musicTrack.getLocalIdentifier();
        MusicUploadInfo uploadInfo = mUploadInfoLookup.get(identifier);

        if (uploadInfo != null) {
            if (uploadInfo.getState() != STATE.SUCCESS) {
                uploadInfo.flagAsSuccess();

                mFailedTracks.remove(uploadInfo.getTrack());
                // Removing before adding keeps the track in mSucceedTracks exactly once, even if
                // it was already there.
                mSucceedTracks.remove(uploadInfo.getTrack());
                mSucceedTracks.add(uploadInfo.getTrack());
            }
        }
    }


    /**
     * A new identifier gets a fresh MusicUploadInfo, is registered in both maps, is appended to
     * the all and pending lists, is announced, and resumeUploads may start it at once. An
     * identifier already in ERROR is reset and queued again. Any other existing state, such as
     * PENDING, ACTIVE or SUCCESS, makes the call do nothing, so adding a duplicate is ignored.
     */
    public void addMusicTrack(MusicTrack musicTrack) {
        DebugUtils.assertTrue(musicTrack.getDeviceSong() != null, "Invalid call to uploadTrack with MusicTrack that does not wrap mediaItem!");

        String identifier = musicTrack.getLocalIdentifier();
        MusicUploadInfo uploadInfo = mUploadInfoLookup.get(identifier);

        if (uploadInfo == null) {
            uploadInfo = new MusicUploadInfo();
            uploadInfo.setTrack(musicTrack);

            mUploadInfoLookup.put(identifier, uploadInfo);
            mTrackLookup.put(identifier, musicTrack);

            mAllTracks.add(musicTrack);
            mPendingTracks.add(musicTrack);

            fireNotificationDidChangeStateWithUploadInfo(uploadInfo);
            resumeUploads();
        } else if (uploadInfo.getState() == STATE.ERROR) {
            // error handling

            // we are going to retry it so we clean the upload info variable
            uploadInfo.reset();

            // The track stored when the upload was first added is used, not the argument, so the
            // list removals below find the same instance.
            MusicTrack errorTrack = uploadInfo.getTrack();
            // remove from failed tracks
            mSucceedTracks.remove(errorTrack);
            mFailedTracks.remove(errorTrack);

            // add it to pending
            mAllTracks.remove(errorTrack);
            // Removing and then adding moves the retried track to the end of mAllTracks instead of
            // listing it twice.
            mAllTracks.add(errorTrack);
            mPendingTracks.add(errorTrack);

            fireNotificationDidChangeStateWithUploadInfo(uploadInfo);
            resumeUploads();
        }

    }

    /**
     * Uploads are keyed by local identifier, so any MusicTrack with the same identifier removes
     * the stored upload.
     */
    public void removeMusicTrack(MusicTrack mediaItem) {
        String identifier = mediaItem.getLocalIdentifier();

        removeUpload(identifier);
    }

    /**
     * An unknown identifier does nothing. Otherwise the upload info is cancelled, dropped from
     * both maps and from every list by identifier, and the listener receives onDidCancel.
     */
    private void removeUpload(String identifier) {

        MusicUploadInfo uploadInfo = mUploadInfoLookup.get(identifier);
        if (uploadInfo != null) {

            uploadInfo.cancel();

            mTrackLookup.remove(identifier);
            mUploadInfoLookup.remove(identifier);


            MusicTrack musicTrack = uploadInfo.getTrack();
            removeTrackFromArray(mAllTracks, musicTrack);
            removeTrackFromArray(mPendingTracks, musicTrack);
            removeTrackFromArray(mActiveTracks, musicTrack);
            removeTrackFromArray(mSucceedTracks, musicTrack);
            removeTrackFromArray(mFailedTracks, musicTrack);

            fireNotificationDidCancelWithUploadInfo(uploadInfo);


            // If the removed track was the active one, this later call to resumeUploads starts the
            // next pending track. It is posted to the UI thread instead of being run here.
            ThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    resumeUploads();
                }
            });
        }
    }


    public void removeAll() {

        // The infos are copied before the maps are cleared, because the cancel and notify loops
        // below still need them.
        List<MusicUploadInfo> copy = new ArrayList<MusicUploadInfo>(mUploadInfoLookup.values());

        // clear all lookups and lists first ...
        mTrackLookup.clear();
        mUploadInfoLookup.clear();

        mAllTracks.clear();

        mPendingTracks.clear();
        mActiveTracks.clear();
        mPendingTracks.clear();

        mSucceedTracks.clear();
        mFailedTracks.clear();


        // call the cancel function we could get errors during that call
        for (MusicUploadInfo uploadInfo : copy) {
            uploadInfo.cancel();
        }

        // then fire the notifications
        for (MusicUploadInfo uploadInfo : copy) {
            fireNotificationDidCancelWithUploadInfo(uploadInfo);
        }
    }


    /**
     * Iterates over a copy because removeMusicTrack removes entries from mSucceedTracks; iterating
     * the live list would throw ConcurrentModificationException.
     */
    public void clearSucceed() {
        List<MusicTrack> copy = new ArrayList<MusicTrack>(mSucceedTracks);
        for (MusicTrack track : copy) {
            removeMusicTrack(track);
        }
    }

    /**
     * Uses a copy for the same reason as clearSucceed, because removeMusicTrack shrinks
     * mFailedTracks.
     */
    public void clearFailed() {
        List<MusicTrack> copy = new ArrayList<MusicTrack>(mFailedTracks);
        for (MusicTrack track : copy) {
            removeMusicTrack(track);
        }
    }

    /**
     * Each removal also posts resumeUploads, but pending tracks are left untouched.
     */
    public void clearFinished() {
        clearSucceed();

        clearFailed();
    }




    /**
     * Returns null for a track with a null identifier or one that was never added or has already
     * been removed.
     */
    public MusicUploadInfo uploadInfoForMusicTrack(MusicTrack musicTrack) {

        String identifier = musicTrack.getLocalIdentifier();
        if (identifier != null) {
            return mUploadInfoLookup.get(identifier);
        } else {
            return null;
        }
    }

    /**
     * Moves tracks from the front of the pending list into the active list while fewer than
     * maxActiveTasks are active. With a limit of one, the loop starts at most one track per call
     * and does nothing while a track is active. Each started track is set to ACTIVE and
     * LOCAL_TRANSFER and gets a TransferOperation that copies its device song into the shared temp
     * file on the executor.
     */
    private void resumeUploads() {
        int maxActiveTasks = 1; // only one upload runs at a time
        int activeCount = mActiveTracks.size();
        int pendingCount = mPendingTracks.size();

        while (pendingCount > 0 && activeCount < maxActiveTasks) {

            MusicTrack pendingTrack = mPendingTracks.get(0);

            mPendingTracks.remove(0);
            mActiveTracks.add(pendingTrack);

            String identifier = pendingTrack.getLocalIdentifier();

            final MusicUploadInfo uploadInfo = mUploadInfoLookup.get(identifier);
            boolean invalidFlag = uploadInfo == null;
            DebugUtils.assertTrue(!invalidFlag, "uploadInfo has to be created at this point!");

            if (uploadInfo == null) {
                continue;
            }



            uploadInfo.setState(STATE.ACTIVE);
            uploadInfo.setPhase(PHASE.LOCAL_TRANSFER);

            // The operation writes into mTransferTargetFile and runs its work on
            // mUploadOperationQueue, the same single thread that later runs the hash.
            TransferOperation transferCommand = new TransferOperation(myApplication, pendingTrack.getDeviceSong(), mTransferTargetFile, mUploadOperationQueue, new TransferOperation.SongTransgerListener() {
                @Override
                public void onStart() {
                    // do nothing
                }
                @Override
                public void onUpdate(double progress) {
                    if (uploadInfo.isAlive()) {
                        // Example: a transfer at 0.5 gives 0 + 0.15 × 0.5 = 0.075 overall.
                        uploadInfo.setProgress(CalculateProgress(PROGRESS_TRANSFER_START, PROGRESS_TRANSFER_AMOUNT, progress));

                        fireNotificationDidProgressWithUploadInfo(uploadInfo);
                    }

                    Log.d(TAG, "file local transfer progress: " + progress);

                }
                @Override
                public void onFinish(boolean success) {
                    didCompleteTransferWithSuccess(success, uploadInfo);
                }

            });

            // The operation is kept on the info because retryFileUploadWithUploadState later reads
            // the upload file from it.
            uploadInfo.setTransfer(transferCommand);


            // The state change is sent before start, so the listener sees ACTIVE before the first
            // progress update.
            fireNotificationDidChangeStateWithUploadInfo(uploadInfo);
            transferCommand.start();
            // The counts are read again after the start so the loop condition reflects the lists
            // as they are now.
            activeCount = mActiveTracks.size();
            pendingCount = mPendingTracks.size();
        }
    }


    /**
     * On success the phase moves to HASHING, progress jumps to the start of its band at 0.15, and
     * a hash of the temp file is queued. On failure the upload finishes with ERROR_LOCAL_TRANSFER.
     */
    private void didCompleteTransferWithSuccess(boolean success, final MusicUploadInfo uploadInfo) {

        if (uploadInfo.isAlive()) {

            DebugUtils.assertTrue(uploadInfo.getPhase() == PHASE.LOCAL_TRANSFER, "invalid upload phase at this position");
            Log.d(TAG, "did complete transfer (Uploader Step No. 1) with success=" + success + " (cancelled=" + uploadInfo.getTransfer().isCancelled() + ")");
            if (success) {
                uploadInfo.setPhase(PHASE.HASHING);
                uploadInfo.setProgress(CalculateProgress(PROGRESS_HASHING_START, PROGRESS_HASHING_AMOUNT, 0));
                fireNotificationDidProgressWithUploadInfo(uploadInfo);

                HashOperation hashCommand = new HashOperation(mTransferTargetFile, new HashOperation.HashCommandListener() {
                    @Override
                    public void onStart() {
                        // do nothing
                    }

                    @Override
                    public void onUpdate(double progress) {
                        // we dont need this here ...
                    }

                    @Override
                    public void onFinish(String md5) {
                        didCompleteFileHash(md5, uploadInfo);
                    }
                });

                uploadInfo.setHashOperation(hashCommand);
                // Queued on the same single-thread executor, so the hash runs only after every job
                // submitted before it.
                mUploadOperationQueue.execute(hashCommand);
            } else {
                // didnt even uploaded it (transferd the file)
                didFinishWithSuccess(false, ERROR_LOCAL_TRANSFER, uploadInfo);
            }
        }

    }

    /**
     * Moves to ANNOUNCEMENT at 0.17 overall, then builds an announcement from the device song that
     * carries the local identifier as extref and the computed MD5. The request is stored on the
     * info and started, and its response goes to didCompleteAnnouncementWithResult.
     */
    private void didCompleteFileHash(String md5, final MusicUploadInfo uploadInfo) {

        if (uploadInfo.isAlive()) {

            DebugUtils.assertTrue(uploadInfo.getPhase() == PHASE.HASHING, "invalid upload phase at this position");

            uploadInfo.setPhase(PHASE.ANNOUNCEMENT);
            uploadInfo.setProgress(CalculateProgress(PROGRESS_ANNOUNCE_START, PROGRESS_ANNOUNCE_AMOUNT, 0));
            fireNotificationDidProgressWithUploadInfo(uploadInfo);

            Log.d(TAG, "file hash md5: " + md5);

            APIUploadAnnouncement apiUploadAnnouncement = APIUploadAnnouncement.createWithDeviceSong(uploadInfo.getTrack().getDeviceSong());
            apiUploadAnnouncement.setExtref(uploadInfo.getTrack().getLocalIdentifier());
            apiUploadAnnouncement.setFileMD5(md5);

            URLRequest announcementRequest = mRemoteAPI.requestPostUploadAnnouncement(apiUploadAnnouncement, new RemoteAPI.APIResponseListener<APIUploadAnnouncementResult>() {
                @Override
                public void onResponse(APIUploadAnnouncementResult payLoad, String errorCode, URLResponse response) {
                    didCompleteAnnouncementWithResult(payLoad, errorCode, response, uploadInfo);
                }
            });


            uploadInfo.setAnnounceRequest(announcementRequest);

            announcementRequest.start();

        }
    }

    /**
     * A non-null result moves the upload to FILE_UPLOAD and starts the file post. A null result
     * ends the upload as failed with the error code from the API callback.
     */
    private void didCompleteAnnouncementWithResult(APIUploadAnnouncementResult result, String errorCode, URLResponse response, final MusicUploadInfo uploadInfo) {

        if (uploadInfo.isAlive()) {
            DebugUtils.assertTrue(uploadInfo.getPhase() == PHASE.ANNOUNCEMENT, "invalid upload phase at this position");
            if (result != null) {
                uploadInfo.setPhase(PHASE.FILE_UPLOAD);
                Log.d(TAG, "announcement done. now we will upload to: " + result.getFileUploadURL());

                // The stored result is the only source of the upload URL that
                // retryFileUploadWithUploadState reads.
                uploadInfo.setAnnouceResult(result);
                retryFileUploadWithUploadState(uploadInfo);
            } else {
                // cant even announce it ...
                didFinishWithSuccess(false, errorCode, uploadInfo);
            }
        }
    }


    /**
     * Posts the file held by the transfer operation, which is the shared temp file, to the URL
     * from the stored announcement result. The response goes to didCompleteUploadWithSuccess.
     */
    private void retryFileUploadWithUploadState(final MusicUploadInfo uploadInfo) {

        if (uploadInfo.isAlive()) {
            DebugUtils.assertTrue(uploadInfo.getPhase() == PHASE.FILE_UPLOAD, "invalid upload phase at this position");
            File uploadFile = uploadInfo.getTransfer().getTargetFile();
            URL uploadURL = uploadInfo.getAnnouceResult().getFileUploadURL();

            URLRequest uploadRequest = mRemoteAPI.requestPostFileFromURL(uploadFile, uploadURL, new RemoteAPI.APIResponseListener<Boolean>() {
                @Override
                public void onResponse(Boolean payLoad, String errorCode, URLResponse response) {
                    didCompleteUploadWithSuccess(payLoad, errorCode, response, uploadInfo);
                }
            }, new URLRequest.ProgressListener() {

                // Starting at -1 makes sure the first progress callback always notifies, even at 0
                // percent.
                int lastPercent = -1;

                @Override
                public void onProgress(long done, long total) {
                    double donePercent = (double) done  / (double)total;

                    // Notifications are limited to changes of whole percent. Example: 512 of 2048
                    // bytes gives 0.25 and percent 25, so overall progress is 0.2 + 0.8 × 0.25 =
                    // 0.4; later callbacks that still round to 25 are skipped.
                    int percent = (int)Math.round(100 * donePercent);
                    if (percent != lastPercent) {
                        lastPercent = percent;

                        uploadInfo.setProgress(CalculateProgress(PROGRESS_UPLOAD_START, PROGRESS_UPLOAD_AMOUNT, donePercent));
                        fireNotificationDidProgressWithUploadInfo(uploadInfo);
                    }
                }
            });


            uploadInfo.setUploadRequest(uploadRequest);

            uploadInfo.getUploadRequest().start();
        }

    }

    /**
     * Success finishes the upload with no error code. On failure, a response with status 422 swaps
     * the reported code for ERROR_UPLOAD_HASH; any other failure passes errorCode through
     * unchanged.
     */
    private void didCompleteUploadWithSuccess(boolean success, String errorCode, URLResponse response, final MusicUploadInfo uploadInfo) {
        if (uploadInfo.isAlive()) {
            DebugUtils.assertTrue(uploadInfo.getPhase() == PHASE.FILE_UPLOAD, "invalid upload phase at this position");
            if (success) {
                Log.d(TAG, "file upload finished with success!");

                didFinishWithSuccess(true, null, uploadInfo);
            } else {
                // there was an error which appeared during the whole upload!
                Log.d(TAG, "failed to upload track... errorCode=" + errorCode + " response=" + response);


                // 422 means that the md5 hash was incorrect, so the uploaded track was broken
                if (response != null && response.getStatus() == 422) {
                    errorCode = ERROR_UPLOAD_HASH;
                }

                didFinishWithSuccess(false, errorCode, uploadInfo);
            }
        }
    }

    /**
     * Removes the track from the active list, sets SUCCESS with a null error code or ERROR with
     * the given code, and adds the track to the matching result list. It then announces the state
     * change and schedules the next pending track.
     */
    private void didFinishWithSuccess(boolean success, String errorCode, MusicUploadInfo uploadInfo) {
        if (uploadInfo.isAlive()) {

            MusicTrack musicTrack = uploadInfo.getTrack();

            mActiveTracks.remove(musicTrack);

            if (success) {
                uploadInfo.setState(STATE.SUCCESS);
                uploadInfo.setErrorCode(null);
                mSucceedTracks.add(musicTrack);

            } else {
                uploadInfo.setState(STATE.ERROR);
                uploadInfo.setErrorCode(errorCode);
                mFailedTracks.add(musicTrack);

                // This check comes after setErrorCode, so an inactive application always overrides
                // whatever failure code was passed in.
                if (myApplication.isInactive()) {
                    // the app is inactive, so report that instead of the original error
                    uploadInfo.setErrorCode(ERROR_APP_NOT_ACTIVE);
                }
            }

            fireNotificationDidChangeStateWithUploadInfo(uploadInfo);

            // As in removeUpload, resumeUploads is posted to the UI thread, so the next track is
            // picked and started from that thread.
            ThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    resumeUploads();
                }
            });
        }
    }



    /**
     * mListener is read once into a local, so a setListener(null) between the null check and the
     * call cannot cause a NullPointerException; the same pattern is used in the next two methods.
     */
    private void fireNotificationDidProgressWithUploadInfo(MusicUploadInfo uploadInfo) {
        UploadListener listener = mListener;
        if (listener != null){
            listener.onDidProgress(this, uploadInfo);
        }
    }

    private void fireNotificationDidChangeStateWithUploadInfo(MusicUploadInfo uploadInfo) {
        UploadListener listener = mListener;
        if (listener != null){
            listener.onDidChangeState(this, uploadInfo);
        }
    }

    private void fireNotificationDidCancelWithUploadInfo(MusicUploadInfo uploadInfo) {
        UploadListener listener = mListener;
        if (listener != null){
            listener.onDidCancel(this, uploadInfo);
        }
    }



    /**
     * Maps a phase's own 0 to 1 progress into its band. Example: the announcement start is 0.17 +
     * 0.03 × 0 = 0.17, and a finished upload is 0.2 + 0.8 × 1 = 1.0.
     */
    private static double CalculateProgress(double offset, double amount, double subProgress) {
        return offset + amount * subProgress;
    }
}
