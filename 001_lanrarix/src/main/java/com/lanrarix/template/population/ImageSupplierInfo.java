package com.lanrarix.template.population;

import java.io.InputStream;

/** Value object describing the result of a request by the image
 * supply to the template substitution process for an image. */
public class ImageSupplierInfo
{
    /** if true, then the image should now be added to the document. */
    private final boolean imageSupplied;
    /** Stream from which the image can be read. */
    private final InputStream imageStream;

    /**
     * Both values are fixed at construction. The stream is only held here, and nothing in this
     * class reads or closes it.
     */
    public ImageSupplierInfo(
            boolean imageSupplied,
            InputStream imageStream)
    {
        this.imageSupplied = imageSupplied;
        this.imageStream = imageStream;
    }

    public boolean isImageSupplied()
    {
        return imageSupplied;
    }

    public InputStream getImageStream()
    {
        return imageStream;
    }
}
