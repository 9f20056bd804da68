/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio260633 activity;
	
	TrackInfoErrorRunnable(Audio260633 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
