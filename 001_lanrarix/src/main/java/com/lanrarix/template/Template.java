package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.Externalizable;
import java.io.InputStream;

/**
 * A stored template: its working content, its analysis and its details.
 */
public interface Template extends Externalizable {

    public long getLength();

    public TemplateAnalysis getAnalysis();

    public TemplateDetails getDetails();

    public TemplateIdentifier getId();

    public InputStream getInputStream();

    /**
     * Releases the streams and temporary files held.
     */
    public void cleanup();
}
