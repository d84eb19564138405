/*
 * Downloads one URI per queued intent to a local file and reports each stage as a local broadcast
 * carrying the queuing intent's extras plus the URI and path. onHandleIntent runs on the worker
 * thread: it reads the extras, skips URIs cancelled in advance, calls downloadFile, then
 * broadcasts DOWNLOADED or CANCELLED. onStartCommand runs on the main thread and intercepts cancel
 * intents before they are queued. A cancel either sets the volatile flags read by the worker and
 * by DownloadProgressListener, or records the URI in cancelledUris. broadcastManager is set in
 * onCreate and must exist before any broadcast is sent.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.mivorio.dev711371.app852507.FileDownloader.";
	public static final String ACTION_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = PREFIX + "broadcast.CANCELLED";
	public static final String ACTION_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String ACTION_PROGRESS = PREFIX + "broadcast.PROGRESS";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev711371.app852507.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev711371.app852507.extra.TOTAL_BYTES";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev711371.app852507.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev711371.app852507.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev711371.app852507.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev711371.app852507.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev711371.app852507.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev711371.app852507.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Assigned in onCreate; every send method and the progress listener use it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel or onDestroy, and read on the worker thread after
	 * downloadFile returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the intent most recently taken by onHandleIntent; a cancel intent's URI is compared
	 * against it.
	 */
	private volatile String downloadUri;
	/**
	 * Zero when the queued intent carried no timestamp, which makes any cancel for this URI
	 * proceed.
	 */
	private volatile long timestamp;
	/** URIs of queued downloads that a cancel reached before they ran. */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Replaced for each download, so a cancel flags only the listener of the download now running.
	 */
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Downloads the file specified in the intent download queue. Reports progress by sending {@link
	 * #ACTION_PROGRESS} broadcasts.
	 *
	 * @param fromUri              The URI to download from.
	 * @param toPath               Local path to save file into. Will use the specified file name, or
	 *                             try to grab one from the URL if not specified.
	 * @param acceptedTypes        Value for the Accept header
	 * @param unacceptableTypes    If the server responds with content with one of these mime-type,
	 *                             skip the download
	 * @param overwrite            Whether to overwrite any existing file or skip download
	 * @param originalIntent       Intent responsible for calling the downloader
	 *
	 * @return File to which the file was downloaded, or null on failure
	 */
	private File downloadFile(String fromUri, String toPath, String acceptedTypes, Collection<String> unacceptableTypes,
			boolean overwrite, Intent originalIntent) {
		// Stays null on an error or a missing connection, which stops onHandleIntent from sending
		// DOWNLOADED.
		File result = null;
		if (fromUri == null || toPath == null)
			return result;
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		// An existing file counts as success without any network access, so the caller still
		// broadcasts DOWNLOADED.
		if (!overwrite && toFile.exists())
			return toFile;

		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting a single release frees the lock. A failed acquire is
				// only logged and the download continues.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPathAbsolute = toFile.getAbsolutePath();
			sendDownloadingBroadcast(fromUri, toPathAbsolute, originalIntent);

			// Copies the intent so progress broadcasts carry its extras, and stores the listener
			// in a field so a cancel can reach it.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			DownloadProgressListener listener = progressListener;

			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");

			HttpURLConnection con = HttpDownloader.openConnection(fromUri, acceptedTypes, null, 30000, 60000);
			if (con != null) {
				// The content type is checked before any body is saved. The FileNotFoundException
				// is an IOException, so it ends up as an ERROR broadcast below.
				if (unacceptableTypes != null)
					if (HttpDownloader.isUnacceptableType(con, unacceptableTypes)) {
						con.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}

				HttpDownloader.saveTo(con, toFile, listener);
				// Set only after saveTo returns without throwing.
				result = toFile;
			} else {
				sendErrorBroadcast(fromUri, getString(R.string.error_unable_to_start_download), originalIntent);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
		}
		finally {
			// isHeld guards against releasing a lock whose acquire failed.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return result;
	}

	/**
	 * Called both on the worker thread and from onStartCommand with the cancel intent, so the
	 * copied extras come from whichever intent is passed.
	 */
	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras are copied first, so the explicit values below replace any extras of the same
		// name. A cancel may carry none.
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent before the connection is opened, with the resolved absolute target path.
	 */
	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * errorMessage can be null when the caught exception has no message.
	 */
	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The worker thread may still be inside downloadFile, so both flags are set to stop it
		// reporting progress and to turn its result into CANCELLED.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent originalIntent) {
		// Reset for each intent so a cancel aimed at the previous download does not carry over.
		cancelled = false;
		downloadUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
		timestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
		String acceptedTypes = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (downloadUri == null || toPath == null) {
			sendErrorBroadcast(downloadUri, this.getString(R.string.error_invalid_parameters), originalIntent);
			return;
		}
		// remove consumes the entry, so a later request for the same URI downloads normally.
		if (cancelledUris.remove(downloadUri)) {
			sendCancelledBroadcast(downloadUri, originalIntent);
			return;
		}

		File file = downloadFile(downloadUri, toPath, acceptedTypes, unacceptableTypes, overwrite, originalIntent);
		// Checked after downloadFile returns, so a download cancelled mid-way sends CANCELLED
		// instead of DOWNLOADED even if a file was returned.
		if (cancelled) {
			sendCancelledBroadcast(downloadUri, originalIntent);
			return;
		}

		if (file != null) {
			String fromUri = downloadUri;
			String toPathAbsolute = file.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
				intent.putExtras(originalIntent.getExtras());
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// With the current download stamped 1000, a cancel stamped 900 gives false and is
				// ignored, while 1000 or 0 gives true.
				boolean proceed = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// A null URI cancels whatever is current. Any other URI that is not the current
				// one is recorded for onHandleIntent to skip. A matching URI with a stale
				// timestamp falls through and does nothing.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && proceed)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the current downloadUri, with extras taken from the cancel intent.
					sendCancelledBroadcast(downloadUri, intent);
				} else if (!fromUri.equals(downloadUri)) {
					cancelledUris.add(fromUri);
				}
				// A cancel is never queued as a download.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	final class DownloadProgressListener implements HttpDownloader.Listener {
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, at least 2097152 bytes: a total of 100000000 gives
			// 5000000, a total of 10000000 gives 2097152, and so does a total not yet set (0).
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No broadcast is sent once cancelled; the return value is true from then on.
			if (!cancelled) {
				long totalBytes = this.totalBytes;
				Intent intent = new Intent();
				intent.setAction(ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Read by getChunkSize and reported in each progress broadcast.
			this.totalBytes = totalBytes;
		}
	}
}
