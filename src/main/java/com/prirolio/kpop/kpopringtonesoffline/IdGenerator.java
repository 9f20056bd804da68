package com.prirolio.kpop.kpopringtonesoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique in the process, used as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
