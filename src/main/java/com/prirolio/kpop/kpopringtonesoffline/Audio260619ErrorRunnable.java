/*
 * Closes the activity's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class Audio260619ErrorRunnable implements Runnable {

	Audio260619 activity;

	public Audio260619ErrorRunnable(Audio260619 a) {
		activity = a;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio260619.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
