/*
 * Supplies increasing integers starting at 1, shared across all threads through one atomic
 * counter.
 */
package com.synelin.masterkicau;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh request code on every call, so PendingIntents made in a row don't replace each other. */
public class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger();

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
