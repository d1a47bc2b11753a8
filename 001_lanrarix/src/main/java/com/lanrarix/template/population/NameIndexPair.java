/*
 * Splits a field reference of the form name[index] into a name and an integer index, and rejects
 * text with no "[", with empty brackets, or with a non-numeric index.
 */
package com.lanrarix.template.population;

public class NameIndexPair {
	final String name;
	final int index;


	
	public NameIndexPair( String name, int index ) {
		this.name = name;
		this.index = index;
	}



	public static NameIndexPair getNameIndexPair( String indexedName, String fieldName ) {
		/* expecting indexedname in format name[index] */
		int indexStart = indexedName.indexOf( '[' );
		if (indexStart == -1)
			throw new IllegalArgumentException( "fieldName \"" + fieldName
					+ "\" has ']' without '['" );
		// Assumes the last character is the closing bracket and parses what lies between the first
		// "[" and it. For example, "rows[12]" gives name "rows" and index 12. fieldName is used
		// only in error messages.
		String val = indexedName.substring( indexStart + 1, indexedName.length() - 1 );
		if (val == null || "".equals( val ))
			throw new IllegalArgumentException( "fieldName \"" + fieldName
					+ "\" has '[]' without any specified index" );
		int containerIndex;
		try {
			containerIndex = Integer.parseInt( val );
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException( "fieldName \"" + fieldName
					+ "\" has '[x]' with non-natural value for 'x'" );
		}
		indexedName = indexedName.substring( 0, indexStart );
		return new NameIndexPair(indexedName, containerIndex);
	}
}
