/*
 * Wraps a Collection as a DataProvider, giving template fields indexed access to its elements plus
 * size, emptiness and index-of queries. A Collection has no get(int), so getDataProvider walks a
 * saved iterator and remembers its position; that iterator state is kept between calls on the same
 * instance, and requests in ascending index order cost one step each. Index-of works only on a
 * List, and it takes its search term from the metadata returned by
 * DataProvisionMetaDataCollector.get() rather than from fieldName.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.DataProviderUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ReflectiveCollectionDataProvider extends ReflectiveDataProvider
{
	
	private static final Logger log =
		LogManager.getLogger(ReflectiveCollectionDataProvider.class);

	/**
	 * Collections don't allow random access, so we use an Iterator
	 * to partially overcome this.  For repetitive calls to getDataProvider(),
	 * we don't have to keep getting a new Iterator, which reduces some overhead.
	 * So we save the last index used to get the correct behaviour.
	 */
	private Iterator iterator;

	/**
	 * Position of the element the iterator last returned; set to -1 whenever a new iterator is
	 * made.
	 */
	private int iteratorIdx;
	
	protected Collection delegateCollection;

	protected ReflectiveCollectionDataProvider(Object delegate, boolean forgiving, DataFormatManager dataFormatManager)
	{
		super(delegate, forgiving, dataFormatManager);
		this.delegateCollection = (Collection)delegate;
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String, int)
	 */
	public DataProvider getDataProvider(String fieldName, int idx)
	{
		logCall(log, "getDataProvider", fieldName, idx);

		int size = -1;
		
		if (delegateCollection != null)
		{
			size = delegateCollection.size();
			// Only the upper bound is checked; for a two-element collection, idx 2 throws.
			if (idx >= size)
			{
				throw new IndexOutOfBoundsException( reflectedDelegateClass.getName() 
						+ ":" + reflectedDelegate.hashCode() 
						+ " Index:" + idx + ", Size:" + size);
			}
			
			// initialize the Iterator on the first attempt, save refreshing it each repeated call to this method.
			if (iterator == null || idx <= iteratorIdx)
			{
				// An iterator cannot move backwards, so it is rebuilt when none exists or when idx
				// is at or behind the saved position. Asking for the same index twice therefore
				// also rebuilds it.
				iterator = delegateCollection.iterator();
				iteratorIdx = -1;
			}
	
			Object delegate = null;
			// Tracing calls for idx 0, 1, 0: the first call makes an iterator and steps once to
			// position 0. The second keeps it and steps once to 1. The third finds 0 <= 1,
			// rebuilds the iterator and steps once again.
			while (iteratorIdx < idx && iteratorIdx < size)
			{
				delegate = iterator.next();
				iteratorIdx++;
			}

			// A null element at idx gives null here, the same result as a null collection.
			if (delegate != null)
			{
				return getInstance(delegate, forgiving, dataFormatManager);
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(java.lang.String)
	 */
	public int getDataProviderCount(String fieldName)
	{
		logCall(log, "getDataProviderCount", fieldName);

		return delegateCollection == null ? 0 : delegateCollection.size();
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(java.lang.String)
	 */
	public boolean hasDataProviderKey(String fieldName)
	{
		logCall(log, "hasDataProviderKey", fieldName);

		return delegateCollection != null;
	}

	/** 
	 * @see com.lanrarix.template.population.DataProvider#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String fieldName)
	{
		logCall(log, "getBoolean", fieldName);
		
		if (DataProviderUtilities.isCallForIsEmpty(fieldName))
		{
			if (delegateCollection == null)
				return true;
			else
				return delegateCollection.isEmpty();
		}
		else
			return false;
	}

	 /* 
	  * @see com.lanrarix.template.population.DataProvider#getImage(java.lang.String)
	  */
	public InputStream getImage(String fieldName)
	{
		logCall(log, "getImage", fieldName);
		
		return null;
	}

	/* 
	 * @see com.lanrarix.template.population.DataProvider#getString(java.lang.String)
	 */
	public String getString(String fieldName)
	{
		logCall(log, "getString", fieldName);
		
		if (DataProviderUtilities.isCallForSize(fieldName))
		{
			if (delegateCollection == null)
				return "0";
			else
				return Integer.toString(delegateCollection.size());
		}
		else if (DataProviderUtilities.isCallForIsEmpty(fieldName))
		{
			if (delegateCollection == null)
				return Boolean.toString(true);
			else
				return Boolean.toString( delegateCollection.isEmpty() );
		}
		else if (DataProviderUtilities.isCallForIndexOf(fieldName))
		{
			if (delegateCollection != null
					&& delegateCollection instanceof List)
			{
				// This branch depends on metadata having been set before getString is called. If
				// it is missing, or it yields no lookup term, an IllegalStateException is thrown.
				if ( DataProvisionMetaDataCollector.get() == null )
				{
					throw new IllegalStateException("Unexpected error - no meta data");
				}
				ParsedField.NameTerm term = 
					DataProvisionMetaDataCollector.get().getNameTerm();
				
				String lookup = DataProviderUtilities.getIndexOfTerm(term.getFullTerm());
				if ( lookup == null )
					throw new IllegalStateException("Unexpected error - no lookup term");
				
				// List.indexOf compares by equals, so only elements equal to the String term
				// match. For ["x","y"] and a term "y" the result is "1"; no match gives "-1".
				return String.valueOf(((List)delegateCollection).indexOf(lookup));
			}
			else
				return "-1";
		}
		else
			return delegateCollection == null ? null : delegateCollection.toString();
	}

	 /* 
	  * @see com.lanrarix.template.population.DataProvider#hasBooleanKey(java.lang.String)
	  */
	public boolean hasBooleanKey(String fieldName)
	{
		logCall(log, "hasBooleanKey", fieldName);
		
		// No overloading for booleans.
		return DataProviderUtilities.isCallForIsEmpty(fieldName);
	}

	/* 
	 * @see com.lanrarix.template.population.DataProvider#hasImageKey(java.lang.String)
	 */
	public boolean hasImageKey(String fieldName)
	{
		logCall(log, "hasImageKey", fieldName);
		
		// Unlike the array provider, no field name is treated as an image key here.
		return false;
	}

 /* 
	 * @see com.lanrarix.template.population.DataProvider#hasStringKey(java.lang.String)
	 */
	public boolean hasStringKey(String fieldName)
	{
		logCall(log, "hasStringKey", fieldName);
		
		return true;
	}
	
	/**
	 * Returns the collection's contents via Arrays.deepToString(). 
	 */
	public String toStringPretty()
	{
		// toArray copies the elements into an array so that deepToString can expand any nested
		// arrays among them.
		if (delegateCollection != null)
			return Arrays.deepToString(delegateCollection.toArray());
		return null;
	}
}
