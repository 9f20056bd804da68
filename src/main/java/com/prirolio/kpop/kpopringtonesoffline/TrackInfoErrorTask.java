/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final  Audio260631 window;
	
	TrackInfoErrorTask(Audio260631 window)
	{
		this.window = window;
	}
	
	@Override
	public final void run()
	{
		this.window.removeDialog(3);
		Toast.makeText(this.window, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
