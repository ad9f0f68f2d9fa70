/*
 * Hands out increasing ints from one process-wide atomic counter. Concurrent callers never get the
 * same value, and the first call returns 1001.
 */
package com.zallerel.yirumadanrichardpiano;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process, so PendingIntents do not replace each other.
 */
public class UniqueIds {

  private static final AtomicInteger counter = new AtomicInteger(1000);

  public static int next() {
    return counter.incrementAndGet();
  }
}
