/*
 * Checked exception for barcode failures that can carry suggestion strings besides the message and
 * cause; the message-only constructor leaves suggestions null.
 */
package com.lanrarix.template.analysis.barcode;

import java.io.Serializable;

/**
 * A generic exception created during the process of working with barcodes.
 */
public class BarcodeException extends Exception implements Serializable
{

    /**
     * Returned as stored; the factory's instantiation errors pass null here.
     */
    private String[] suggestions;

    public BarcodeException(String message)
    {
        super(message);
    }

    public BarcodeException(String message, Throwable cause, String[] suggestions)
    {
        super(message, cause);
        this.suggestions = suggestions;
    }

    public BarcodeException(String message, String[] suggestions)
    {
        this(message, null, suggestions);
    }

    public String[] getSuggestions()
    {
        return suggestions;
    }


}
