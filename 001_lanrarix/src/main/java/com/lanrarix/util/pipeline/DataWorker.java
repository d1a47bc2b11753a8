package com.lanrarix.util.pipeline;

import java.io.IOException;

/**
 * Processes queued {@link DataTask}s.
 */
public interface DataWorker {

	/**
	 * Queues a task for processing.
	 *
	 * @throws InvalidDataTaskException if this worker cannot process the task
	 */
	void addTask(DataTask dataTask) throws InvalidDataTaskException, IOException;

	/**
	 * Stops the worker.
	 */
	void shutdown();
}
