/*
 * Runs periodic tasks on a fixed-size pool of named threads. It catches exceptions from each run,
 * so one failed run does not end its schedule.
 */
package com.me.itomagent.remotecollector.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleManager {

	private static Logger logger = Logger.getLogger(ScheduleManager.class.getName());
	private final String name;
	private final ScheduledThreadPoolExecutor executor;

	public ScheduleManager(String name, int threadPoolSize) {
		this.name = name;
		AtomicInteger threadCount = new AtomicInteger();
		// Thread names are the manager's name plus a counter starting at 1, so a manager named
		// poll makes poll-1, poll-2.
		executor = new ScheduledThreadPoolExecutor(threadPoolSize, task -> new Thread(task, name + "-" + threadCount.incrementAndGet()));
	}

	// A task that throws is logged and runs again at its next period.
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period) {
		return executor.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Task of scheduler " + name + " failed", e);
			}
		}, initialDelay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops new scheduling, and by the executor's default policy also cancels the periodic tasks.
	 */
	public void shutdown() {
		executor.shutdown();
	}
}
