/*
 * Buffers poll results in named in-memory queues and has one scheduler per queue send that queue's
 * whole contents as a single batch. Only the "spoll_bulk_data" queue exists, and the private
 * constructor creates it the first time getInstance runs. Callers then push items with addToQueue,
 * and processQueue drains them on the timer. SCHEDULERS and QUEUES are static, and every create,
 * add, drain and shutdown runs under LOCK, so a drain never interleaves with an add.
 */
package com.me.itomagent.minipoller.poll;

import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PollDataHandler {

	private static final Map<String, ScheduleManager> SCHEDULERS = new ConcurrentHashMap<>();
	private static final Map<String, Queue<Object>> QUEUES = new ConcurrentHashMap<>();
	private static final Object LOCK = new Object();
	private static PollDataHandler pollDataHandler = null;

	private PollDataHandler() {
		// Two threads; the first drain runs 60000 ms after creation and then every 30000 ms.
		createScheduler("spoll_bulk_data", 2, 60000, 30000, () -> processQueue("spoll_bulk_data", "DEVICE_BULKPOLL"));
	}

	public synchronized static PollDataHandler getInstance() {
		if (pollDataHandler == null) {
			pollDataHandler = new PollDataHandler();
		}
		return pollDataHandler;
	}

	private void createScheduler(String name, int threadPoolSize, long initialDelay, long period, Runnable loader) {
		try {
			synchronized (LOCK) {
				// A repeated name returns here, so each name gets its queue and shutdown hook only
				// once.
				if (SCHEDULERS.containsKey(name)) {
					return;
				}
				ScheduleManager scheduler = new ScheduleManager(name, threadPoolSize);
				scheduler.scheduleAtFixedRate(loader, initialDelay, period);
				SCHEDULERS.put(name, scheduler);
				QUEUES.put(name, new ConcurrentLinkedQueue<>());
				Runtime.getRuntime().addShutdownHook(new Thread(this::shutDownAllSchedulers));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void addToQueue(String name, Object object) {
		try {
			synchronized (LOCK) {
				Queue<Object> queue = QUEUES.get(name);
				if (queue != null) {
					queue.add(object);
				} else {
					// The catch below wraps this, so callers see a RuntimeException for an unknown
					// name.
					throw new IllegalArgumentException("No queue found for scheduler with name " + name);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void processQueue(String schedulerName, String streamType) {
		try {
			synchronized (LOCK) {
				Queue<Object> queue = QUEUES.get(schedulerName);
				if (queue == null || queue.isEmpty()) {
					return;
				}
				List<Object> items = new ArrayList<>();
				// Every item queued up to this point goes out in one sendData call.
				while (!queue.isEmpty()) {
					items.add(queue.poll());
				}
				try {
					ObjectHolder.getServerCommAPI().sendData(items, 4, 1, "POLL_DATA", streamType, schedulerName);
				} catch (Exception e) {
					// The queue is empty here and addToQueue waits on LOCK, so the failed batch
					// goes back in its original order and the next timer run retries it.
					queue.addAll(items);
					throw e;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void shutDownAllSchedulers() {
		synchronized (LOCK) {
			for (ScheduleManager scheduler : SCHEDULERS.values()) {
				scheduler.shutdown();
			}
		}
	}
}
