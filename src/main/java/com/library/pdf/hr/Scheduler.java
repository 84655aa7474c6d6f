package com.library.pdf.hr;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Scheduler {
  private static final int CORE_POOL_SIZE = 2;
  private static final int MAX_POOL_SIZE = 4;

  private PausableThreadPoolExecutor executor;
  private LinkedBlockingQueue<Runnable> queue;

  public Scheduler() {
    queue = new LinkedBlockingQueue<>();
    executor = new PausableThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, queue);
  }

  public void schedule(Runnable runnable) throws OutOfMemoryError {
    if (executor != null) {
      executor.execute(runnable);
    }
  }

  public void pause() {
    if (executor != null) {
      executor.pause();
    }
  }

  public void resume() {
    if (executor != null) {
      executor.resume();
    }
  }

  /**
   * Only queued tasks are dropped; tasks already running continue.
   */
  public void clear() {
    if (queue != null) {
      queue.clear();
    }
  }

  /**
   * Size is clamped to 0..2 for core and 0..4 for max, e.g. 3 gives core 2 and max 3. A larger max
   * is set first, as core may not exceed it; else core is, so if the max call throws, core stays
   * changed.
   */
  public void setPoolSize(int size) {
    if (executor != null) {
      try {
        if (size > executor.getMaximumPoolSize()) executor.setMaximumPoolSize(Math.min(size, MAX_POOL_SIZE));
        executor.setCorePoolSize(Math.min(Math.max(size, 0), CORE_POOL_SIZE));
        executor.setMaximumPoolSize(Math.min(Math.max(size, 0), MAX_POOL_SIZE));
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean isEmpty() {
    if (queue != null) {
      return queue.isEmpty();
    }
    return true;
  }
}
