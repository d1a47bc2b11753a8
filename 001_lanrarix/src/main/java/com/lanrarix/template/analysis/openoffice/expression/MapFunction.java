package com.lanrarix.template.analysis.openoffice.expression;

/**
 * Map functions allow for a key field value to be re-mapped to an alternate string
 * value
 */
public class MapFunction implements StringExpressionFunction {

    @Override
    public String getName() {
        return "map";
    }

    @Override
    public String execute(String[] params) throws ExpressionFunctionException {
        // At least a key and one key/result pair are needed. An extra trailing value acts as the
        // default.
        if (params.length < 3)
            throw new ExpressionFunctionException("requires at least 3 parameters");

        String keyVal = params[0];
        String[] mapPairs = new String[params.length - 1];
        System.arraycopy(params, 1, mapPairs, 0, mapPairs.length);
        // This function always matches case-sensitively; mapi passes false instead.
        String result = map(keyVal, mapPairs, true);

        return result;
    }

    /**
     * Case-sensitive shortcut for callers outside expressions.
     */
    public static String map(String keyVal, String[] mapPairs) {
        return map(keyVal, mapPairs, true);
    }

    /**
     * Maps a the keyVal to a result value.  The key and result values are a simple map,
     * e.g. useful to create a pseudo if-then-else style map in an expression.
     *
     * Input:  keyValue, mapPairs (keyValN, resultValN, ....,   defaultValue)
     *
     * @param keyVal value to map from
     * @param mapPairs mapping values (pairs of values to compare with the keyVal and the associated result value).
     * @param caseSensitive match key values in a case sensitive fashion
     *
     * @return mapped result
     */
    public static String map(String keyVal, String[] mapPairs, boolean caseSensitive) {
        int idx = 0;
        boolean resultFound = false;
        String result = null;

        // The text "null" as key becomes a real null so it can match a "null" map key (in any case
        // when case-insensitive).
        if( (caseSensitive && "null".equals(keyVal)) || (!caseSensitive && "null".equalsIgnoreCase(keyVal)) )
        {
        	keyVal = null;	// check for null keyVal and map to null
        }

        // A null mapPairs gives a null result.
        if( mapPairs!=null )
        {
            // Stops before the last element so an unpaired trailing value is never read as a key.
            // For example, key "b" with ("a","1","b","2","x") gives "2", and key "c" gives the
            // default "x".
            while( idx < mapPairs.length-1 )
            {
                // key value
                String kN = mapPairs[idx];
                if( (caseSensitive && "null".equals(kN)) || (!caseSensitive && "null".equalsIgnoreCase(kN)) )
                {
                	kN = null;
                }

                // map value
                idx++;
                // A null key matches only a null or "null" map key. The first matching pair wins.
                if( (keyVal==null) && (kN==null) )
                {
                	// key value is null and map formatPair is null
                	resultFound = true;
                	result = mapPairs[idx];
                	break;
                }

                if( keyVal==null )
                {
                	// no way this key will match, so do nothing
                }
                else if( (caseSensitive && keyVal.equals(kN)) || (!caseSensitive && keyVal.equalsIgnoreCase(kN)) )
	            {
	            	resultFound = true;
	            	result = mapPairs[idx];
	            	break;
	            }

                idx++;
            }

            // if no match for keyVal and value list is odd, we have found default value
            if (!resultFound && mapPairs.length % 2 != 0)
            {
                result = mapPairs[mapPairs.length - 1];  // default is last value
            }

            // Only the exact lower-case "null" as a result becomes null, even under
            // case-insensitive matching.
            if( "null".equals( result ) )
            {
            	result = null;
            }
        }

        return result;
    }
}
