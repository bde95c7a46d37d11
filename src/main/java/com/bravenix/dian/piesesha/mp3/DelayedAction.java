package com.bravenix.dian.piesesha.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every delayMillis while running is true. The owner starts it
 * by posting runnable with the delay and setting running, and stops it by removing runnable and
 * clearing running.
 */
final class DelayedAction {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis = 500;
	boolean running;
	final Runnable runnable;

	DelayedAction(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (running) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
