/*
 * Runnable that closes the track-info progress dialog on Audio260632 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class Audio260632ErrorRunnable implements Runnable {
	final Audio260632 outer;

	Audio260632ErrorRunnable(Audio260632 outer) { this.outer = outer; }

	@Override
	public final void run() {
		this.outer.removeDialog(Audio260632.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
