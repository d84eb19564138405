/*
 * Hands out increasing request codes from one shared atomic counter; the first call gives 1001.
 */
package com.mivorio.dev711371.app852507;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one each call, so no two are merged.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
