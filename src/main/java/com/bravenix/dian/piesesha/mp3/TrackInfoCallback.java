package com.bravenix.dian.piesesha.mp3;

/**
 * Copies a track info result for one item into the activity's fields and shows the track info
 * dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio310119 owner;
	final AudioItem item;

	TrackInfoCallback( Audio310119 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog( Audio310119.DIALOG_GET_TRACK_INFO );
		owner.hideRefreshAction();
		owner.trackInfoTitle = this.item.title;
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// All fields must be set before this call, which reads them into the dialog.
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog( Audio310119.DIALOG_TRACK_INFO );
	}
}
