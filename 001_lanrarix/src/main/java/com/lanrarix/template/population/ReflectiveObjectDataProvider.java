package com.lanrarix.template.population;

import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ReflectiveDataProvider that uses reflection to obtain values for a given field name (or value). This is a
 * sub-classable class for more specialised behaviour.
 *
 *
 */
public class ReflectiveObjectDataProvider extends ReflectiveDataProvider {

	private static final Logger log = LogManager.getLogger( ReflectiveObjectDataProvider.class );

	/**
	 * One MethodDetails per thread is reused; each getMethodDetails call overwrites it, so read
	 * its fields before calling again.
	 */
	private static final ThreadLocal THREAD_LOCAL_INSTANCE = new ThreadLocal() {
		protected Object initialValue() {
			return new MethodDetails();
		}
	};

	protected ReflectiveObjectDataProvider( Object delegate, boolean forgiving, DataFormatManager dataFormatManager ) {
		super( delegate, forgiving, dataFormatManager );
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasBooleanKey(java.lang.String)
	 */
	public boolean hasBooleanKey( String fieldName ) {
		logCall( log, "hasBooleanKey", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try "is" form
		MethodDetails details = getMethodDetails( fieldName, "is" );
		// "is" is tried before "get", so when both isX and getX exist, isX wins.
		Method m = lookupMethod( details.methodName, details.paramTypes );
		if (m != null) {
			return true;
		}

		// otherwise try "get" form
		details = getMethodDetails( fieldName, "get" );
		m = lookupMethod( details.methodName, details.paramTypes );
		return (m != null);
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getBoolean(java.lang.String)
	 */
	public boolean getBoolean( String fieldName ) {
		logCall( log, "getBoolean", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try "is" form
		MethodDetails details = getMethodDetails( fieldName, "is" );
		Method m = lookupMethod( details.methodName, details.paramTypes );
		if (m == null) {
			// otherwise try "get" form
			details = getMethodDetails( fieldName, "get" );
			m = lookupMethod( details.methodName, details.paramTypes );
		}

		if (m == null && !this.forgiving) {
			throw new DataProvisionNotFoundException( "Cannot find method \"" + getMethodDetails( fieldName, "is" ).methodName + "\" or method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ")", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (m != null) {
			Object data = getValueFromDelegate( m, details.params );
			if (data != null) {
				// Only a Boolean true counts; any other value, such as the String "true", gives
				// false.
				return Boolean.TRUE.equals( data );
			}
		}

		return false;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(java.lang.String)
	 */
	public boolean hasDataProviderKey( String fieldName ) {
		logCall( log, "hasDataProviderKey", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try a "get"
		MethodDetails details = getMethodDetails( fieldName, "get" );
		// Only the "get" form is checked, and any return type counts.
		Method m = lookupMethod( details.methodName, details.paramTypes );
		return (m != null);
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String, int)
	 */
	public DataProvider getDataProvider( String fieldName, int idx ) {
		logCall( log, "getDataProvider", fieldName, idx );

		// Zero is accepted; only negative indexes are rejected, and this check runs before the
		// null fieldName check.
		if (idx < 0) {
			throw new DataProvisionNotFoundException( "idx must be positive", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try finding a "get" method. If not there, return null (assuming forgiving set to true).
		MethodDetails details = getMethodDetails( fieldName, "get" );
		Method m = lookupMethod( details.methodName, details.paramTypes );

		if (m == null && !this.forgiving) {
			throw new DataProvisionNotFoundException( "Cannot find method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ")", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (m != null) {
			Object data = getValueFromDelegate( m, details.params );
			if (data != null) {

				// List is tested before Collection for direct indexing. An empty container returns
				// null before the bounds check, so any idx on an empty value gives null rather
				// than an exception.
				if (data instanceof List) {
					List dataList = (List) data;
					if (dataList.isEmpty()) {
						return null;
					}
					if (idx >= dataList.size()) {
						throw new IndexOutOfBoundsException( this.reflectedDelegateClass.getName() + ":" + this.reflectedDelegate.hashCode() + " method:" + getMethodDetails( fieldName, "get" ).methodName + " Index:" + idx + ", Size:" + dataList.size() );
					}
					Object theDP = dataList.get( idx );
					if (theDP == null) {
						return null;
					}
                    return getInstance(theDP, this.forgiving, this.dataFormatManager);
				}

				if (data instanceof Collection) {
					Collection dataCollection = (Collection) data;
					if (dataCollection.isEmpty()) {
						return null;
					}

					if (idx >= dataCollection.size()) {
						throw new IndexOutOfBoundsException( this.reflectedDelegateClass.getName() + ":" + this.reflectedDelegate.hashCode() + " method:" + getMethodDetails( fieldName, "get" ).methodName + " Index:" + idx + ", Size:" + dataCollection.size() );
					}

					Iterator it = dataCollection.iterator();
					Object theDP = null;
					// Walks the iterator, so the result follows the collection's iteration order;
					// for idx 2 it skips two items and takes the third.
					for (int collectionIdx = 0; collectionIdx <= idx && it.hasNext(); collectionIdx++) {
						if (collectionIdx == idx) {
							theDP = it.next();
							break;
						}
						else {
							// else skip the item
							it.next();
						}
					}

					// Null elements give null here instead of reaching getInstance, which throws
					// on null.
					if (theDP == null) {
						return null;
					}

                    return getInstance(theDP, this.forgiving, this.dataFormatManager);
				}

				// Object[] must be handled before isPrimitiveArray, which is true for every array.
				if (Object[].class.isAssignableFrom(data.getClass())) {
					Object[] objArray = (Object[]) data;
					if (objArray.length == 0) {
						return null;
					}

					if (idx >= objArray.length) {
						throw new ArrayIndexOutOfBoundsException( this.reflectedDelegateClass.getName() + ":" + this.reflectedDelegate.hashCode() + " method:" + getMethodDetails( fieldName, "get" ).methodName + " Index:" + idx + ", Size:" + objArray.length );
					}

					Object theDP = objArray[idx];
					if (theDP == null) {
						return null;
					}

                    return getInstance(theDP, this.forgiving, this.dataFormatManager);
				}

				// it is not a List, Collection or object array.
				if (isPrimitiveArray( data )) {
                    int len = Array.getLength(data);
					if (len == 0) {
						return null;
					}
					if (idx >= len) {
						throw new ArrayIndexOutOfBoundsException( this.reflectedDelegateClass.getName() + ":" + this.reflectedDelegate.hashCode() + " method:" + getMethodDetails( fieldName, "get" ).methodName + " Index:" + idx + ", Size:" + len );
					}
					// Array.get boxes the element, e.g. 7 from an int[] becomes Integer 7 and so a
					// SingleValueDataProvider.
					return getInstance( Array.get(data, idx), this.forgiving, this.dataFormatManager);
				}
				else {
					// treat it atomically
					return new ReflectiveObjectDataProvider( data, this.forgiving, this.dataFormatManager );
				}
			}
		}
		return null;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(java.lang.String)
	 */
	public int getDataProviderCount(String fieldName) {
		logCall( log, "getDataProviderCount", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try finding a "get" method
		MethodDetails details = getMethodDetails( fieldName, "get" );
		Method m = lookupMethod( details.methodName, details.paramTypes );

		if (m == null && !this.forgiving) {
			throw new DataProvisionNotFoundException( "Cannot find method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ")", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (m != null) {
			Object data = getValueFromDelegate( m, details.params );
			if (data != null) {

				if ( data instanceof List ) {
					return ((List) data).size();
				}
                if (data instanceof Collection) {
                    return ((Collection) data).size();
                }
				if (Object[].class.isAssignableFrom(data.getClass())) {
					return ((Object[]) data).length;
				}
				// if it's an array, we get its length.
				if (isPrimitiveArray( data )) {
					return Array.getLength(data);
				}

				// and then there was one.
				return 1;
			}
		}
		return 0;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasImageKey(java.lang.String)
	 */
	public boolean hasImageKey( String fieldName ) {
		logCall( log, "hasImageKey", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try a "get"
		MethodDetails details = getMethodDetails( fieldName, "get" );
		Method m = lookupMethod( details.methodName, details.paramTypes );
		return m != null;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getImage(java.lang.String)
	 */
	public InputStream getImage( String fieldName ) {
		logCall( log, "getImage", fieldName );
		if (fieldName == null) {
			// Unlike the other lookups, a null name returns null instead of throwing.
			return null;
		}

		// try a "get"
		MethodDetails details = getMethodDetails( fieldName, "get" );
		Method m = lookupMethod( details.methodName, details.paramTypes );

		if (m == null && !this.forgiving) {
			throw new DataProvisionNotFoundException( "Cannot find method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ")", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (m != null) {
			Object data = getValueFromDelegate( m, details.params );

			if (data instanceof InputStream) {
				return (InputStream) data;
			}

            // A non-null value that is not an InputStream throws only in non-forgiving mode; a
            // null value always returns null.
            if (data != null) {
                if (!this.forgiving) {
                    throw new DataProvisionNotFoundException( "Method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ") does not return an InputStream for the template image \"" + fieldName + "\"", this.reflectedDelegate, this.reflectedDelegateClass );
                }
            }
		}
		return null;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasStringKey(java.lang.String)
	 */
	public boolean hasStringKey( String fieldName ) {

		logCall( log, "hasStringKey", fieldName );
		if (fieldName == null) {
			throw new DataProvisionNotFoundException( "fieldName cannot be null", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		// try "is" form
		MethodDetails details = getMethodDetails( fieldName, "is" );
		Method m = lookupMethod( details.methodName, details.paramTypes );
		if (m != null) {
			return true;
		}

		// otherwise try "get" form
		details = getMethodDetails( fieldName, "get" );
		m = lookupMethod( details.methodName, details.paramTypes );
		return m != null;
	}

	/**
	 * @see com.lanrarix.template.population.DataProvider#getString(java.lang.String)
	 */
	public String getString( String fieldName ) throws DataProvisionNotFoundException, DataProvisionFetchException {

		logCall( log, "getString", fieldName );
		if (fieldName == null) {
			return null;
		}

		// special formatting as field name is empty.
		if (fieldName.equals( "" )) {
			// just return toString of the delegate object
			if (this.reflectedDelegate == null) {
				return null;
			}
			return this.reflectedDelegate.toString();
		}

		// try "is" form
		MethodDetails details = getMethodDetails( fieldName, "is" );
		Method m = lookupMethod( details.methodName, details.paramTypes );
		if (m == null) {
			// otherwise try "get" form
			details = getMethodDetails( fieldName, "get" );
			m = lookupMethod( details.methodName, details.paramTypes );
		}

		if (m == null && !this.forgiving) {
			throw new DataProvisionNotFoundException( "Cannot find method \"" + getMethodDetails( fieldName, "is" ).methodName + "\" or method \"" + getMethodDetails( fieldName, "get" ).methodName + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ")", this.reflectedDelegate, this.reflectedDelegateClass );
		}

		if (m != null) {
			// now return the string value from this method
			Object data = getValueFromDelegate( m, details.params );

			// format the returned data. Although a "usual" string, the string may not always be a string.
			// E.g. "Date" objects will not actually be Strings, but need formatting.
			return this.dataFormatManager.format( m.getReturnType(), data, fieldName, this.reflectedDelegateClass );
		}
		else {
			return null;
		}
	}

	// sub classes may override this.
	protected Object getValueFromDelegate( Method method, Object[] args ) throws DataProvisionFetchException {
		try {
			Object data = method.invoke( this.reflectedDelegate, args );
			// Records the fetched value for the renderer; on failure it is cleared so stale data
			// from an earlier call is not left behind.
			DataProvisionMetaDataCollector.set( data, method.getReturnType(), this.reflectedDelegateClass, this.reflectedDelegate );
			return data;

			// cover the case when a getter throws an exception
		} catch (InvocationTargetException e) {
			// InvocationTargetException means the getter itself threw; other exceptions, such as
			// access or argument errors, are handled below.
			DataProvisionMetaDataCollector.clear();
			throw new DataProvisionFetchException("Cannot call \"" + this.reflectedDelegateClass.getName() + "." + method.getName() + "()\".", e, this.reflectedDelegate, this.reflectedDelegateClass);

		} // cover the case when security restrictions don't allow the call, etc.
		catch (Exception e) {
			DataProvisionMetaDataCollector.clear();
			throw new DataProvisionFetchException( "Cannot invoke method named \"" + method.getName() + "\" on given delegate (class=" + this.reflectedDelegateClass.getName() + ").  Error:" + e.getClass().getName() + ":" + e.getMessage(), e, this.reflectedDelegate, this.reflectedDelegateClass );
		}
	}

	private Method lookupMethod( String methodName, Class[] paramTypes ) {
		// If the exact signature is absent, a signature with the same number of Object parameters
		// is tried, e.g. m(Object) when m(String) is missing.
		Method m = METHOD_REFLECTION_HELPER.getMethod( methodName, paramTypes, this.reflectedDelegateClass );

		if (m == null) {
			// no method candidate. Try again with Object paramTypes if there are paramTypes.
			if (paramTypes != null && paramTypes.length > 0) {
				Class[] newParamTypes = new Class[paramTypes.length];
				for (int i = 0; i < newParamTypes.length; i++) {
					newParamTypes[i] = Object.class;
				}
				m = METHOD_REFLECTION_HELPER.getMethod( methodName, newParamTypes, this.reflectedDelegateClass );
			}
		}

		return m;
	}

	/**
	 * Determines the MethodDetails for the given field name, using the given prefix (e.g. "is" | "get"). A null or
	 * blank fieldName gives cleared details. If the current name term names a method directly, that method name and
	 * its parameters are used; otherwise the prefix is combined with the capitalised field name. The returned instance
	 * is thread local and reused by subsequent calls.
	 *
	 * @param fieldName the field name
	 * @param prefix the method prefix to use
	 *
	 */
	protected MethodDetails getMethodDetails( String fieldName, String prefix ) {
		// reuse a thread local instance to save garbage created
		MethodDetails details = (MethodDetails) THREAD_LOCAL_INSTANCE.get();

		// if the lookupName is blank or null, can't get a method
		if (fieldName == null || "".equals( fieldName.trim() )) {
			// A blank name leaves methodName null.
			details.clear();
			return details;
		}

		ParsedField.NameTerm nameTerm = DataProvisionMetaDataCollector.get().getNameTerm();
		if (nameTerm != null) {
			// The name term held by the collector must belong to this field; a mismatch throws.
			if (!fieldName.equals( nameTerm.getLookupName() )) {
				throw new RuntimeException( "Unexpected name mismatch: \"" + fieldName+"\"" + " vs \"" + nameTerm.getLookupName()+"\"" );
			}
			if (nameTerm.isMethodName()) {
				Class[] paramTypes = null;
				Object[] params = null;
				if (nameTerm.getMethodParams() != null) {
					// One parameter is passed as a single String argument; two or more are passed
					// together as one String[] argument, e.g. m(new String[]{"a","b"}).
					if (nameTerm.getMethodParams().length == 1) {
						paramTypes = new Class[] { String.class };
						params = nameTerm.getMethodParams();
					}
					else
						if (nameTerm.getMethodParams().length > 1) {
							paramTypes = new Class[] { String[].class };
							params = new Object[] { nameTerm.getMethodParams() };
						}
				}
				// The name is used verbatim with no prefix, so the "is" and "get" lookups resolve
				// the same method.
				details.methodName = nameTerm.getLookupName();
				details.paramTypes = paramTypes;
				details.params = params;
				return details;
			}
		}

		// no recognised method name found, construct the method to find
		int fieldLen = fieldName.length();

		StringBuffer sb = new StringBuffer( fieldLen + prefix.length() );
		sb.append( prefix );
		// Only the first character is upper-cased, e.g. "name" with "get" becomes "getName", and
		// "x" becomes "getX".
		sb.append( Character.toUpperCase( fieldName.charAt( 0 ) ) );
		if (fieldLen > 1) {
			sb.append( fieldName.substring( 1 ) );
		}
		details.methodName = sb.toString();
		details.paramTypes = null;
		details.params = null;
		return details;
	}

	private static class MethodDetails {
		private String methodName;
		private Class[] paramTypes;
		private Object[] params;

		private void clear() {
			this.methodName = null;
			this.paramTypes = null;
			this.params = null;
		}
	}

}
