package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataWorker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of DataWorker objects.
 * <p>
 * Access to the pool is synchronized, so it may be shared between threads.
 */
public class DataWorkerPool {
	private static final Logger log = LogManager.getLogger(DataWorkerPool.class);
	
	/**
	 * Must have an accessible no-argument constructor and implement DataWorker, since every
	 * instance is created by reflection.
	 */
	private final Class dataWorkerClass;
	private final int maxSize;
	
	/**
	 * A worker is in at most one list. New instances are only created when none are available, so
	 * the borrowed count is the total beyond the idle ones.
	 */
	private final ArrayList availInstances;
	private final ArrayList borrowedInstances;
	
	/**
	 * Create a new pool of data workers.
	 * @param dataWorkerClass class of the data worker instances in this pool
	 * @param initialSize number of instances created up to the maximum
	 * @param maxSize maximum number of instances in this pool
	 * @throws DataWorkerPoolException if an initial instance cannot be created
	 * @throws IllegalArgumentException if the requested initial size is larger than the
	 * maximum size.
	 */
	public DataWorkerPool(Class dataWorkerClass, int initialSize, int maxSize)
		throws DataWorkerPoolException, IllegalArgumentException {
		
		// Equal sizes are allowed. A zero or negative initial size simply creates nothing up
		// front.
		if (initialSize > maxSize) {
			throw new IllegalArgumentException("Initial size must not be larger than max size");
		}
		
		this.dataWorkerClass = dataWorkerClass;
		this.maxSize         = maxSize;
		
		this.availInstances    = new ArrayList();
		this.borrowedInstances = new ArrayList();
		
		for (int i=0;i<initialSize;i++) {
			availInstances.add(createInstance());
		}
	}
	
	/**
	 * Retrieve an instance from the pool.
	 * <p>
	 * Transfers a DataWorker object instance from the
	 * available pool to borrowed pool.  Or it creates up to
	 * the max pool size.
	 * <p>
	 * If the max instance count has been reached, and no instances
	 * available, this call will block until one becomes available.
	 * <p>
	 * @return A DataWorker object that is ready to process a task, or null
	 * if the waiting thread was interrupted.
	 * @throws DataWorkerPoolException if any problems occur instantiating
	 * the data workers
	 */
	public synchronized DataWorker getDataWorker() throws DataWorkerPoolException {
		DataWorker dataWorker = null;
		boolean createdNewDataWorker = false;
		
		try {
			// Creates at most one new worker per call, and only while fewer than maxSize are
			// borrowed. Otherwise it waits for a return.
			while (availInstances.size() == 0 && !createdNewDataWorker) {
				if (borrowedInstances.size() < maxSize) {
					dataWorker = createInstance();
					createdNewDataWorker = true;
				} else {
					// Releases the monitor so returnDataWorker can run. The loop re-checks after
					// every wake-up.
					wait();
				}
			}
			if (!createdNewDataWorker) {
				dataWorker = (DataWorker)availInstances.remove(0);
			}
			// Not reached when creation throws or the wait is interrupted, so a failed call never
			// counts against maxSize.
			borrowedInstances.add(dataWorker);
		} catch (InterruptedException ie) {
			// interrupted while waiting; no worker is handed out
		}
		
		return dataWorker;
	}
	
	/**
	 * Return the worker to the pool.
	 * <p>
	 * Move the given worker from the borrowed pool to
	 * the list of available DataWorker instances. 
	 * @param dataWorker the worker being returned
	 */
	public synchronized void returnDataWorker(DataWorker dataWorker) {
		// Workers not currently borrowed, including ones already returned or borrowed before
		// shutdown, are not added back.
		boolean removed = borrowedInstances.remove(dataWorker);
		if (removed) {
			this.availInstances.add(dataWorker);
		}
		// Wakes one waiting borrower even when nothing was added back. That borrower re-checks the
		// lists.
		notify();
	}
	
	/**
	 * Will shutdown all existing data worker instances.
	 */
	public synchronized void shutdown() {
		// Borrowed workers are shut down too. Both lists end empty, so a later return adds nothing
		// back.
		this.shutdownInstances(this.availInstances);
		this.shutdownInstances(this.borrowedInstances);
	}
	
	/**
	 * Call the DataWorker.shutdown method on each instance in the given list.
	 * @param instances the workers to shut down; the list is cleared afterwards
	 */
	private void shutdownInstances(List instances) {
		if (instances != null) {
			Iterator it = instances.iterator();
			DataWorker dataWorker = null;
			while (it.hasNext()) {
				dataWorker = (DataWorker)it.next();
				if (dataWorker != null) {
					dataWorker.shutdown();
				}
			}
			instances.clear();
		}
	}
	
	/**
	 * Use reflection to create a new instance of a data worker.
	 * Follow the JavaBeans instantiation convention so there
	 * must always be a public default (no args) constructor
	 * in the instance classes.
	 * 
	 * @return DataWorker instance
	 * @throws DataWorkerPoolException if the instance cannot be created.
	 */
	private DataWorker createInstance() throws DataWorkerPoolException {
		if (log.isDebugEnabled()) {
			log.debug("Creating a new data worker instance of type: "+this.dataWorkerClass.getName());
		}
		
		DataWorker dataWorker = null;
		try {
			// A class that does not implement DataWorker fails at the cast with
			// ClassCastException, not DataWorkerPoolException.
			Object obj = dataWorkerClass.getDeclaredConstructor().newInstance();
			dataWorker = (DataWorker)obj;
		} catch (NoSuchMethodException nsme) {
			throw new DataWorkerPoolException("Error creating new data worker instance", nsme);
		} catch (InvocationTargetException ite) {
			throw new DataWorkerPoolException("Error creating new data worker instance", ite);
		} catch (IllegalAccessException iae) {
			throw new DataWorkerPoolException("Error creating new data worker instance", iae);
		} catch (InstantiationException ie) {
			throw new DataWorkerPoolException("Error creating new data worker instance", ie);
		}
		
		return dataWorker;
	}
}
