package com.lanrarix.template.population;

import com.lanrarix.template.population.format.DataFormatter;
import com.lanrarix.template.population.format.DateDataFormatter;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.reflection.MethodReflectionHelper;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DataProvider implementation that uses reflection to execute methods on the delegate object in order to determine the
 * data to be applied to a single template. The reflection approach is used to match template fields to getter methods
 * on the delegate object.
 *
 */
public abstract class ReflectiveDataProvider implements DataProvider, Serializable {

	private static final String LOG_PREFIX = "#Reflective call#";

	/**
	 * Membership is tested against the exact runtime class, so subclasses are not matched; a
	 * BigDecimal is not treated as primitive even though Number is listed, while a plain Object
	 * instance is.
	 */
	private static final Set PRIMITIVE_CLASSES = new HashSet();

	static {
		PRIMITIVE_CLASSES.add(String.class);
		PRIMITIVE_CLASSES.add(Boolean.class);
		PRIMITIVE_CLASSES.add(Long.class);
		PRIMITIVE_CLASSES.add(Short.class);
		PRIMITIVE_CLASSES.add(Float.class);
		PRIMITIVE_CLASSES.add(Double.class);
		PRIMITIVE_CLASSES.add(Number.class);
		PRIMITIVE_CLASSES.add(Integer.class);
		PRIMITIVE_CLASSES.add(Character.class);
		PRIMITIVE_CLASSES.add(Byte.class);
		PRIMITIVE_CLASSES.add(Object.class);
		PRIMITIVE_CLASSES.add(Date.class);
	}

	protected final static MethodReflectionHelper METHOD_REFLECTION_HELPER = new MethodReflectionHelper();

	/**
	 * Factory method that creates an instance of the correct type of ReflectiveDataProvider suitable for the given
	 * delegate object, and is forgiving if there is no method associated with a field name (or value). This is designed
	 * to be a generic DataProvider selection method that handles, lists, collection and object type delegates.
	 *
	 * @param delegate
	 *        the object to create a DataProvider for
	 *
	 * @return the appropriate ReflectiveDataProvider for the delegate object.
	 *
	 */
	public static ReflectiveDataProvider getInstance( Object delegate ) {
		// Defaults to forgiving mode, so missing getters yield false, null or zero instead of an
		// exception.
		return getInstance( delegate, true );
	}

	public static ReflectiveDataProvider getWrappedInstance( Object delegate ) {
		// Forces even String, Number or Date delegates into a reflective provider, skipping the
		// SingleValueDataProvider wrapping.
		return getInstance( delegate, true, null, true );
	}

	/**
	 * Factory method that creates an instance of the correct type of ReflectiveDataProvider suitable for the given
	 * delegate object, and sets if the retuned DTO will be forgiving if there is no method associated with a field name
	 * (or value). This is designed to be a generic DataProvider selection method that handles, lists, collections and
	 * object type delegates.
	 *
	 * @param delegate
	 *        the object to create a DataProvider for
	 * @param forgiving
	 *        sets the forgiving mode for this and subsequent child DataProviders
	 *
	 * @return the appropriate ReflectiveDataProvider for the delegate object.
	 *
	 */
	public static ReflectiveDataProvider getInstance( Object delegate, boolean forgiving ) {
		return getInstance( delegate, forgiving, null );

	}

	/**
	 * Factory method that creates an instance of the correct type of ReflectiveDataProvider suitable for the given
	 * delegate object, and sets if the returned DTO will be forgiving if there is no method associated with a field name
	 * (or value). This is designed to be a generic DataProvider selection method that handles, lists, collections and
	 * object type delegates.
	 *
	 * @param delegate
	 *        the object to create a DataProvider for
	 * @param forgiving
	 *        sets the forgiving mode for this and subsequent child DataProviders
	 *
	 * @return the appropriate ReflectiveDataProvider for the delegate object.
	 *
	 */
	static ReflectiveDataProvider getInstance( Object delegate, boolean forgiving, DataFormatManager dataFormatManager ) {

	    return getInstance( delegate, forgiving, dataFormatManager, false );
	}

	static ReflectiveDataProvider getInstance( Object delegate, boolean forgiving, DataFormatManager dataFormatManager, boolean forcePrimativesWrapped ) {

        if (delegate == null) {
            // A null delegate is always rejected here, which the constructor relies on when it
            // calls getClass().
            throw new DataProvisionNotFoundException("Cannot reflect a null delegate object", delegate, delegate == null? null : delegate.getClass());
        }

	    // handle primitives (to wrap them in a DP)
        if (!forcePrimativesWrapped && isPrimitive(delegate)) {
            // Primitives are checked before container types, so an exactly matching value class
            // never reaches the reflective providers unless wrapping is forced.
            return new SingleValueDataProvider( delegate, forgiving, dataFormatManager );
        }

        // handle Lists specially.
        if (delegate instanceof List) {
            // List must be tested before Collection because every List is a Collection; swapping
            // the order would lose indexed access.
            return new ReflectiveListDataProvider( delegate, forgiving, dataFormatManager );
        }

		// handle collections
		if (delegate instanceof Collection) {
            return new ReflectiveCollectionDataProvider( delegate, forgiving, dataFormatManager );
        }

        // handle arrays
        if (delegate instanceof Object[]) {
            // Only reference arrays match Object[]; an int[] delegate falls through to the object
            // provider.
            return new ReflectiveArrayDataProvider(delegate, forgiving, dataFormatManager);
        }

		// defaultInstance to full reflected Object
		return new ReflectiveObjectDataProvider( delegate, forgiving, dataFormatManager );
	}

	protected final Object reflectedDelegate;
	protected final Class reflectedDelegateClass;

	protected final boolean forgiving;

	protected final DataFormatManager dataFormatManager;

	protected ReflectiveDataProvider( Object delegate, boolean forgiving, DataFormatManager dataFormatManager ) {
		this.reflectedDelegate = delegate;
		// Throws NullPointerException for a null delegate; the factory guarantees non-null.
		this.reflectedDelegateClass = this.reflectedDelegate.getClass();
		this.forgiving = forgiving;
		// The same manager instance is passed down to child providers, so formatter changes made
		// here apply to the whole tree that shares it.
		this.dataFormatManager = dataFormatManager == null? new DataFormatManager() : dataFormatManager;
	}

	public Object getDelegate() {
		return this.reflectedDelegate;
	}

	public boolean isForgiving() {
		return this.forgiving;
	}

	
	/**
	 * @see com.lanrarix.template.population.DataProvider#hasBooleanKey(java.lang.String)
	 */
	public abstract boolean hasBooleanKey(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#getBoolean(java.lang.String)
	 */
	public abstract boolean getBoolean(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasDataProviderKey(java.lang.String)
	 */
	public abstract boolean hasDataProviderKey(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProvider(java.lang.String, int)
	 */
	public abstract DataProvider getDataProvider(String fieldName, int idx);

	/**
	 * @see com.lanrarix.template.population.DataProvider#getDataProviderCount(java.lang.String)
	 */
	public abstract int getDataProviderCount(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasImageKey(java.lang.String)
	 */
	public abstract boolean hasImageKey(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#getImage(java.lang.String)
	 */
	public abstract InputStream getImage(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#hasStringKey(java.lang.String)
	 */
	public abstract boolean hasStringKey(String fieldName);

	/**
	 * @see com.lanrarix.template.population.DataProvider#getString(java.lang.String)
	 */
	public abstract String getString( String fieldName ) throws DataProvisionNotFoundException;


	/**
	 * A null formatter removes the entry, and values of that type fall back to String.valueOf.
	 */
	public void setDataFormatter( Class type, DataFormatter formatter ) {
		if (formatter == null) {
			this.dataFormatManager.removeFormatter( type );
		} else {
			this.dataFormatManager.setFormatter( type, formatter );
		}
	}

	public void setDateFormat( SimpleDateFormat dateFormat ) {
		if (dateFormat == null) {
			this.dataFormatManager.removeFormatter( Date.class );
		} else {
			// Only the pattern is passed on, so other settings of dateFormat, such as locale or
			// time zone, are not kept.
			this.dataFormatManager.setFormatter( Date.class, new DateDataFormatter( dateFormat.toPattern() ) );
		}
	}

	public void setDateFormat( String formatString ) {
		// Unlike the SimpleDateFormat overload, a null argument does not remove the Date
		// formatter.
		this.dataFormatManager.setFormatter( Date.class, new DateDataFormatter( formatString ) );
	}

	protected static boolean isPrimitive( Object o ) {
		return o != null && PRIMITIVE_CLASSES.contains( o.getClass() );
	}

	/**
	 * True for every array type, including Object[], so callers must test for Object[] first.
	 */
	protected static boolean isPrimitiveArray( Object o ) {
		return o != null && (o.getClass().getComponentType() != null);
	}

	protected void logCall(Logger log, String methodName, String fieldName) {
		// The message is built only when debug is on, to avoid string work on every lookup.
		if (log.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer();
			msg.append( LOG_PREFIX ).append( " calling " ).append( methodName );
			msg.append( "(\"" ).append( fieldName ).append( "\") on delegate:");
			appendDelegateInfo( msg );
			log.debug(msg.toString());
		}
	}

	protected void logCall(Logger log, String methodName, String fieldName, int index) {
		if (log.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer();
			msg.append( LOG_PREFIX ).append( " calling " ).append( methodName );
			msg.append( "(\"" ).append( fieldName ).append( "\", " ).append( index ).append( ") on delegate:");
			appendDelegateInfo( msg );
			log.debug(msg.toString());
		}
	}

	private void appendDelegateInfo( StringBuffer msg ) {
		if (reflectedDelegate == null) {
			msg.append( "<null>" );
		} else {
			String className = reflectedDelegate.getClass().getName();
			int lastDotIdx = className.lastIndexOf( '.' );
			if (lastDotIdx != -1 && lastDotIdx < className.length()) {
				// Strips the package, e.g. "java.util.ArrayList" becomes "ArrayList"; the identity
				// hash separates instances even when hashCode is overridden.
				className = className.substring( lastDotIdx + 1 );
			}
			msg.append( className ).append( '@' ).append( System.identityHashCode( reflectedDelegate ) );
		}
	}


	protected static class DataFormatManager implements DataFormatter {

		private Map formatters = new HashMap();

		public void setFormatter(Class type, DataFormatter formatter) {
			formatters.put( type, formatter );
		}
		public void removeFormatter(Class type) {
			formatters.remove( type );
		}

		public String format(Class type, Object value, String lookupName, Class delegateClass) {

			// Lookup uses the exact type given, with no superclass search; a formatter for Date
			// does not apply to a type declared as Object.
			DataFormatter df = (DataFormatter)formatters.get( type );
			if (df == null) {
				// With no formatter, null stays null rather than becoming the text "null";
				// otherwise, e.g., Integer 5 gives "5".
				if (value == null) {
					return null;
				}
				return String.valueOf( value );
			}
			else {
				return df.format( type, value, lookupName, delegateClass );
			}
		}

	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( getClass().getName() ).append( '@' ).append( System.identityHashCode( this ) ).append( '\n' );
		sb.append("delegate=");
		if (reflectedDelegate == null) {
			sb.append( "<null>\n");
		} else {
			sb.append(reflectedDelegate.getClass().getName()).append( '@' ).append( System.identityHashCode( reflectedDelegate ) ).append( '\n' );
		}
		return sb.toString();
	}

	public String toStringPretty() {
		if (reflectedDelegate != null)
			return reflectedDelegate.toString();
		else {
			return null;
		}
	}



}
