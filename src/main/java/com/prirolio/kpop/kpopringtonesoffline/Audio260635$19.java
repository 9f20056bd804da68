package com.prirolio.kpop.kpopringtonesoffline;

import android.widget.Toast;

final class Audio260635$19
        implements Runnable {

    Audio260635$19(Audio260635 audio260635) {
        super();
        this$0 = audio260635;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so the two never show together.
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio260635 this$0;
}
