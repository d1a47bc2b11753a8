/*
 * Stands in for a real data provider while testing: it answers every query with a fixed or echoed
 * value and logs each request with its own hash code, so nested lookups made during template
 * production can be followed in the log.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.InputStream;

/** Data provider that outputs log information on particular third level events.
 * This data provider is useful during testing in checking that the template
 * production is getting a result. The final toStringPretty result returns null.
 * The most meaningful call is the getString(key).
 */
public class DebugDataProvider implements DataProvider
{
    //logger used ot indicate what data is being asked for
    private static final Logger log = LogManager.getLogger(
            DebugDataProvider.class);

    /**
     * Every key reports exactly one entry, so a repeated section appears once.
     */
    public int getDataProviderCount(String key)
    {
        int count=1;
        // Checking the level first avoids building the message string when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" getDataProviderCount "+key+"=>"+count);
        }
        return count;
    }

    public boolean hasDataProviderKey(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" hasDataProviderKey "+key+"=> "+true);
        }
        return true;
    }

    public DataProvider getDataProvider(String key, int index)
    {
        // Each call returns a new instance, so nested keys of any depth resolve, and each level
        // logs under a different hash code.
        DataProvider newDP = new DebugDataProvider();
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" getDataProvider "+key+","+index+"=>"+newDP);
        }
        return newDP;
    }

    /**
     * Images are never offered: hasImageKey answers false and this returns null.
     */
    public InputStream getImage(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" getImage "+key+"=> null");
        }
        return null;
    }

    public boolean hasImageKey(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" hasImageKey "+key+"=> "+false);
        }
        return false;
    }

    public String getString(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" getString "+key+"=>"+key);
        }
        // Echoing the key lets the output show which field asked for the value.
        return key;
    }

    public boolean hasStringKey(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" hasStringKey "+key+"=>"+true);
        }
        return true;
    }

    public boolean getBoolean(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" getBoolean "+key+"=> "+true);
        }
        // Every boolean key exists and reads true.
        return true;
    }

    public boolean hasBooleanKey(String key)
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" hasBooleanKey "+key+"=> "+true);
        }

        return true;
    }

    public String toStringPretty()
    {
        if (log.isDebugEnabled())
        {
            log.debug("dp:"+hashCode()+" toStringPretty "+"result"+"=> "+null);
        }
        // No pretty form exists, so callers receive null.
        return null;
    }

}
