package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Lets one thread ask a long job running on another to stop.
 */
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
