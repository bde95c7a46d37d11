package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Setting a track as the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private Host host;
	private Audio310119 activity;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		activity = host.start();
	}

	private void select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
		host.runServices();
	}

	private void setCanWriteSettings(int mode) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	/** The length of the default sound of the type. */
	private long soundLength(int type) throws IOException {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
			return in.transferTo(OutputStream.nullOutputStream());
		}
	}

	private String lastBroadcast() {
		return shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getAction();
	}

	@Test
	public void aTrackBecomesTheRingtoneOnceTheSettingsAndStorageAreAllowed() throws IOException {
		setCanWriteSettings(AppOpsManager.MODE_ERRORED);
		select(1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		host.runServices();

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
		assertEquals(8552, soundLength(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void notificationAndAlarmSoundsAreSetToo() throws IOException {
		shadowOf(host.app).grantPermissions(STORAGE);
		select(2, 0);
		select(3, 2);
		assertEquals(6536, soundLength(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(10494, soundLength(RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void deniedStorageSetsNothing() {
		select(3, 0);
		activity.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void streamsMissingStorageAndRingtonesWithoutAPhoneAreRefused() {
		shadowOf(host.app).grantPermissions(STORAGE);
		host.audioService.getPlaylist().items.set(1, new AudioItem("http://radio/", "Radio", "", AudioItem.TrackType.STREAM));
		select(2, 1);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("This device is not a phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("There is no external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
