package com.lanrarix.template;

import java.io.Externalizable;
import java.io.InputStream;

/**
 * A document's content and its length.
 */
public interface Document extends Externalizable {

    public InputStream getInputStream();

    public long getLength();

    /**
     * Releases the streams and temporary files held.
     */
    public void cleanup();
}
