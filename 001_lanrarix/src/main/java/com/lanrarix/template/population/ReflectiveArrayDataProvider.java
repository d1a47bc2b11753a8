/*
 * Wraps an object array as a DataProvider, so template fields can iterate its elements and ask for
 * its size, its emptiness or the position of a value. Each element is handed out as its own
 * provider through getInstance, with this provider's forgiving flag and format manager.
 * DataProviderUtilities recognises the special field names, and a null array answers size and
 * emptiness queries as if it were empty.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.DataProviderUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;
import java.util.Arrays;

public class ReflectiveArrayDataProvider extends ReflectiveDataProvider
{
	private static final Logger log =
		LogManager.getLogger(ReflectiveArrayDataProvider.class);
	
	private Object[] delegateArray;

	protected ReflectiveArrayDataProvider(Object delegate, boolean forgiving,
			DataFormatManager dataFormatManager )
	{
		super(delegate, forgiving, dataFormatManager );
		// The cast requires an Object[] delegate; a primitive array or a non-array throws
		// ClassCastException here.
		this.delegateArray = (Object[])delegate;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String, int)
	 */
	public DataProvider getDataProvider(String fieldName, int idx)
	{
		logCall(log, "getDataProvider", fieldName, idx);
		
		int size = -1;
		
		if (delegateArray != null)
		{
			size = delegateArray.length;
			// Only the upper bound is checked. For a three-element array, idx 3 throws with the
			// class name, hash code, index and size in the message.
			if (idx >= size)
			{
				throw new IndexOutOfBoundsException(
					reflectedDelegateClass.getName() + ":"
					+ reflectedDelegate.hashCode()
					+ " Index:" + idx + ", Size:" + size);
			}
			
			// fieldName is not used: the array itself is the list, and the element at idx is
			// wrapped with the same settings as this provider.
			return getInstance(delegateArray[idx], forgiving, dataFormatManager );
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(java.lang.String)
	 */
	public int getDataProviderCount(String fieldName)
	{
		logCall(log, "getDataProviderCount", fieldName);
		
		return delegateArray == null ? 0 : delegateArray.length;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(java.lang.String)
	 */
	public boolean hasDataProviderKey(String fieldName)
	{
		logCall(log, "hasDataProviderKey", fieldName);
		
		return delegateArray != null;
	}
	
	/** 
	 * @see com.lanrarix.template.population.DataProvider#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String fieldName)
	{
		logCall(log, "getBoolean", fieldName);
		
		// Only the is-empty form is answered; any other boolean field reads as false.
		if (DataProviderUtilities.isCallForIsEmpty(fieldName))
		{
			if (delegateArray == null)
				return true;
			else
				return delegateArray.length == 0;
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
			if (delegateArray == null)
				return "0";
			else
				return Integer.toString(delegateArray.length);
		}
		else if (DataProviderUtilities.isCallForIsEmpty(fieldName))
		{
			if (delegateArray == null)
				return Boolean.toString(true);
			else
				return Boolean.toString( delegateArray.length == 0 );
		}
		else if (DataProviderUtilities.isCallForIndexOf(fieldName))
		{
			String lookup;
			
			// Elements are compared by equals against the extracted String term. For {"a","b"} and
			// a term "b" the result is "1"; non-String elements never match, and the search falls
			// through to "-1".
			lookup = DataProviderUtilities.getIndexOfTerm(fieldName);
			
			if (delegateArray != null)
			{
				for (int i = 0; i < delegateArray.length; i++)
				{
					if (delegateArray[i] != null && delegateArray[i].equals(lookup))
						return String.valueOf(i);
				}
			}

			
			return "-1";
		}
		else
			return delegateArray == null ? null : delegateArray.toString();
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
		
		if ("size".equals(fieldName)
            || "size()".equals(fieldName)
            || "length".equals(fieldName)
            || "length()".equals(fieldName))
        {
            return true;
        }
        else
        {
            return false;
        }
	}

 /* 
	 * @see com.lanrarix.template.population.DataProvider#hasStringKey(java.lang.String)
	 */
	public boolean hasStringKey(String fieldName)
	{
		logCall(log, "hasStringKey", fieldName);
		
		// Every field name counts as a string key, because getString falls back to the array's own
		// toString for names it does not recognise.
		return true;
	}
	
	/**
	 * Returns the array's contents via Arrays.deepToString(). 
	 */
	public String toStringPretty()
	{
		// deepToString also expands nested arrays, so {1, {2, 3}} prints as "[1, [2, 3]]".
		if (delegateArray != null)
			return Arrays.deepToString(delegateArray);
		return null;
	}
}
