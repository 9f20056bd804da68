package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class Audio260635ErrorRunnable
        implements Runnable {

    Audio260635ErrorRunnable(Audio260635 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so the two never show together.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio260635 outer;
}
