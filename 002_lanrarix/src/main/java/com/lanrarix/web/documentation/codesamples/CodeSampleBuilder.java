package com.lanrarix.web.documentation.codesamples;

/**
 * Defines an interface for building a sample code
 */
public interface CodeSampleBuilder {

    /**
     * Builds the sample code for the specified API Operation
     */
    public CodeSample build();
}
