package com.prirolio.kpop.kpopringtonesoffline;

/**
 * A CancelSignal held in a volatile flag.
 */
public class CancelSignalImpl implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
