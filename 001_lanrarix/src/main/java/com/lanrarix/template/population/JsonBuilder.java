/*
 * Converts between data provider trees and JSON text, in both directions.
 * addElementsToJSONStringer writes a MemoryDataProvider's strings and then its child providers as
 * key/value pairs into an object the caller has already opened, and recurses into memory-backed
 * children. buildFromJSONString parses text and hands each value to addFromObject, which recurses:
 * objects become nested JSONDataProvider children, arrays become repeated children under one key,
 * and scalars become strings that pass through the interceptors. Booleans and images are not
 * written as separate entries.
 */
package com.lanrarix.template.population;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class JsonBuilder {

	/**
	 * Key given to a top-level JSON array, because every child provider has to be stored under
	 * some key.
	 */
	private static final String ANONYMOUS_KEY = "list";

	/**
	 * Adds all the data in <code>dp</code> to <code>stringer</code>.
	 */
	static void addElementsToJSONStringer( MemoryDataProvider dp, JSONStringer stringer ) throws JSONException {
		// The caller must already have called stringer.object(). This method writes key/value
		// pairs into that object and never opens or closes the enclosing object itself.
		Set stringKeySet = dp.getStringKeys();
		if (stringKeySet != null) {
			Iterator iterator = stringKeySet.iterator();
			while( iterator.hasNext() ) {
				String key = (String)iterator.next();
				String value = dp.getString( key );
				stringer.key( key );
				stringer.value( value );
			}
		}
		Set dpKeySet = dp.getDataProviderKeys();
		if (dpKeySet != null) {
			Iterator iterator = dpKeySet.iterator();
			while( iterator.hasNext() ) {
				String key = (String)iterator.next();
				stringer.key( key );
				int items = dp.getDataProviderCount( key );
				// A key with exactly one child is written as a plain value, not as a one-element
				// array. For example, count 1 gives "k":{...} and count 3 gives
				// "k":[{...},{...},{...}].
				if (items > 1) {
					stringer.array();
				}
				for( int i = 0; i < items; i++ ) {
					DataProvider child = dp.getDataProvider( key, i );
					if (child instanceof MemoryDataProvider) {
						stringer.object();
						addElementsToJSONStringer( (MemoryDataProvider)child, stringer );
						stringer.endObject();
					} else {
						// other providers are not walked; their pretty text stands in for them
						stringer.value( child == null ? null : child.toStringPretty() );
					}
				}
				if (items > 1) {
					stringer.endArray();
				}
			}
		}
	}

	/**
	 * Chooses the parse path from the first character only, so leading whitespace is not skipped
	 * and makes the call throw. For an object, each key becomes a top-level entry of dp. A
	 * top-level array goes under ANONYMOUS_KEY.
	 */
	static JSONDataProvider buildFromJSONString( String jsonString, JSONDataProvider dp, StringInterceptor[] interceptors ) throws JSONException {
		if (jsonString.startsWith( "{" )) {
			JSONObject json = new JSONObject( jsonString );
			for( Iterator keys = json.keys(); keys.hasNext(); ) {
				String key = (String)keys.next();
				Object obj = json.get( key );
				addFromObject( key, obj, dp, interceptors );
			}
		} else if (jsonString.startsWith( "[" )) {
			JSONArray array = new JSONArray( jsonString );
			addFromObject( ANONYMOUS_KEY, array, dp, interceptors );
		} else {
			throw new JSONException( "Unexpected first character in JSON data.  Expecting \"[\" or \"{\"." );
		}
		return dp;
	}

	/**
	 * Arrays add no level of their own: each object element becomes one more child under the same
	 * key. So [{..},{..}] under "k" gives a count of 2 for "k".
	 */
	private static JSONDataProvider addFromObject( String key, Object obj, JSONDataProvider dp, StringInterceptor[] interceptors ) throws JSONException {
		if (obj instanceof JSONObject) {
			JSONObject item = (JSONObject)obj;
			JSONDataProvider subDP = new JSONDataProvider();
			for( Iterator keys = item.keys(); keys.hasNext(); ) {
				String subKey = (String)keys.next();
				Object subObj = item.get( subKey );
				addFromObject( subKey, subObj, subDP, interceptors );
			}
			dp.addDataProvider( key, subDP );
		} else if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray)obj;
			for( int i = 0; i < array.length(); i++ ) {
				Object item = array.get( i );
				if (item instanceof JSONObject) {
					addFromObject( key, item, dp, interceptors );
				} else if (item instanceof JSONArray) {
					// A nested array gets its own provider, and its elements are stored in that
					// provider under the empty key.
					JSONDataProvider arrayDP = new JSONDataProvider();
					addFromObject( "", item, arrayDP, interceptors );
					dp.addDataProvider( key, arrayDP );
				} else {
					// A scalar array element is wrapped in an object under the empty key, so it
					// becomes a child provider that holds one string. For example, ["x","y"] under
					// "k" yields two children under "k".
					JSONObject jobj = new JSONObject();
					jobj.accumulate( "", item );
					addFromObject( key, jobj, dp, interceptors );
				}
			}
		} else if (JSONObject.NULL.equals( obj )) {
			// JSON null is kept as the key with a null string value, not dropped.
			dp.setString( key, null );
		} else {
			// Numbers and booleans arrive here too; their toString text is what the interceptors
			// see and what gets stored.
			DataProviderBuilder.addStringCheckInterceptors(dp, key, obj.toString(), interceptors);
		}
	
		return dp;
	}
}
