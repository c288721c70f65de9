/*
 * Runs tasks on a single process-wide pool and lets the caller wait for all of them, then rethrow
 * the first failure. Pool size comes from the singer.target.threads environment variable, read
 * once when the class is first used. The pool has one worker fewer than that number and a queue of
 * the same length. When workers and queue are full, the caller-runs policy runs the task on the
 * submitting thread, which holds the producer back instead of letting the queue grow. join shuts
 * the pool down, so every execute call must come before it.
 */
package nl.talrivel.singer.target;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import nl.talrivel.singer.Application;

import org.apache.commons.lang3.StringUtils;

public class BlockingThreadExecutor {

	private static BlockingThreadExecutor instance = new BlockingThreadExecutor();
	
	public static BlockingThreadExecutor getInstance() {
		return instance;
	}

	private ExecutorService executor;

	private final AtomicReference<Throwable> failure = new AtomicReference<>();
	
	private BlockingThreadExecutor() {
		int numberOfThreads = 1;
		String threads = System.getenv("singer.target.threads");
		if(!StringUtils.isEmpty(threads)) {
			// A non-numeric value throws here, which makes the class fail to initialise.
			numberOfThreads = Integer.parseInt(threads);
		}
	
		// Unset, zero or negative values become 2, so there is always at least one worker.
		if(numberOfThreads <= 1) {
			numberOfThreads = 2;
		}
		
		// One slot is left for the submitting thread: for example, 4 gives 3 workers and a queue
		// of 3.
		int numberOfThreadsExcludingCurrent = numberOfThreads - 1;
		
		BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<>(numberOfThreadsExcludingCurrent);
		RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();

		executor = new ThreadPoolExecutor(numberOfThreadsExcludingCurrent, numberOfThreadsExcludingCurrent, 0L,
				TimeUnit.MILLISECONDS, blockingQueue, rejectedExecutionHandler);

		Application.log("Using threadpool of " + numberOfThreads);
	}
	
	public void execute(Runnable runnable) {
		// The first exception thrown by a task is kept and rethrown by join.
		executor.submit(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				// Only the first failure is stored; later ones are dropped.
				failure.compareAndSet(null, e);
			}
		});
	}
	
	public void join() {
		try {
			Application.log("Joining " + this.getClass().getSimpleName());
			executor.shutdown();
			// If the 24-hour wait runs out, it returns false and join goes on to the failure check
			// anyway.
			executor.awaitTermination(24, TimeUnit.HOURS);
			if (failure.get() != null) {
				throw new RuntimeException(failure.get().getMessage(), failure.get());
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
}
