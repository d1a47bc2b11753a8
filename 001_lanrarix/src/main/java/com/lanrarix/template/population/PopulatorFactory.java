/*
 * Hands out populator workers from one static pool, caps how many are requested per calendar day,
 * and exposes a shared expression evaluator. initialise reads the worker class and pool sizes from
 * DMProperties, builds the pool and the evaluator provider, and turns a throttle level into the
 * daily limit. It must succeed before getPopulator or getExpressionEvaluator are used, since both
 * dereference the static fields without checks. Each getPopulator is paired with returnPopulator,
 * and release shuts the pool down.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.Template;
import com.lanrarix.template.analysis.structure.ExpressionEvaluatorProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.impl.DataWorkerPool;
import com.lanrarix.util.pipeline.impl.DataWorkerPoolException;

import java.util.Calendar;

import com.lanrarix.template.analysis.jeval.Evaluator;

public class PopulatorFactory
{

	private static final Logger log = LogManager.getLogger(PopulatorFactory.class);

	private static final DailyCounter DAILY_COUNTER = new DailyCounter();

	private static String ODF_POPULATOR_CLASS;

	private static int POOL_INITIAL_SIZE;

	private static int POOL_MAX_SIZE;

	private static DataWorkerPool DATA_WORKER_POOL;

	private static boolean throttled;

	private static ExpressionEvaluatorProvider EXPRESSION_EVALUATOR_PROVIDER;

	public static DataWorker getPopulator(
		Template template, DataProvider dp)
		throws PopulationException
	{
		DataWorker worker = null;

		// The cap is checked before the pool is asked. A request over the cap throws without
		// touching the pool, and a request that then fails to get a worker still counts towards
		// the day's total.
		DAILY_COUNTER.bump();

		try
		{
			worker = DATA_WORKER_POOL.getDataWorker();
		}
		catch (DataWorkerPoolException dwpe)
		{
			// A pool failure is only logged, so the caller receives null instead of an exception.
			log.error("Error getting a populator from the pool", dwpe);
		}

		return worker;
	}

	public static void returnPopulator(DataWorker dw)
	{
		if (dw != null)
		{
			// Once release has cleared the pool there is nowhere to hand the worker back, so it is
			// shut down instead.
			if (DATA_WORKER_POOL == null)
			{
				dw.shutdown();
			}
			else
			{
				DATA_WORKER_POOL.returnDataWorker(dw);
			}
		}
	}

	public static void initialise(int throttleLevel) 
		throws PopulatorFactoryException
	{

		ODF_POPULATOR_CLASS = 
			DMProperties.getString("lanrarix.odf.populator.class");
		POOL_INITIAL_SIZE = 
			DMProperties.getInt("lanrarix.data.worker.pool.size.initial");
		POOL_MAX_SIZE = DMProperties.getInt(
			"lanrarix.data.worker.pool.size.max");

		try
		{
			// The populator class is loaded by name from the property, so a wrong value surfaces
			// as a wrapped ClassNotFoundException.
			DATA_WORKER_POOL =
				new DataWorkerPool(
					Class.forName(ODF_POPULATOR_CLASS),
					POOL_INITIAL_SIZE,
					POOL_MAX_SIZE);
		}
		catch (DataWorkerPoolException dwpe)
		{
			throw new PopulatorFactoryException("Data Worker Pool was not initialised properly", dwpe); 
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new PopulatorFactoryException("Data Worker Pool was not initialised properly", cnfe); 
		}
		
		boolean throttledFlag;
		try
		{
			String expressionProviderClass = 
				DMProperties.getString("lanrarix.odf.populator.expression.provider.class");
			   
			EXPRESSION_EVALUATOR_PROVIDER = 
				(ExpressionEvaluatorProvider) 
						Class.forName(expressionProviderClass).newInstance();
			
			throttledFlag = (throttleLevel != 0);
		}
		catch (InstantiationException e)
		{
			throw new PopulatorFactoryException("Unable to instantiate the expression provider", e); 
		}
		catch (IllegalAccessException e)
		{
			throw new PopulatorFactoryException("Unable to instantiate the expression provider", e); 
		}
		catch (ClassNotFoundException e)
		{
			throw new PopulatorFactoryException("Unable to instantiate the expression provider", e); 
		}
		// throttled is assigned only after the provider was built, so a failed initialise leaves
		// the previous value in place.
		throttled = throttledFlag;
		
		// Level 1 gives 500 documents a day and level 2 gives 200. Level 0, and any other level,
		// keeps -1, which DailyCounter reads as no limit.
		int dailyLimit = -1;
		if (throttleLevel == 0)
			dailyLimit = -1;
		else if (throttleLevel == 1)
			dailyLimit = 500;
		else if (throttleLevel == 2)
			dailyLimit = 200;
		DAILY_COUNTER.setDailyLimit(dailyLimit);
	}

	public static boolean isThrottled()
	{
		return throttled;
	}

	public static void release()
	{

		if (DATA_WORKER_POOL != null)
		{
			DATA_WORKER_POOL.shutdown();
			DATA_WORKER_POOL = null;
		}

		ODF_POPULATOR_CLASS = null;
		POOL_INITIAL_SIZE = 0;
		POOL_MAX_SIZE = 0;
	}

	/**
	 * Counts requests against a limit per day of the year, and sets the counter back to zero when
	 * the day read from the clock differs from the last one seen.
	 */
	private static class DailyCounter
	{
		private volatile long counter;

		private volatile int limit;

		private final Calendar cal =
			Calendar.getInstance();

		private int prevDay = cal.get(Calendar.DAY_OF_YEAR);

		private void bump() throws PopulationException
		{
			// -1 limit means no limiting ie unrestricted
			if (limit == -1)
			{
				return;
			}

			cal.setTimeInMillis(System.currentTimeMillis());
			int thisDay = cal.get(Calendar.DAY_OF_YEAR);

			if (thisDay != prevDay)
			{
				// New day, reset counter
				counter = 0;
				prevDay = thisDay;
			}

			// A PopulationException is raised once the limit has been reached.
			if (counter < limit)
			{
				// With a limit of 200, the counter climbs from 0 to 200 over the first 200 calls,
				// and the 201st call of the same day finds counter equal to limit and throws.
				counter++;
			}
			else
			{
				throw new PopulationException("Daily Document Limit Reached based on license: " + limit);
			}
		}

		public void setDailyLimit(int limit)
		{
			this.limit = limit;
		}
	}
	
	public static class PopulatorFactoryException extends Exception
	{
		public PopulatorFactoryException() 
		{
			super();
		}
		
		public PopulatorFactoryException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public PopulatorFactoryException(String message)
		{
			super(message);
		}
		
		public PopulatorFactoryException(Throwable cause)
		{
			super(cause);
		}
	}
	
	/**
	 * Returns the ExpressionEvaluator to use when processing embedded expression
	 * syntax. 
	 */
	public static Evaluator getExpressionEvaluator()
	{
		return EXPRESSION_EVALUATOR_PROVIDER.getEvaluator();
	}
}
