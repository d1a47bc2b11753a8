package com.lanrarix.template.population;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Map based data provider which has utilities to initialise from json and to export json.
 */
public class JSONDataProvider extends MemoryDataProvider
{
    /** Creates an empty data provider. */
    public JSONDataProvider()
    {
        super();
    }

    /** Creates a data provider populated from the supplied JSON.
     * @param jsonString the JSON to build from.
     * @param interceptors string interceptors applied while building.
     */
    public JSONDataProvider(String jsonString,StringInterceptor[] interceptors)
            throws JSONException
    {
        // A JSON parse failure propagates out of the constructor, so no half-built provider
        // reaches the caller.
        JsonBuilder.buildFromJSONString(jsonString,this,interceptors);
    }


    /** Exports this data provider in JSON form.
     *
     * @return JSON String
     * @throws JSONException if there is a problem serialising it all to JSON.
     */
    public String toJSONString()
        throws JSONException
    {
        return toJSONString(this);
    }

    /**
     * Serialises this provider and reparses it only to indent by 2 spaces. A JSONException yields
     * null instead of being thrown.
     */
    public String toStringPretty()
    {
        try
        {
            JSONObject job=new JSONObject(toJSONString(this));
            return job.toString(2);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
    /** Returns MemoryDataProvider as simple JSON.
     * @param dp to flatten to JSON.
     * @return
     * @throws JSONException
     */
    public static String toJSONString(MemoryDataProvider dp)
            throws JSONException
    {
        // Static so any MemoryDataProvider can be exported. All elements are written inside one
        // outer JSON object.
        JSONStringer stringer=new JSONStringer();
        stringer.object();
        JsonBuilder.addElementsToJSONStringer(dp, stringer);
        stringer.endObject();
        return stringer.toString();
    }

}
