/*
 * Lazily created process-wide thread pool for background jobs, wrapping a ThreadPoolExecutor with
 * a bounded queue. Adapters queue ImageLoader jobs here and remove them again when rows are
 * recycled.
 */
package com.welnotro.store.adapter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkerPool {

	private ThreadPoolExecutor PoolExecutor;

	public static WorkerPool wPool = null;

	/**
	 * Synchronized, so concurrent first calls still create exactly one instance.
	 */
	public static synchronized WorkerPool getInstance() {

		if (wPool == null) {
			wPool = new WorkerPool();
		}
		return wPool;
	}

	private WorkerPool() {
		// Two core threads, up to four, idle extras ending after 3000 ms, 1000 queued tasks.
		// Threads beyond the core are only started once the queue is full; with four busy and the
		// queue full, the default policy throws RejectedExecutionException.
		PoolExecutor = new ThreadPoolExecutor(2, 4, 3000,
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));
	}

	public Future<?> submit(Runnable task) {
		return PoolExecutor.submit(task);
	}

	public void execute(WorkRunnable command) {
		PoolExecutor.execute(command);
	}

	public void shutdown() {
		PoolExecutor.shutdown();
	}

	/**
	 * cancel reaches a job that is already running; the executor remove only drops it if still
	 * queued.
	 */
	public void remove(WorkRunnable task) {
		task.cancel();
		PoolExecutor.remove(task);
	}

	public void execute(Runnable task) {
		PoolExecutor.execute(task);
	}

	public void remove(Runnable task) {
		PoolExecutor.remove(task);
	}

}
