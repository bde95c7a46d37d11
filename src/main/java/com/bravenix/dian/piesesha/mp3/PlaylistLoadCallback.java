/*
 * Passes each playlist item's stream metadata to the activity together with the stored item, and
 * keeps error HTML for some error codes.
 */
package com.bravenix.dian.piesesha.mp3;

final class PlaylistLoadCallback implements PlaylistLoader.Callback {
	final Audio310119 owner;
	final AudioItem item;

	PlaylistLoadCallback( Audio310119 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onPlaylistItem( StreamMetadata streamMetadata ) {
		this.owner.showTrackInfo( this.item, streamMetadata );
	}

	@Override
	public final void onPlaylistError( String html, int errorCode ) {
		// Codes -3 and -1 store the html in lastHtml, replacing any earlier value; every other
		// code is ignored.
		switch ( errorCode ) {
		case 0:
		case -2:
		default:
			break;
		case -3:
		case -1:
			this.owner.lastHtml = html;
			break;
		}
	}
}
