package com.dorreto.shvets;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ints, used as PendingIntent request codes.
 */
public class IdGenerator {

    // Seeded from the clock so codes from an earlier run of the process, whose PendingIntents may
    // still be alive, are not handed out again.
    private static final AtomicInteger nextId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3fffffffL));

    private IdGenerator() {
    }

    public static int next() {
        // The seed is seconds masked to below 2^30, so more than a billion ids follow before the
        // int turns negative.
        return nextId.incrementAndGet();
    }
}
