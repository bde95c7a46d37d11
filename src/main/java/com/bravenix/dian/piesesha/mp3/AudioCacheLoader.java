package com.bravenix.dian.piesesha.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache map saved under FILENAME in the app's files and reports LOADED with the
 * map in AUDIO_CACHE (an empty map while no such file exists yet), or ERROR when the file holds no
 * map, or CANCELLED when the service was stopped before it came to the load.
 */
public class AudioCacheLoader extends IntentService {
	public static final String EXTRA_AUDIO_CACHE = "com.bravenix.dian.piesesha.mp3.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.bravenix.dian.piesesha.mp3.extra.FILENAME";

	public static final String BROADCAST_LOADED = "com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.ERROR";

	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		Intent broadcast = new Intent(BROADCAST_CANCELLED);
		if (!stopped) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					broadcast = new Intent(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// Nothing saved yet: the cache is empty.
				broadcast = new Intent(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
			} catch (IOException e) {
				broadcast = new Intent(BROADCAST_ERROR);
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
