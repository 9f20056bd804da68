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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.window, R.string.unable_to_get_track_info, 1).show();
	}
}
