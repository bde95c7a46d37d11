/*
 * Host builds and binds the player and cache services before the screen starts, so the launched
 * activity talks to real service objects. After each step that can start a service, runServices
 * hands the queued intents to those services. The screen's state is then read back only through
 * view ids and the action bar. Native graphics mode lets the final draw of the decor view produce
 * real pixels rather than an empty bitmap.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as its launcher does, prints what the screen shows, taps the first track and
 * prints the screen again, then writes it to target/screen.png. Run with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws IOException {
		Host host = new Host();
		Audio310119 activity = host.start();
		print(activity);
		// The click goes through the row's own handler. runServices then delivers whatever intents
		// that handler started, and the one-second idle lets the player's timed updates reach the
		// time and title views.
		Host.rows(activity)[0].performClick();
		host.runServices();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		System.out.println("After a tap on the first track:");
		print(activity);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist, so this expects the
		// build's target folder to be present.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private static void print(Audio310119 activity) {
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		// A leading " > " marks the row the screen has selected, which is the row of the track in
		// play.
		for (View row : Host.rows(activity)) {
			System.out.println((row.isSelected() ? " > " : "   ") + Host.text(row, R.id.track_row_title)
					+ " - " + Host.text(row, R.id.track_row_description));
		}
		// Whether a track plays is read from the pause button's visibility, the same view
		// PlaybackTest checks against the service state.
		boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		System.out.println("Button: " + (playing ? "pause" : "play"));
		System.out.println("Time: " + Host.text(activity.getWindow().getDecorView(), R.id.time_current)
				+ " / " + Host.text(activity.getWindow().getDecorView(), R.id.time_total));
		System.out.println("Track: " + Host.text(activity.getWindow().getDecorView(), R.id.track_title));
	}
}
