/*
 * Turns a dot-separated key into a linked chain of DataProviderCall objects, each pairing a name
 * with an index. parse walks the tokens once, holding back the latest name in previousValue until
 * the next token shows whether an index follows it, and isInteger decides which tokens are
 * indices. For example "a.b.2.c" becomes a[0] -> b[2] -> c[0].
 */
package com.lanrarix.template.population;

import java.util.StringTokenizer;

/** Parses the string form of a data provider key into a dynamically sized value
 * object representing the request.
 *
 */
public class DataProviderKeyParser
{


    /** Parse the supplied key, returning the top level call.
     * @param key
     * @return top level call
     * @throws DataProviderKeyException
     */
    public static DataProviderCall parse(String key)
            throws DataProviderKeyException
    {
        // Empty segments vanish here, so "a..b" parses like "a.b"; an empty or all-dot key yields
        // no tokens and the method returns null.
        StringTokenizer tokenizer = new StringTokenizer(key,".");
        DataProviderCall originalCall=null;
        DataProviderCall currentCall=null;
        String previousValue=null;
        String currentValue=null;
        while (tokenizer.hasMoreTokens())
        {
            currentValue=tokenizer.nextToken();
            // previousValue is also null right after an index was consumed, so this branch applies
            // there too: "a.1.2" throws the same start-with-number message.
            if (previousValue==null)//first value in the token stream
            {
                if (isInteger(currentValue))
                {
                    throw new DataProviderKeyException(
                            "The key cannot start with a number:"+key
                            );
                }
                previousValue=currentValue;
            }
            else //previous value present
            {
                if (isInteger(currentValue))
                {
                    // originalCall keeps the head of the chain for the return value, while
                    // currentCall tracks its tail.
                    if (originalCall==null)
                    {
                        currentCall=new DataProviderCall(
                                previousValue,
                                Integer.parseInt(currentValue));
                        originalCall=currentCall;
                    }
                    else
                    {
                        currentCall.setChild(
                                new DataProviderCall(
                                        previousValue,
                                        Integer.parseInt(currentValue)));
                        currentCall=currentCall.getChild();
                    }
                    // Clearing the name means the next token starts a new segment.
                    previousValue=null;
                }
                else //current is not an integer, previous name must now be (DataProvider)
                {
                    // A name followed by another name gets the default index 0.
                    if (originalCall==null)
                    {
                        currentCall=new DataProviderCall(previousValue, 0);
                        originalCall=currentCall;
                    }
                    else
                    {
                        currentCall.setChild(
                                new DataProviderCall(
                                        previousValue,
                                        0));
                        currentCall=currentCall.getChild();
                    }
                    previousValue=currentValue;
                }

            }

        }
        // A trailing name with no index after it is still pending, so it is appended here with
        // index 0.
        if (previousValue!=null)
        {
            if (originalCall==null)
            {
                currentCall=new DataProviderCall(previousValue, 0);
                originalCall=currentCall;
            }
            else
            {
                currentCall.setChild(
                        new DataProviderCall(
                                previousValue,
                                0));
                currentCall=currentCall.getChild();
            }
        }
        return originalCall;
    }


    /**
     * Anything Integer.parseInt accepts counts as an index, so "-1" is treated as an index rather
     * than a name.
     */
    private static boolean isInteger(String value)
    {
        boolean isNumber = false;
        try {
            Integer.parseInt(value);
            isNumber = true;
        }
        catch (NumberFormatException nfe) {
            isNumber = false;
        }
        return isNumber;
    }
    }
