/*
 * Exposes one named Java object through the DataProvider interface. Boolean, string and
 * child-provider reads first report the object and its class to DataProvisionMetaDataCollector,
 * then convert it. Child lookups wrap the object with ReflectiveDataProvider.getInstance. When
 * that returns a collection or array provider, counts and indexed access are forwarded to its
 * "$current" key, so the single key behaves as a list. The forgiving flag is passed unchanged to
 * every wrapper it creates.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KeyedReflectiveDataProvider implements DataProvider, Serializable {

	/**
	 * Holds exactly one entry, the one put by the constructor; no other method adds to it, and the
	 * value may be null.
	 */
	private final HashMap objectMap = new HashMap();
	/**
	 * Passed through to ReflectiveDataProvider.getInstance, which decides what it means.
	 */
	private final boolean forgiving;


	public KeyedReflectiveDataProvider( String key, Object o, boolean forgiving ) {
		objectMap.put( key, o );
		this.forgiving = forgiving;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getBoolean(String)
	 */
	public boolean getBoolean( String key ) {
		Object o = objectMap.get( key );
		if (o == null)
			return false;
		Class objectClass = o.getClass();
		DataProvisionMetaDataCollector.set( o, objectClass, objectClass, o );
		// Converts by text: only an object whose String.valueOf is "true", in any case, gives
		// true. For example, Boolean.TRUE and "TRUE" give true, while Integer 1 gives false.
		return Boolean.valueOf( String.valueOf( o ) ).booleanValue();
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProvider(String, int)
	 */
	public DataProvider getDataProvider( String key, int index ) {
		Object o = objectMap.get( key );
		if (o == null)
			return null;
		Class objectClass = o.getClass();
		DataProvisionMetaDataCollector.set( o, objectClass, objectClass, o );
		// For an object that is not list-like, the index is ignored and the wrapper of the whole
		// object is returned. For collection and array wrappers, the index picks the element.
		DataProvider dp = ReflectiveDataProvider.getInstance( o, forgiving );
		if (dp != null
				&& (ReflectiveCollectionDataProvider.class.isAssignableFrom( dp.getClass() )
						|| ReflectiveArrayDataProvider.class.isAssignableFrom( dp.getClass() ))) {
			dp = dp.getDataProvider( "$current", index );
		}
		return dp;
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(String)
	 */
	public int getDataProviderCount( String key ) {
		// A missing or null value counts 0, a plain object counts 1, and a collection or array
		// counts its elements through the wrapper. No metadata is recorded here, unlike the other
		// reads.
		Object o = objectMap.get( key );
		if (o == null)
			return 0;
		DataProvider dp = ReflectiveDataProvider.getInstance( o, forgiving );
		if (dp != null
				&& (ReflectiveCollectionDataProvider.class.isAssignableFrom( dp.getClass() )
						|| ReflectiveArrayDataProvider.class.isAssignableFrom( dp.getClass() ))) {
			return dp.getDataProviderCount( "$current" );
		}
		return 1;
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#getImage(String)
	 */
	public InputStream getImage( String key ) {
		Object o = objectMap.get( key );
		// The same stream instance is returned on every call, so data one reader consumes is gone
		// for the next.
		if (o instanceof InputStream) {
			return (InputStream)o;
		} else {
			return null;
		}
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#getString(String)
	 */
	public String getString( String key ) {
		Object o = objectMap.get( key );
		Class objectClass = o == null ? null : o.getClass();
		// Metadata is recorded even when the value is null; in that case the class passed is null
		// as well.
		DataProvisionMetaDataCollector.set( o, objectClass, objectClass, o );
		if (o != null)
			return String.valueOf( o );
		return null;
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#hasBooleanKey(String)
	 */
	public boolean hasBooleanKey( String key ) {
		// The has*Key checks other than hasImageKey look only at the key, not at the value's type.
		// They return true even when the stored value is null.
		return objectMap.containsKey( key );
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(String)
	 */
	public boolean hasDataProviderKey( String key ) {
		return objectMap.containsKey( key );
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#hasImageKey(String)
	 */
	public boolean hasImageKey( String key ) {
		return objectMap.containsKey( key ) && objectMap.get( key ) instanceof InputStream;
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#hasStringKey(String)
	 */
	public boolean hasStringKey( String key ) {
		return objectMap.containsKey( key );
	}


	/**
	 * List the data in this KeyedReflectiveDataProvider
	 * 
	 * @return a string giving the result of the data population
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The header line has the class name and identity hash. Values are printed through
		// getString, which also records metadata for each one.
		sb.append( getClass().getName() ).append( '@' ).append( System.identityHashCode( this ) ).append( '\n' );

		if (objectMap == null || objectMap.isEmpty()) {
			sb.append( "<empty>\n" );
			return sb.toString();
		}

		Map.Entry entry;
		Object key;
		Object value;

		for( Iterator it = objectMap.entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry)it.next();
			key = entry.getKey();
			value = entry.getValue();
			sb.append( "   " ).append( key ).append( ":" );
			if (value instanceof DataProvider) {
				sb.append( "<DP>" );
			} else {
				sb.append( getString( String.valueOf( key ) ) );
			}
			sb.append( '\n' );
		}

		return sb.toString();
	}


	/**
	 * @see com.lanrarix.template.population.DataProvider#toStringPretty()
	 */
	public String toStringPretty() {
		StringBuffer sb = new StringBuffer();

		// Returns an empty string for no data, where toString prints "<empty>".
		if (objectMap == null || objectMap.isEmpty()) {
			return sb.toString();
		}

		Map.Entry entry;
		Object key;
		Object value;

		for( Iterator it = objectMap.entrySet().iterator(); it.hasNext(); ) {
			entry = (Map.Entry)it.next();
			key = entry.getKey();
			value = entry.getValue();
			sb.append( "   " ).append( key ).append( ":" );
			if (value instanceof DataProvider) {
				sb.append( ((DataProvider)value).toStringPretty() );
			} else if (value != null && value.getClass().isArray()) {
				// Wrapping the array in a one-element Object[] lets deepToString handle primitive
				// arrays too; the substring then strips the extra outer brackets. For example,
				// int[]{1,2} gives "[[1, 2]]" and then "[1, 2]".
				String s = Arrays.deepToString( new Object[] { value } );
				sb.append( s.substring( 1, s.length() - 1 ) );
			} else if (value instanceof Collection) {
				// Nested arrays inside the collection are expanded by deepToString.
				sb.append( Arrays.deepToString( ((Collection)value).toArray() ) );
			} else {
				sb.append( getString( String.valueOf( key ) ) );
			}
			sb.append( '\n' );
		}

		return sb.toString();
	}
}
