/*
 * Sets an app track as the device's default ringtone, notification or alarm sound, handling one
 * request at a time on a worker thread. It picks the public sounds folder for the type and inserts
 * a MediaStore audio row flagged for that type. It then copies the track's bytes into the new
 * entry and points the RingtoneManager default at the entry's content URI. The track is read from
 * assets, over the network or from a local file, depending on the item. The outcome is sent as a
 * single broadcast with no extras.
 */
package com.bravenix.dian.piesesha.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (a RingtoneManager type): adds it to the
 * MediaStore as that kind of sound, copies the track into the public folder of that kind, and sets
 * it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.bravenix.dian.piesesha.mp3.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.bravenix.dian.piesesha.mp3.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.bravenix.dian.piesesha.mp3.SetRingtoneService.RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = "com.bravenix.dian.piesesha.mp3.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Any type other than notification or alarm keeps the ringtones folder. TYPE_ALARM, for
		// example, selects the alarms folder and, below, sets only IS_ALARM to true.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String soundsFolder = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			soundsFolder = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			soundsFolder = Environment.DIRECTORY_ALARMS;
		}
		// The last path segment of the item's uri names the copy, whichever source the track is
		// read from.
		String name = new File(item.uri).getName();
		String result = BROADCAST_RINGTONE_SET;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			File file = new File(Environment.getExternalStoragePublicDirectory(soundsFolder), name);
			// From Android 10 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH.
			// Before that, the row points at an explicit path, whose folder must exist before the
			// copy is written.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The MediaStore keeps the copy in the public folder of its kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundsFolder);
			} else {
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
			}
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null instead of throwing when the row is refused, so that case is
			// turned into an error here.
			if (sound == null) {
				throw new IOException("Not added to the MediaStore: " + name);
			}
			InputStream in;
			// Assets are opened relative to the folder extra, cacheable items are fetched from
			// their URL, and anything else is read as a file path.
			if (item.isAsset()) {
				in = getAssets().open(item.assetPath(folder));
			} else if (item.isCacheable()) {
				in = new URL(item.uri).openStream();
			} else {
				in = new FileInputStream(item.uri);
			}
			// On Android 10 and later the copy is written through the content resolver; before
			// that it goes straight to the public file.
			OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? getContentResolver().openOutputStream(sound) : new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// Set only after the copy has finished, so the default points at an entry that already
			// holds the whole track.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			result = BROADCAST_ERROR;
		}
		// The broadcast names only the outcome; it carries neither the track nor the type.
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
