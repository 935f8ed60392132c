/*
 * Queues resource downloads by string key into a FileCache, running at most a set number at once
 * and telling a delegate and the event bus when each starts, is cancelled or finishes. download
 * creates one job per key; enqueueJob either schedules startJob directly when the cache already
 * holds the key or appends the key to the pending list and schedules activateDownloads. startJob
 * either finalizes from the cache when the cached version is new enough or builds a Uri or URL
 * request that writes into the temporary directory. The request's listener leads to finalizeJob,
 * which moves the file into the cache, reports the result and starts further pending keys. mJobs,
 * mPendingDownloadKeys and mActiveDownloadKeys are shared state that these methods keep in step.
 */
package com.lorrirel.managers.file;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceRequest;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.managers.file.io.URLResourceRequest;
import com.lorrirel.managers.file.io.UriResourceRequest;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.io.request.URLRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileDownloader {
	public static final String TAG = "FileDownloader";

	/**
	 * Per-key job record; request stays null until startJob builds a download, and response stays
	 * null until that request's listener delivers one.
	 */
	private class FileDownloaderJob {
		private String key;
		private Resource Resource;
		private ResourceRequest request;
		private ResourceResponse response;
		private String extension;
		/**
		 * Overloads without a version pass Integer.MIN_VALUE, so any cached entry's version is at
		 * least this and a cached file always satisfies the job.
		 */
		private int version;
	}

	/**
	 * Each event is posted right after the matching delegate callback, so both observers see the
	 * same start, cancel and finish sequence.
	 */
	public static final class events {
		public static abstract class FileDownloaderEvent extends EventUtils.SenderEvent<FileDownloader> {
			public FileDownloaderEvent(FileDownloader sender) {
				super(sender);
			}
		}

		public static final class FileDownloaderDidStartDownload extends FileDownloaderEvent {
			public final String key;

			public FileDownloaderDidStartDownload(FileDownloader sender,
					String key) {
				super(sender);
				this.key = key;
			}
		}
		
		public static final class FileDownloaderDidCancelDownload extends FileDownloaderEvent {
			public final String key;

			public FileDownloaderDidCancelDownload(FileDownloader sender,
					String key) {
				super(sender);
				this.key = key;
			}
		}
		
		public static final class FileDownloaderDidFinishDownload extends FileDownloaderEvent {
			public final String key;
			/**
			 * Null when the download failed or no cache entry exists for the key after finalizing.
			 */
			public final FileCache.FileCacheEntry fileCacheEntry;
			public final ResourceResponse response;
			
			public FileDownloaderDidFinishDownload(FileDownloader sender, String key, FileCache.FileCacheEntry fileCacheEntry, ResourceResponse response) {
				super(sender);
				this.key = key;
				this.fileCacheEntry = fileCacheEntry;
				this.response = response;
			}
		}
	}
	
	public interface FileDownloaderDelegate {
		public void didStartDownloadWithKey(String key);
		public void didCancelDownloadWithKey(String key);
		public void didFinishDownloadWithKey(String key, FileCache.FileCacheEntry fce, ResourceResponse response);
		public boolean shouldStartDownloadWithKey(String key);
		public boolean shouldCancelDownloadWithKey(String key);
		public void configureRequest(URLRequest request, String key);
	}
	
	/**
	 * No-op adapter whose defaults, always start and never cancel, behave the same as having no
	 * delegate set.
	 */
	public static class FileDownloaderHandler implements FileDownloaderDelegate {
		@Override
		public void didStartDownloadWithKey(String key) {}

		@Override
		public void didCancelDownloadWithKey(String key) {}

		@Override
		public void didFinishDownloadWithKey(String key, FileCache.FileCacheEntry fce, ResourceResponse response) {}

		@Override
		public boolean shouldStartDownloadWithKey(String key) {
			return true;
		}

		@Override
		public boolean shouldCancelDownloadWithKey(String key) {
			return false;
		}

		@Override
		public void configureRequest(URLRequest request, String key) {}
	}

	/**
	 * Holds every key that is pending, active or waiting for a scheduled startJob; a key's
	 * presence makes a repeated download call a no-op.
	 */
	private final HashMap<String, FileDownloaderJob> mJobs = new HashMap<String, FileDownloaderJob>();
	private final Context mContext;
	/**
	 * FIFO queue: activateDownloads takes index 0, and keys the delegate declines go back to the
	 * end.
	 */
	private final List<String> mPendingDownloadKeys = new ArrayList<String>();
	private final List<String> mActiveDownloadKeys = new ArrayList<String>();
	/**
	 * Zero or a negative value means no limit, as read in activateDownloads.
	 */
	private int mMaxNumberOfConcurrentDownloads;
	private FileDownloaderDelegate mDelegate;
	private File mTemporaryDirectory;
	private FileCache mFileCache;

	public FileDownloader(Context context, File temporaryDirectory, FileCache fileCache) {
		super();
		this.mContext = context;
		// Default of 1 runs downloads one at a time.
		this.mMaxNumberOfConcurrentDownloads = 1;
		this.mFileCache = fileCache;
		this.mJobs.clear();
		this.mPendingDownloadKeys.clear();
		this.mActiveDownloadKeys.clear();
		this.mTemporaryDirectory = temporaryDirectory;
	}

	public void setMaxNumberOfConcurrentDownloads(
			int maxNumberOfConcurrentDownloads) {
		this.mMaxNumberOfConcurrentDownloads = maxNumberOfConcurrentDownloads;
		// Raising the limit starts waiting keys at once; lowering it only limits new starts and
		// leaves active downloads running.
		this.activateDownloads();
	}

	public void download(final Resource Resource, String key) {
		this.download(Resource, Integer.MIN_VALUE, key, null);
	}

	public void download(final Resource Resource, String key, String extension) {
		this.download(Resource, Integer.MIN_VALUE, key, extension);
	}

	public void download(final Resource Resource, int version, String key) {
		this.download(Resource, version, key, null);
	}

	/**
	 * With a null extension it comes from the resource path via Guava, e.g. "a/img.png" gives
	 * "png". If a job for the key exists, the call is ignored even when the resource or version
	 * differs.
	 */
	public void download(final Resource Resource, int version, String key,
			String extension) {
		FileDownloaderJob job = mJobs.get(key);

		if (job == null) {
			job = new FileDownloaderJob();
			job.key = key;
			job.Resource = Resource;
			job.version = version;
			if (extension == null) {
				job.extension = Files.getFileExtension(Resource.getPath());
			} else {
				job.extension = extension;
			}

			this.mJobs.put(key, job);
			this.enqueueJob(job);
		}
	}

	public void cancelDownloadWithKey(String key) {
		// Activation is scheduled afterwards so a slot freed by an active download is refilled.
		cancelDownloadInternal(key);
		ThreadUtils.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				activateDownloads();
			}
		});
	}

	public void cancelDownloadsInKeys(Collection<String> keys) {
		for (String key : keys) {
			cancelDownloadInternal(key);
		}
		ThreadUtils.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				activateDownloads();
			}
		});
	}

	public void cancelDownloadsNotInKeys(List<String> list) {
		// Works on a copy so mJobs is not changed here; e.g. jobs {a, b, c} and list [b] cancel a
		// and c.
		final Set<String> set = new HashSet<String>(mJobs.keySet());
		set.removeAll(new HashSet<String>(list));
		cancelDownloadsInKeys(set);
	}

	public void cancelPendingDownloads() {
		// Copied because cancelDownloadInternal removes keys from these lists while the loop runs.
		cancelDownloadsInKeys(new ArrayList<String>(mPendingDownloadKeys));
	}

	public void cancelActiveDownloads() {
		cancelDownloadsInKeys(new ArrayList<String>(mActiveDownloadKeys));
	}

	public void cancelAllDownloads() {
		List<String> list = new ArrayList<String>(mPendingDownloadKeys);
		// Only keys in the two lists are covered; a cache-hit job whose scheduled startJob has not
		// run yet is in neither list.
		list.addAll(mActiveDownloadKeys);

		cancelDownloadsInKeys(list);
	}

	/**
	 * Deletes every file in the temporary directory except the receive files of active requests.
	 * Pending jobs have no file yet, and cache-hit jobs have a null request.
	 */
	public void clearTemporaryDirectory() {
		List<File> list = new ArrayList<File>();
		for(String key : mActiveDownloadKeys) {
			// jobs served from the cache are active without a request
			ResourceRequest request = mJobs.get(key).request;
			if (request != null) {
				list.add(request.getReceiveFile());
			}
		}
		
		File[] files = mTemporaryDirectory.listFiles();
		// listFiles returns null when the directory is missing or is not a directory.
		if (files == null) {
			return;
		}

		for(File file : files) {
			if(list.contains(file)) {
				continue;
			}
			
			Log.d(TAG, "deleting temporary download file (not active): " + file);
			file.delete();
		}
	}

	private void cancelDownloadInternal(final String key) {
		FileDownloaderJob j = this.mJobs.get(key);
		if (j != null) {
			// Read before the lists are cleared below, since it decides whether a partial file may
			// exist.
			boolean active = this.mActiveDownloadKeys.contains(key);

			this.mJobs.remove(key);
			this.mPendingDownloadKeys.remove(key);
			this.mActiveDownloadKeys.remove(key);

			if (active) {
				// The temporary file is deleted only when the cache has no entry for the key; with
				// an older entry present, it is left for clearTemporaryDirectory.
				FileCache.FileCacheEntry entry = mFileCache.entryWithKey(key);
				// jobs served from the cache are active without a request
				File tmp = j.request != null ? j.request.getReceiveFile() : null;
				if (entry == null && tmp != null) {
					Log.d(TAG, "deleting (propably) incompletly downloaded file: "
							+ tmp);
					tmp.delete();
				}
			}

			if (j.request != null) {
				j.request.cancel();
			}

			// Cancel notifications always go out on the UI thread, after the job is already gone
			// from all three collections.
			ThreadUtils.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					if (mDelegate != null) {
						mDelegate.didCancelDownloadWithKey(key);
					}
					EventUtils.post(new events.FileDownloaderDidCancelDownload(FileDownloader.this,
							key));
				}
			});
		}
	}

	/**
	 * Starts pending keys in order until the queue is empty or the active count reaches the limit.
	 * E.g. limit 2, one active, pending [a, b, c]: a starts, active becomes 2, and the loop ends.
	 */
	private void activateDownloads() {
		int count = this.mMaxNumberOfConcurrentDownloads;
		boolean unlimited = count <= 0;

		while (mPendingDownloadKeys.size() > 0
				&& (unlimited || mActiveDownloadKeys.size() < count)) {
			String key = this.mPendingDownloadKeys.get(0);
			FileDownloaderJob job = this.mJobs.get(key);

			mPendingDownloadKeys.remove(0);
			this.startJob(job);

			// A deferred key ends this activation; startJob has posted the next one.
			if (mPendingDownloadKeys.contains(key)) {
				break;
			}
		}
	}

	/**
	 * Reached from the request listener; the job is looked up again by key and finalized with the
	 * response.
	 */
	private void didCompleteDownloadWithKey(String key,
			ResourceResponse response) {
		FileDownloaderJob job = this.mJobs.get(key);
		job.response = response;

		this.finalizeJob(job);
	}

	private void enqueueJob(final FileDownloaderJob job) {
		String key = job.key;

		// A cache hit skips the pending queue and the concurrency limit; if startJob then finds
		// the cached version too old, that download starts outside the limit too.
		FileCache.FileCacheEntry fce = mFileCache.entryWithKey(key);

		if (fce != null) {
			ThreadUtils.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					startJob(job);
				}
			});
		} else {
			this.mPendingDownloadKeys.add(key);

			ThreadUtils.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					activateDownloads();
				}
			});
		}
	}

	private void startJob(final FileDownloaderJob job) {
		final String key = job.key;
		String extension = job.extension;
		// Used only in the start log message.
		String filename = mFileCache.fileForKey(key, extension).getName();

		FileCache.FileCacheEntry fce = mFileCache.entryWithKey(key);
		// E.g. cached version 3 with job version 2 reuses the file, while job version 4 downloads
		// again.
		if (fce != null && fce.getVersion() >= job.version) {
			// Marked active so the removal in finalizeJob matches and clearTemporaryDirectory
			// treats it as having no request.
			this.mActiveDownloadKeys.add(key);

			ThreadUtils.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					finalizeJob(job);
				}
			});
		} else {
			// With no delegate, neither check applies and the download starts.
			if (this.mDelegate != null ? this.mDelegate
					.shouldCancelDownloadWithKey(key) : false) {
				cancelDownloadWithKey(key);
			} else if (this.mDelegate != null ? !this.mDelegate
					.shouldStartDownloadWithKey(key) : false) {
				// A declined key goes to the back of the queue, and a new activation asks the
				// delegate again on a later UI pass.
				mPendingDownloadKeys.add(key);

				ThreadUtils.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						activateDownloads();
					}
				});
			} else {
				Log.d(TAG,
						"start download: " + job.Resource + " to file cache: "
								+ key + " -> " + filename);

				ResourceRequest request;
				
				// A Uri takes precedence, and only URL requests are passed to configureRequest.
				if(job.Resource.getUri() != null) {
					request = new UriResourceRequest(mContext.getContentResolver(), job.Resource.getUri());
				} else {
					URLResourceRequest urlR = new URLResourceRequest(job.Resource.getURL());
					request = urlR;

					if (this.mDelegate != null) {
						this.mDelegate.configureRequest(urlR.getURLRequest(), key);
					}
				}
				
				// Any listener already on the request is kept and called after this class handles
				// the response.
				final ResourceRequest.ResponseListener externalComplete = request.getResponseListener();

				request.setResponseListener(new ResourceRequest.ResponseListener() {

					@Override
					public void onResponse(ResourceResponse response) {
						didCompleteDownloadWithKey(key, response);
						if(externalComplete != null) {
							externalComplete.onResponse(response);
						}
					}

					@Override
					public void onCancelled() {

					}
				});

				File file = mFileCache.fileForKey(key, extension);
				// The temporary file has the cache file's name, so finalizeJob can move it into
				// place with renameTo.
				request.setReceiveFile(new File(mTemporaryDirectory, file
						.getName()));

				// A failure here is only logged; the request still starts.
				boolean ok = (mTemporaryDirectory.exists() && mTemporaryDirectory
						.isDirectory()) || mTemporaryDirectory.mkdirs();
				if (!ok) {
					Log.d(TAG,
							"error while creating temporary download directory at: "
									+ mTemporaryDirectory);
				}

				this.mActiveDownloadKeys.add(key);
				job.request = request;
				request.start();

				if (this.mDelegate != null) {
					this.mDelegate.didStartDownloadWithKey(key);
				}

				EventUtils.post(new events.FileDownloaderDidStartDownload(FileDownloader.this,
						key));
			}
		}
	}

	private void finalizeJob(final FileDownloaderJob job) {
		String key = job.key;

		// Removed first so the activateDownloads call at the end sees the freed slot.
		this.mActiveDownloadKeys.remove(key);
		this.mJobs.remove(key);

		FileCache.FileCacheEntry entry = mFileCache.entryWithKey(key);

		boolean success = true;
		ResourceResponse response = job.response;

		// A cache-hit job has no response, so its success depends only on the cache entry
		// existing.
		if (response != null) {
			Log.d(TAG, "request: " + response.getFileRequest());
			Log.d(TAG, "response: " + response);

			// Integer division keeps only 2xx codes: 200 and 206 succeed, while 304 gives 3 and
			// fails.
			if ((response.getStatus() / 100) == 2) {
				File tmp = job.request.getReceiveFile();
				String extension = job.extension;
				File output = mFileCache.fileForKey(key, extension);
				boolean ok = tmp.renameTo(output);

				if (ok) {
					// An existing entry is reused, and its version is updated to the downloaded one.
					if (entry == null) {
						entry = mFileCache.addEntryWithKey(key, extension);
					}
					// The version is overwritten even with Integer.MIN_VALUE from the unversioned
					// overloads.
					entry.setVersion(job.version);
				} else {
					success = false;
					Log.d(TAG, "error while trying to move downloaded file from "
							+ tmp + " to " + output + ".");
				}
			} else {
				success = false;
			}
		}

		// check result
		success = success && entry != null;

		Log.d(TAG, "finished download with key=" + key + " (success=" + success
				+ "), file cache: " + (entry != null ? entry.getFilename() : "null"));

		// A failed result reports a null entry even when the cache still holds an older one.
		if (!success) {
			entry = null;
		}

		if (this.mDelegate != null) {
			this.mDelegate.didFinishDownloadWithKey(key, entry, response);
		}

		EventUtils.post(new events.FileDownloaderDidFinishDownload(FileDownloader.this, key,
				entry, response));

		// Each finish starts the next pending keys, which keeps the queue moving without outside
		// calls.
		this.activateDownloads();
	}

	public void setDelegate(FileDownloaderDelegate delegate) {
		this.mDelegate = delegate;
	}

	public List<String> getPendingDownloadKeys() {
		// Read-only view that reflects later queue changes rather than a snapshot.
		return Collections.unmodifiableList(this.mPendingDownloadKeys);
	}

	public List<String> getActiveDownloadKeys() {
		return Collections.unmodifiableList(this.mActiveDownloadKeys);
	}

	public FileCache getFileCache() {
		return mFileCache;
	}

	public File getTemporaryDirectory() {
		return mTemporaryDirectory;
	}

}
