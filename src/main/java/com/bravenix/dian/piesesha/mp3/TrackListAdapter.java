/*
 * Shows a playlist's tracks in a RecyclerView, one row per track with its title and description,
 * and marks the current track's row as selected. Each row's holder passes taps and context-menu
 * creation to the listeners given at construction, along with the row's adapter position, so the
 * screen decides what they do. A null playlist shows no rows, and setPlaylist swaps the playlist
 * and redraws every row.
 */
package com.bravenix.dian.piesesha.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track's row selected.
 * A tap goes to the click listener, a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	interface TrackClickListener {
		void onTrackClick(int position);
	}

	interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;

	TrackListAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws everything, because the new playlist may differ in length and in its current
		// track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The selection is read from the playlist at bind time, so when the current track changes,
		// both the old and new rows must be rebound for the highlight to move.
		holder.itemView.setSelected(playlist.isCurrentTrack(position));
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_row_title);
			description = (TextView) itemView.findViewById(R.id.track_row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives NO_POSITION (-1) while the row is being removed or before
			// pending changes are laid out; the listener receives that value unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Passes the position in the same way, -1 included, so the listener must handle it.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
