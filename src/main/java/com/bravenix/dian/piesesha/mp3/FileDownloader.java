/*
 * Downloads a URI into a file as an IntentService: start intents are handled one at a time on a
 * worker thread, but onStartCommand sees each one first, on the main thread. onStartCommand
 * records a cancel in the shared synchronized set. The download checks that set before it writes
 * and between reads. The URI is cleared from the set when its download ends or when the queued
 * cancel intent is itself handled. The body goes to a ".part" file that is renamed over the target
 * only when complete, and the download's result is broadcast with its URI.
 */
package com.bravenix.dian.piesesha.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for a URI stops its download, running or queued.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.bravenix.dian.piesesha.mp3.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.bravenix.dian.piesesha.mp3.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bravenix.dian.piesesha.mp3.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.bravenix.dian.piesesha.mp3.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.bravenix.dian.piesesha.mp3.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bravenix.dian.piesesha.mp3.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE";

	public static final String BROADCAST_DOWNLOADING = "com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.ERROR";

	/** The URIs whose downloads are cancelled and not yet reported. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Taken here, on the main thread, so that it reaches the download that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Added even while the download is still queued, so that download finds the URI at its
			// first check and reports CANCELLED without writing.
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Whatever it cancelled has ended by now; it must not cancel a later download.
			cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
			return;
		}
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		File file = new File(to);
		// Writing beside the target under a ".part" name means a cancelled or failed download
		// never leaves a partial file at the target path.
		File partFile = new File(to + ".part");
		try {
			// An existing target is reported as DOWNLOADED without any request unless OVERWRITE is
			// set.
			if (intent.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists()) {
				if (!download(intent, from, to, partFile)) {
					partFile.delete();
					sendBroadcast(broadcast(BROADCAST_CANCELLED, from));
					return;
				}
				// renameTo signals failure by returning false, not by throwing; turning that into
				// an IOException sends it to the ERROR broadcast with the path as its message.
				if (!partFile.renameTo(file)) {
					throw new IOException(to);
				}
			}
			sendBroadcast(broadcast(BROADCAST_DOWNLOADED, from).putExtra(EXTRA_TO_PATH, to)
					.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
		} catch (IOException e) {
			partFile.delete();
			sendBroadcast(broadcast(BROADCAST_ERROR, from).putExtra(EXTRA_ERROR_MESSAGE,
					getString(R.string.unable_to_download, from, e.getMessage())));
		} finally {
			// Runs whichever way the download ended, so a cancel that arrived during it cannot
			// stop a later download of the same URI.
			cancelled.remove(from);
		}
	}

	/** Copies the URI's body into the file; false when cancelled. */
	private boolean download(Intent intent, String from, String to, File partFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, ends as an ERROR whose message
			// is "HTTP " plus the code.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null) {
				// Parameters are dropped and the type is lower-cased, so "Audio/MPEG; charset=x"
				// is compared as "audio/mpeg"; the refused list must hold lower-case types to
				// match.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(mimeType)) {
					throw new IOException(mimeType);
				}
			}
			// Checked before the DOWNLOADING broadcast and before the part file exists, so a
			// download cancelled while waiting for the response leaves nothing on disk.
			if (cancelled.contains(from)) {
				return false;
			}
			partFile.getParentFile().mkdirs();
			sendBroadcast(broadcast(BROADCAST_DOWNLOADING, from).putExtra(EXTRA_TO_PATH, to));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked between reads, so a cancel takes effect within one 8192-byte buffer;
					// the finally block still closes both streams before the return.
					if (cancelled.contains(from)) {
						return false;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel that arrives after the last read still yields false, so the part file is
			// deleted instead of renamed.
			return !cancelled.contains(from);
		} finally {
			connection.disconnect();
		}
	}

	private Intent broadcast(String action, String from) {
		Intent intent = new Intent(action);
		// Every result broadcast carries the source URI, so receivers can tell which download it
		// reports.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		return intent;
	}
}
