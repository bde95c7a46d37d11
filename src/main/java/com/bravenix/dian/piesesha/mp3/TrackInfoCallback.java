package com.bravenix.dian.piesesha.mp3;

/**
 * Copies a track info result for one item into the activity's fields and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio310119 owner;
	final AudioItem item;

	TrackInfoCallback( Audio310119 paramActivity, AudioItem paramItem )
	{
		this.owner = paramActivity;
		this.item = paramItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo paramTrackInfo )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog( 3 );
		owner.hideRefreshAction();
		owner.trackInfoTitle = this.item.title;
		if ( paramTrackInfo != null )
		{
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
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
		owner.showDialog( 2 );
	}
}
