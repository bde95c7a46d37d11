package com.bravenix.dian.piesesha.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page 7.html: current listeners, server status, peak listeners,
 * maximum listeners, unique listeners, bitrate and song title, separated by commas. Anything else,
 * or no answer, gives StreamMetadata.empty().
 */
public class RemoteInfoTask extends TrackInfoFetchTask<String, StreamMetadata> {

	interface Listener {
		void onStreamMetadata(StreamMetadata metadata);
	}

	private final Listener listener;

	RemoteInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// The servers answer browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				in.close();
			} finally {
				connection.disconnect();
			}
			String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length != 7) {
				return StreamMetadata.empty();
			}
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (IOException | NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onStreamMetadata(metadata);
	}
}
