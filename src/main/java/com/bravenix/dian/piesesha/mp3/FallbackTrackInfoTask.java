/*
 * Closes the progress dialog and shows the track info dialog filled only from the item's title and
 * description, with artist, album, year and shoutcast blanked.
 */
package com.bravenix.dian.piesesha.mp3;

final class FallbackTrackInfoTask implements Runnable {

	final Audio310119 owner;
	final AudioItem item;
	
	FallbackTrackInfoTask( Audio310119 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( Audio310119.DIALOG_GET_TRACK_INFO );
		owner.hideRefreshAction();
		// Unlike TrackInfoCallback, controls are refreshed before the fields change.
		this.owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog( Audio310119.DIALOG_TRACK_INFO );
	}
	
}
