package com.bravenix.dian.piesesha.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The host's part, as Android does it for the app: the bound services, the services the app
 * starts, the media player's media, and the loopers.
 */
final class Host {
	/** Every track plays for this long under the host's media player. */
	static final int DURATION = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	ActivityController<Audio310119> controller;
	private final Intent[] bindOnly = {
			new Intent(AudioService.ACTION_START).setClass(app, AudioService.class),
			new Intent(app, AudioCacheService.class)};

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Background work runs when it is started, its results then wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// The screen binds the player with its START or PLAY intent, the cache with a plain one.
		bind(bindOnly[0], audioService);
		bind(new Intent(AudioService.ACTION_PLAY).setClass(app, AudioService.class), audioService);
		bind(bindOnly[1], cacheService);
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}

	/** Whether the host recorded the intent for a bind only, which starts no command. */
	private boolean isBindOnly(Intent intent) {
		for (Intent bindIntent : bindOnly) {
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Launches the launcher screen and runs what it starts. */
	Audio310119 start() {
		controller = Robolectric.buildActivity(Audio310119.class).setup();
		runServices();
		return controller.get();
	}

	/** Runs every service the app has started, as the system would, until none is left. */
	void runServices() {
		idle();
		while (runServicesOnce()) {
		}
	}

	/** Runs the next service the app has started; false when there is none. */
	@SuppressWarnings("unchecked")
	boolean runServicesOnce() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		String name = intent.getComponent().getClassName();
		if (isBindOnly(intent)) {
			return true;
		} else if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, 1);
		} else if (name.equals(AudioCacheService.class.getName())) {
			cacheService.onStartCommand(intent, 0, 1);
		} else {
			try {
				ServiceController<? extends Service> service = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				idle();
				service.destroy();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		return true;
	}

	/** The context menu item of a row: its group is the action, its id the row. */
	static MenuItem rowItem(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	/** Picks a row's context menu item and runs what it starts. */
	void select(Audio310119 activity, int group, int row) {
		activity.onContextItemSelected(rowItem(group, row));
		runServices();
	}

	/** The action of the last broadcast the app sent. */
	String lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	/** The looper of the background thread whose name holds the text. */
	static Looper backgroundLooper(String name) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains(name)) {
				return looper;
			}
		}
		throw new AssertionError(name);
	}

	/** Runs what every looper has due: the background ones first, whose results go to the main one. */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row views of the track list, in order. */
	static View[] rows(Audio310119 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		View[] rows = new View[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getChildAt(i);
		}
		return rows;
	}

	/** A local HTTP server on 127.0.0.1 that answers each path given with its type and body. */
	static HttpServer serve(String... pathTypeBody) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (int i = 0; i < pathTypeBody.length; i += 3) {
			String type = pathTypeBody[i + 1];
			byte[] body = pathTypeBody[i + 2].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathTypeBody[i], exchange -> {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
