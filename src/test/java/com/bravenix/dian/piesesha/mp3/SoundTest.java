/*
 * Checks setting a track as the ringtone, notification or alarm sound from a row's menu. The flow
 * asks for write-settings access through the system settings screen, then for storage permission,
 * then runs the ringtone service. The refusals are checked too: a stream, a device without a
 * phone, removed storage and a denied permission. In host.select, the item 1, 2 or 3 picks
 * ringtone, notification or alarm, as the assertions show, and the last argument is the row.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Setting a track as the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * Used both to grant the permission and to answer the screen's permission request.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private Host host;
	private Audio310119 activity;

	@Before
	public void start() {
		// External storage starts out mounted in every test; only the refusal test removes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		activity = host.start();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ERRORED denies it and
	 * MODE_ALLOWED grants it.
	 */
	private void setCanWriteSettings(int mode) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	/** The length of the default sound of the type. */
	private long soundLength(int type) throws IOException {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
			// transferTo returns the number of bytes copied, so a test can compare the written
			// sound with an expected byte count.
			return in.transferTo(OutputStream.nullOutputStream());
		}
	}

	@Test
	public void aTrackBecomesTheRingtoneOnceTheSettingsAndStorageAreAllowed() throws IOException {
		// With write access denied, choosing the ringtone leads to a confirm dialog whose positive
		// button sends the user to the system settings screen.
		setCanWriteSettings(AppOpsManager.MODE_ERRORED);
		host.select(activity, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The settings screen is started for a result, so the flow can carry on once it returns.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Access is granted before the result is delivered, as if the user had allowed it on the
		// settings screen.
		setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// The storage request uses code 1 for the ringtone, and the grant below answers with the
		// same code.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		// Running the services copies the track and produces the broadcast checked next.
		host.runServices();

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, host.lastBroadcast());
		assertEquals(8552, soundLength(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void notificationAndAlarmSoundsAreSetToo() throws IOException {
		// Storage is granted up front, so no permission request stops these two selections.
		shadowOf(host.app).grantPermissions(STORAGE);
		host.select(activity, 2, 0);
		host.select(activity, 3, 2);
		assertEquals(6536, soundLength(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(10494, soundLength(RingtoneManager.TYPE_ALARM));
		// Only the types chosen here change; the ringtone stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void deniedStorageSetsNothing() {
		host.select(activity, 3, 0);
		// Code 3 matches the alarm request; a denial must leave the service unstarted.
		activity.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void streamsMissingStorageAndRingtonesWithoutAPhoneAreRefused() {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Row 1 becomes a live stream, which cannot be turned into a sound file.
		host.audioService.getPlaylist().items.set(1, new AudioItem("http://radio/", "Radio", "", AudioItem.TrackType.STREAM));
		host.select(activity, 2, 1);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

		// With no phone type, the ringtone item is refused before any permission is asked for.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		host.select(activity, 1, 0);
		assertEquals("This device is not a phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

		// Removed storage refuses the alarm sound even though the permission is granted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.select(activity, 3, 0);
		assertEquals("There is no external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		// None of the three refusals starts a service.
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
