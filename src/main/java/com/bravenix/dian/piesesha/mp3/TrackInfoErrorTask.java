package com.bravenix.dian.piesesha.mp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class TrackInfoErrorTask implements Runnable {

	final Audio310119 owner;
	
	TrackInfoErrorTask( Audio310119 paramActivity )
	{
		this.owner = paramActivity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
