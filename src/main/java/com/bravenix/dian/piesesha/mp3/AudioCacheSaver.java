/*
 * Writes the audio cache map taken from the intent to a private app file on the IntentService
 * worker thread, one intent at a time, then broadcasts the outcome. Each broadcast carries the
 * filename so receivers can match it to their request.
 */
package com.bravenix.dian.piesesha.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the AUDIO_CACHE map under FILENAME in the app's files and reports SAVED, or ERROR, or
 * CANCELLED when the service was stopped before it came to the save.
 */
public class AudioCacheSaver extends IntentService {
	public static final String EXTRA_AUDIO_CACHE = "com.bravenix.dian.piesesha.mp3.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.bravenix.dian.piesesha.mp3.extra.FILENAME";

	public static final String BROADCAST_SAVED = "com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Set on the main thread and read on the worker thread, hence volatile; intents still queued
	 * afterwards report CANCELLED.
	 */
	private volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = BROADCAST_CANCELLED;
		if (!stopped) {
			// Assumed until a write or close fails below.
			result = BROADCAST_SAVED;
			// A missing extra gives null; the resulting NullPointerException is caught below and
			// reported as ERROR.
			AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
			try {
				// MODE_PRIVATE replaces any earlier file of that name.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					// Closing flushes the buffer, so a failed close also counts as an error.
					out.close();
				}
			} catch (IOException | RuntimeException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
