/*
 * An in-memory, mutable provider with four separately keyed stores: strings, booleans, image files
 * and ordered lists of child providers. Every key goes through getRealKey, so unless case
 * sensitivity is configured, "Name" and "name" address the same entry. Maps are created on first
 * write, so before any write the key-set getters return null and lookups give null, false or 0. A
 * string "true"/"false" also sets the boolean, and setBoolean also sets the string, so the two
 * stores stay in step. Streams handed out for images are tracked so that cleanup can close them,
 * delete temporary copies and, when recursive, clean up child providers.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryDataProvider implements MutableDataProvider, Cleanable, Serializable {

	private static final Logger log = LogManager.getLogger( MemoryDataProvider.class );

	/**
	 * Read once when the class loads; a later change to the property has no effect.
	 */
	private static final boolean CASE_SENSITIVE = DMProperties.getBoolean( "lanrarix.data.provider.case.sensitive" );

	/**
	 * LinkedHashMap is used for every store, so key sets, debug output and JSON follow the order
	 * in which keys were first set.
	 */
	private Map strings;
	/**
	 * Values are TempFileWrapper, or null for a key set with no image.
	 */
	private Map imageFiles;
	/**
	 * Streams opened by getImage; they stay open until cleanup closes them.
	 */
	private ArrayList createdInputStreams;
	private Map booleans;
	/**
	 * Maps each key to a List of children in the order they were added; the index given to
	 * getDataProvider is the position in this list.
	 */
	private Map dataProviders;


	public String getString( String key ) {
		// Returns null for a null key, an unknown key, or a key stored with a null value;
		// hasStringKey tells the last two apart.
		String value = null;

		if (key == null)
			return null;

		key = getRealKey( key );
		if (strings != null)
			value = (String)strings.get( key );

		return value;
	}


	public boolean hasStringKey( String key ) {
		if (key == null)
			return false;

		key = getRealKey( key );

		if (strings == null)
			return false;

		return strings.containsKey( key );
	}


	public void setString( String key, String value ) {
		if (strings == null) {
			strings = new LinkedHashMap();
		}

		// Unlike the getters, this does not guard against a null key: with case-insensitive keys,
		// getRealKey throws NullPointerException.
		key = getRealKey( key );
		strings.put( key, value );
		// For example, setString("Flag","TRUE") also makes getBoolean("flag") true. A value like
		// "yes" leaves the booleans untouched, and a later non-boolean string does not remove an
		// earlier boolean entry.
		if ("true".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value )) {
			setBooleanInternal( key, Boolean.valueOf( value ).booleanValue() );
		}
	}


	public Set getStringKeys() {
		Set set = null;
		if (strings != null) {
			// The view is read-only but live, so it reflects keys added later.
			set = Collections.unmodifiableSet( strings.keySet() );
		}
		return set;
	}


	public InputStream getImage( String key ) {
		if (key == null)
			return null;

		key = getRealKey( key );

		InputStream value = null;
		if (imageFiles != null) {
			TempFileWrapper imageFile = (TempFileWrapper)imageFiles.get( key );

			if (imageFile != null && imageFile.getFile() != null) {
				try {
					// Each call opens a new FileInputStream and registers it, so repeated calls
					// give independent streams that stay open until cleanup.
					value = createAndRegisterStream( imageFile.getFile() );
				} catch (FileNotFoundException e) {
					String message = "Could not obtain image for key:" + key + " FileNotFoundException:" + imageFile.getFile().getPath();
					log.error( message, e );
					throw new IllegalArgumentException( message );
				}
			}
		}

		return value;
	}


	public boolean hasImageKey( String key ) {
		if (key == null)
			return false;

		key = getRealKey( key );

		if (imageFiles != null) {
			return imageFiles.containsKey( key );
		} else {
			return false;
		}
	}


	public void setImage( String key, File file ) {
		if (imageFiles == null) {
			imageFiles = new LinkedHashMap();
		}
		String realKey = getRealKey( key );

		Object existingValue = imageFiles.get( realKey );
		// Replacing an image deletes the old file only if it was a temporary copy. The caller's
		// file is stored with isTemp false, so cleanup never deletes it.
		if (existingValue instanceof TempFileWrapper) {
			cleanup( (TempFileWrapper)imageFiles.remove( realKey ) );
		}

		if (file == null) {
			imageFiles.put( realKey, null );
		} else {
			imageFiles.put( realKey, new TempFileWrapper( file, false ) );
		}
	}


	private InputStream createAndRegisterStream( File file ) throws FileNotFoundException {
		InputStream in;
		in = new FileInputStream( file );
		if (createdInputStreams == null) {
			createdInputStreams = new ArrayList();
		}
		createdInputStreams.add( in );
		return in;
	}


	public void setImage( String key, InputStream in ) {
		try {
			if (imageFiles == null) {
				imageFiles = new LinkedHashMap();
			}
			String realKey = getRealKey( key );

			// The previous image is removed, and deleted if temporary, before the copy starts. A
			// failed copy therefore leaves the key without any image.
			Object existingValue = imageFiles.get( realKey );
			if (existingValue instanceof TempFileWrapper) {
				cleanup( (TempFileWrapper)imageFiles.remove( realKey ) );
			}


			File tmpFile;
			if (in != null) {
				// The stream's content is copied into a temporary file right away. If the copy
				// fails, that file is deleted and the IOException is rethrown as
				// IllegalArgumentException.
				tmpFile = FileUtilities.createTempFile( "dmi", "img" );
				try {
					FileUtilities.storeToFile( in, tmpFile );
				} catch (IOException e) {
					FileUtilities.delete( tmpFile );
					throw e;
				}
				imageFiles.put( realKey, new TempFileWrapper( tmpFile, true ) );
			} else {
				imageFiles.put( realKey, null );
			}
		} catch (IOException e) {
			String message = "Unable to add image with key:" + key + " IOException:" + e.getMessage();
			log.error( message, e );
			throw new IllegalArgumentException( message );
		}
	}


	public Set getImageKeys() {
		Set set = null;
		if (imageFiles != null) {
			set = Collections.unmodifiableSet( imageFiles.keySet() );
		}
		return set;
	}


	public boolean getBoolean( String key ) {
		if (key == null) {
			return false;
		} else {
			Boolean value = null;
			key = getRealKey( key );
			if (booleans != null)
				value = (Boolean)booleans.get( key );

			// Returns false for a null key, an unknown key, or no stored booleans.
			return Boolean.TRUE.equals( value );
		}
	}


	public boolean hasBooleanKey( String key ) {
		if (key == null) {
			return false;
		} else {
			key = getRealKey( key );
			if (booleans != null)
				return booleans.containsKey( key );
			return false;
		}
	}


	public void setTrue( String key ) {
		setBoolean( key, true );
	}


	public void setFalse( String key ) {
		setBoolean( key, false );
	}


	public void setBoolean( String key, boolean value ) {
		key = getRealKey( key );
		// Both stores are updated. setString normalizes the key again and sets the same boolean a
		// second time, which is harmless because lower-casing is idempotent.
		setBooleanInternal( key, value );
		setString( key, Boolean.toString( value ) );
	}


	/**
	 * Does no key normalization; callers must pass a key already run through getRealKey.
	 */
	private void setBooleanInternal( String key, boolean value ) {
		if (booleans == null) {
			booleans = new LinkedHashMap();
		}

		booleans.put( key, value ? Boolean.TRUE : Boolean.FALSE );
	}


	public Set getBooleanKeys() {
		Set set = null;
		if (booleans != null) {
			set = Collections.unmodifiableSet( booleans.keySet() );
		}
		return set;
	}


	public int getDataProviderCount( String key ) {
		if (key == null)
			return 0;

		key = getRealKey( key );

		List children = null;
		if (dataProviders != null) {
			// Returns 0 for a null key or an unknown key.
			children = (List)dataProviders.get( key );
		}

		int count = 0;
		if (children != null) {
			count = children.size();
		}

		return count;
	}


	public boolean hasDataProviderKey( String key ) {
		if (key == null)
			return false;

		key = getRealKey( key );

		if (dataProviders != null)
			return dataProviders.containsKey( key );
		return false;
	}


	public DataProvider getDataProvider( String key, int index ) {
		if (key == null)
			return null;

		key = getRealKey( key );
		List children = null;
		// A negative index never looks at the list and yields null; an index past the end yields
		// null with a trace message.
		if (dataProviders != null && index > -1) {
			children = (List)dataProviders.get( key );
		}

		DataProvider child = null;
		if (children != null) {
			if (index < children.size()) {
				child = (DataProvider)children.get( index );
			} else if (log.isTraceEnabled()) {
				log.trace( "Reference an index that doesn't exist for key: " + key + "[" + index + "]" );
			}
		} else if (log.isTraceEnabled()) {
			log.trace( "Referencing a key that doesn't exist: " + key );
		}
		return child;
	}


	public void addDataProvider( String key, DataProvider value ) {
		if (dataProviders == null) {
			dataProviders = new LinkedHashMap();
		}
		// Appends to the key's list, so after n calls with one key the children are at indexes 0
		// to n-1. A null child is stored like any other value.
		List list = (List)dataProviders.get( getRealKey( key ) );
		if (list == null) {
			list = new ArrayList();
			list.add( value );
			dataProviders.put( getRealKey( key ), list );
		} else {
			list.add( value );
		}
	}


	public Set getDataProviderKeys() {
		Set set = null;
		if (dataProviders != null) {
			set = Collections.unmodifiableSet( dataProviders.keySet() );
		}
		return set;
	}


	void removeDataProvider( String key, int index ) {
		if (dataProviders != null) {
			List list = (List)dataProviders.get( getRealKey( key ) );
			if (list != null) {
				// Later children shift down by one index. An out-of-range index throws
				// IndexOutOfBoundsException from List.remove, and an emptied list drops the key so
				// hasDataProviderKey becomes false.
				list.remove( index );
				if (list.isEmpty()) {
					dataProviders.remove( getRealKey( key ) );
				}
			}
		}
	}


	// all key access and storage goes through this method; keys are
	// lower-cased unless case sensitivity is configured
	protected static String getRealKey( String key ) {
		if (CASE_SENSITIVE) {
			return key;
		}
		return key.toLowerCase();
	}


	/**
	 * Ignores keys whose values are null or whose child lists are empty. For example, after only
	 * setString("a", null), this returns true.
	 */
	boolean isEmpty() {
		if (strings != null) {
			for( Iterator iterator = strings.keySet().iterator(); iterator.hasNext(); ) {
				String currentKey = (String)iterator.next();
				String currentVal = (String)strings.get( currentKey );
				if (currentVal != null) {
					return false;
				}
			}
		}

		if (booleans != null) {
			for( Iterator iterator = booleans.keySet().iterator(); iterator.hasNext(); ) {
				String currentKey = (String)iterator.next();
				Boolean currentVal = (Boolean)booleans.get( currentKey );
				if (currentVal != null) {
					return false;
				}
			}
		}

		if (imageFiles != null) {
			for( Iterator iterator = imageFiles.keySet().iterator(); iterator.hasNext(); ) {
				String currentKey = (String)iterator.next();
				TempFileWrapper currentVal = (TempFileWrapper)imageFiles.get( currentKey );
				if (currentVal != null) {
					return false;
				}
			}
		}

		if (dataProviders != null) {
			for( Iterator iterator = dataProviders.keySet().iterator(); iterator.hasNext(); ) {
				String currentKey = (String)iterator.next();
				List currentList = (List)dataProviders.get( currentKey );
				if (!currentList.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}


	public String toString() {
		return toDebugString();
	}


	public String toDebugString() {
		return toDebugString( 0 );
	}


	protected String toDebugString( int level ) {
		return toDebugString( level, true );
	}


	protected String toDebugString( int level, boolean showClass ) {
		// The indent is three spaces plus two per nesting level, so level 2 gives seven spaces;
		// only level 0 prints the header line.
		StringBuffer offsetBuffer = new StringBuffer();
		offsetBuffer.append( "   " );
		for( int i = 0; i < level; i++ ) {
			offsetBuffer.append( "  " );
		}
		String offset = offsetBuffer.toString();
		StringBuffer buffer = new StringBuffer();
		if (level == 0)
			buffer.append( "--- MemoryDataProvider ---\n" );
		if (strings != null) {
			Iterator iterator = strings.keySet().iterator();
			while( iterator.hasNext() ) {
				String currentKey = (String)iterator.next();
				String currentVal = (String)strings.get( currentKey );
				buffer.append( offset );
				buffer.append( "(String) " );
				// An empty key is printed as "" so it stays visible in the output.
				buffer.append( "".equals( currentKey ) ? "\"\"" : currentKey );
				buffer.append( ": " );
				if (currentVal == null) {
					buffer.append( "null" );
				} else {
					buffer.append( currentVal );
				}
				buffer.append( '\n' );
			}
		}

		if (booleans != null) {
			Iterator iterator = booleans.keySet().iterator();
			while( iterator.hasNext() ) {
				String currentKey = (String)iterator.next();
				Boolean currentVal = (Boolean)booleans.get( currentKey );
				buffer.append( offset );
				buffer.append( "(Boolean) " );
				buffer.append( "".equals( currentKey ) ? "\"\"" : currentKey );
				buffer.append( ": " );
				if (currentVal == null) {
					buffer.append( "null" );
				} else {
					buffer.append( currentVal );
				}
				buffer.append( "\n" );
			}
		}

		if (imageFiles != null) {
			Iterator iterator = imageFiles.keySet().iterator();
			while( iterator.hasNext() ) {
				File currentVal = null;
				String currentKey = (String)iterator.next();
				TempFileWrapper wrapper = (TempFileWrapper)imageFiles.get( currentKey );
				if( wrapper != null && wrapper.getFile() != null ) {
					currentVal = wrapper.getFile();
				}
				buffer.append( offset );
				buffer.append( "(File) " );
				buffer.append( "".equals( currentKey ) ? "\"\"" : currentKey );
				buffer.append( ": " );
				if (currentVal == null) {
					buffer.append( "null" );
				} else {
					buffer.append( currentVal.getPath() );
				}
				buffer.append( "\n" );
			}
		}

		if (dataProviders != null) {
			Iterator iterator = dataProviders.keySet().iterator();
			while( iterator.hasNext() ) {
				String currentKey = (String)iterator.next();
				List currentList = (List)dataProviders.get( currentKey );

				if (currentList == null || currentList.isEmpty()) {
					buffer.append( offset );
					buffer.append( "(DataProvider) " );
					buffer.append( "".equals( currentKey ) ? "\"\"" : currentKey );
					buffer.append( "[0]: \n" );
					buffer.append( "<none>" );
				} else {
					for( int i = 0; i < currentList.size(); i++ ) {

						buffer.append( offset );
						buffer.append( "(DataProvider) " );
						buffer.append( "".equals( currentKey ) ? "\"\"" : currentKey );
						buffer.append( '[' ).append( i ).append( ']' );
						buffer.append( ": \n" );
						Object child = currentList.get( i );
						// Memory-backed children are printed recursively one level deeper; other
						// children are printed with their toString on one line.
						if (child instanceof MemoryDataProvider) {
							buffer.append( ((MemoryDataProvider)child).toDebugString( level + 1, showClass ) );
						} else {
							buffer.append( offset ).append( child ).append( '\n' );
						}
					}
				}
			}
		}

		return buffer.toString();
	}


	protected void finalize() throws Throwable {
		// just as a last defense, clean up as much as possible
		// when we are being GC'd
		cleanup( false );
		super.finalize();
	}


	public void cleanup() {
		// Recursive: each Cleanable child is also cleaned up.
		cleanup( true );
	}


	private static void cleanup( MemoryDataProvider.TempFileWrapper fileWrapper ) {
		// Only temporary copies made from streams are deleted; files the caller supplied are never
		// touched.
		if (fileWrapper != null && fileWrapper.isTemp) {
			FileUtilities.delete( fileWrapper.getFile() );
		}
	}


	private void cleanup( boolean recursive ) {
		// Streams are closed before their files are deleted, because an open file may not be
		// deletable.
		if (createdInputStreams != null) {
			int size = createdInputStreams.size();
			for( int i = 0; i < size; i++ ) {
				FileUtilities.close( (InputStream)createdInputStreams.get( i ) );
			}
			createdInputStreams = null;
		}
		if (imageFiles != null) {
			for( Iterator it = imageFiles.values().iterator(); it.hasNext(); ) {
				MemoryDataProvider.TempFileWrapper fileWrapper = (MemoryDataProvider.TempFileWrapper)it.next();
				cleanup( fileWrapper );
			}
		}
		imageFiles = null;

		// All stores are cleared, so afterwards the provider answers like an empty one: null,
		// false or 0.
		strings = null;
		booleans = null;

		if (dataProviders != null) {
			if (recursive) {
				for( Iterator it = dataProviders.values().iterator(); it.hasNext(); ) {
					List dpList = (List)it.next();
					int size = dpList.size();
					for( int i = 0; i < size; i++ ) {
						DataProvider dp = (DataProvider)dpList.get( i );
						if (dp instanceof Cleanable) {
							try {
								((Cleanable)dp).cleanup();
							} catch (Exception e) {
								/* failures while cleaning up children are ignored */
							}
						}
					}
				}
			}
			dataProviders = null;
		}
	}

	/**
	 * isTemp is true only for copies made by setImage(InputStream); only those files are deleted
	 * during cleanup.
	 */
	private static class TempFileWrapper implements Serializable {

		private final File file;
		private final boolean isTemp;

		public TempFileWrapper( File file, boolean isTemp ) {
			this.file = file;
			this.isTemp = isTemp;
		}

		public File getFile() {
			return this.file;
		}
	}


	public String toStringPretty() {
		try {
			// Builds JSON through JSONDataProvider.toJSONString, then reparses it to indent by two
			// spaces. On a JSON error it logs and returns null.
			String jsonString = JSONDataProvider.toJSONString( this );
			JSONObject job = new JSONObject(jsonString);
			return job.toString(2);
		} catch (JSONException e) {
			log.error( "Cannot fetch json data", e );
		}
		return null;
	}

}
