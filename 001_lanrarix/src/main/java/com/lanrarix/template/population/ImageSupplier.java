package com.lanrarix.template.population;

/** Supplier for images that are
 * defined in templates by name only.
 */
public interface ImageSupplier
{
    /** Supplies the image to populate the template.
     * @param key the key specified in the field.
     * @param name the name of the image.
     * @return ImageSupplierInfo descriptor.
     * @throws ImageSupplierException
     */
    public ImageSupplierInfo getImage(String key, String name)
    throws ImageSupplierException;

    /** Exception thrown to indicate a problem supply an image with a
     * known name. */
    public static class ImageSupplierException extends Exception
    {
        /**
         * Message only, with no root cause.
         */
        public ImageSupplierException(String message)
        {
            super(message);
        }

        /**
         * The root cause is kept and returned by getCause().
         */
        public ImageSupplierException(String message, Throwable rootCause)
        {
            super(message,rootCause);
        }
    }
}
