/*
 * Runnable that closes the activity's dialog with id 3, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class Audio260622ErrorRunnable implements Runnable {

	final Audio260622 audio;

	Audio260622ErrorRunnable(Audio260622 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
