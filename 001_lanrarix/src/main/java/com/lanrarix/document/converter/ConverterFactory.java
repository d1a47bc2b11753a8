package com.lanrarix.document.converter;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.impl.DataWorkerPool;
import com.lanrarix.util.pipeline.impl.DataWorkerPoolException;

/**
 * Factory for getting document converters
 */
public class ConverterFactory
{
	private static final Logger log = LogManager.getLogger( ConverterFactory.class );
	
	private static String ODF_CONVERTER_CLASS;
	private static int POOL_INITIAL_SIZE;
	private static int POOL_MAX_SIZE;
	private static DataWorkerPool DATA_WORKER_POOL;
	private static Throttle throttle;

	/**
	 * Get a converter.
	 */
	public static DataWorker getConverter()
	{
		// Runs before a worker is taken and may sleep the calling thread.
		if( throttle != null ) 
			throttle.go();
		
		DataWorker worker = null;
		
		try
		{
			// initialise must have run first. On a pool error this logs and returns null, so
			// callers must handle null.
			worker = DATA_WORKER_POOL.getDataWorker();
		}
		catch( DataWorkerPoolException dwpe )
		{
			log.error( "Error getting a converter from the pool", dwpe );
		}
		return worker;
	}
	
	/**
	 * bump up the internal count of renders - this is used by the throttle.
	 * Getting a converter bumps the count by one. For documents
	 * that render many sub-pieces, bumping should represent how many sub-pieces. 
	 * 
	 */
	static public void addRenderCount(int n)
	{
		if( throttle != null ) 
		{
			throttle.bump(n);
		}
	}

	/**
	 * Frees a DataWorker that is not used
	 */
	public static void returnConverter( DataWorker dw )
	{
		if( dw != null )
		{
			// After release the pool is gone, so a worker handed back is shut down instead.
			if( DATA_WORKER_POOL == null )
			{
				dw.shutdown();
			}
			else
			{
				DATA_WORKER_POOL.returnDataWorker( dw );
			}
		}
	}

	/**
	 * Initialise the OdfConverter pool.
	 * 
	 * @param throttleLevel level of throttling - 0 means no throttle. 
	 * @throws ConverterFactoryException
	 */
	public static void initialise(int throttleLevel) throws ConverterFactoryException
	{
		ODF_CONVERTER_CLASS = DMProperties.getString( "lanrarix.odf.converter.class" );
		POOL_INITIAL_SIZE = DMProperties.getInt( "lanrarix.data.worker.pool.size.initial" ); 
		POOL_MAX_SIZE = DMProperties.getInt( "lanrarix.data.worker.pool.size.max" );
		
		try
		{
			DATA_WORKER_POOL = new DataWorkerPool(
				Class.forName( ODF_CONVERTER_CLASS ),
				POOL_INITIAL_SIZE, POOL_MAX_SIZE );
		}
		catch( DataWorkerPoolException dwpe )
		{
			throw new ConverterFactoryException(
					"Data Worker Pool was not initialised properly", dwpe );
		}
		catch( java.lang.ClassNotFoundException cnfe )
		{
			throw new ConverterFactoryException(
					"Data Worker Pool was not initialised properly", cnfe );
		}
		
		// 0 disables throttling. 1 allows 5 calls per 60 seconds with a 5 second delay. Any other
		// value allows 3 calls with a 10 second delay.
		if(throttleLevel == 0)
		{
			throttle = null;
		}
		else if(throttleLevel == 1)
		{
			throttle = new Throttle(5, 60000, 5000); // nCalls, period, penalty
		}
		else
		{
			throttle = new Throttle(3, 60000, 10000); // nCalls, period, penalty
		}		
	}
	
	/**
	 * Called during shutdown
	 */
	public static void release()
	{
		if( DATA_WORKER_POOL != null )
		{
			DATA_WORKER_POOL.shutdown();
			DATA_WORKER_POOL = null;
		}
		ODF_CONVERTER_CLASS = null;
		POOL_INITIAL_SIZE = 0;
		POOL_MAX_SIZE = 0;	
		throttle = null;
	}
	
	private static class Throttle {
		private static final Logger log = LogManager.getLogger(Throttle.class);
		
		private final int limitPerPeriod;
		private final long periodInMillis;
		private final long delayWhenThrottled;
		private int nCalls;
		private long periodStart;
		private boolean throttled;
		
		
		/**
		 * @param limitPerPeriod nCalls allowed before the throttle is applied.
		 * @param millisecondsPerPeriod Period of time (roughly) in which the call count is reset
		 * @param millisecondsDelayWhenThrottled amount of delay that is applied if and only if the user exceeds the throttle level.
		 */
		public Throttle(int limitPerPeriod, long millisecondsPerPeriod, long millisecondsDelayWhenThrottled) {
			this.limitPerPeriod = limitPerPeriod;
			this.periodInMillis = millisecondsPerPeriod;
			this.delayWhenThrottled = millisecondsDelayWhenThrottled;
		}


		/**
		 * Counts toward the limit checked on the next go call.
		 */
		public void bump(int n)
		{
			nCalls+=n;
		}

		/**
		 * The window starts at the first call. When the count passes the limit the throttle turns
		 * on without delaying that call. Every later call inside the window sleeps, and the first
		 * call after the window resets it. For example at level 1, calls 1 to 5 pass, the 6th
		 * turns the throttle on, and a 7th within 60 seconds sleeps 5 seconds.
		 */
		public synchronized void go() {
			// bump up the number of calls 
			bump(1);
			
			if (throttled)
			{
				long now = System.currentTimeMillis();
				if (now - periodStart > periodInMillis)
				{
					throttled = false;
					nCalls = 0;
					periodStart = now;
				}
				else
				{
					try
					{
						Thread.sleep(delayWhenThrottled);
					}
					catch(InterruptedException ie)
					{
						// An interrupt ends the delay early and the call proceeds.
						;
					}
				}
			}
			else
			{
				if (nCalls > limitPerPeriod)
				{
					periodStart = System.currentTimeMillis();
					throttled = true;
					log.info("Performance limitation activated for the next "
							+ (int) (periodInMillis / 1000)
							+ " seconds.  To remove the throttle purchase a license from http://www.licensing.example");
				}
				else if (nCalls == 1)
				{
					periodStart = System.currentTimeMillis();
				}
				else
				{
					// When the window has expired, the count restarts at 0 and the current call is
					// not counted.
					long now = System.currentTimeMillis();
					if (now - periodStart > periodInMillis)
					{
						periodStart = now;
						nCalls = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Wrapper exception
	 */
	public static class ConverterFactoryException extends Exception
	{
		public ConverterFactoryException()
		{
			super();
		}
		public ConverterFactoryException(String message, Throwable cause)
		{
			super(message, cause);
		}
		public ConverterFactoryException(String message)
		{
			super(message);
		}
		public ConverterFactoryException(Throwable cause)
		{
			super(cause);
		}
	}
	
}
