package com.bravenix.dian.piesesha.mp3;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorTask implements Runnable {

	final Audio310119 owner;
	
	TrackInfoErrorTask( Audio310119 activity )
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( Audio310119.DIALOG_GET_TRACK_INFO );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
