package com.lanrarix.web.documentation.codesamples.implementations;

import com.lanrarix.web.documentation.codesamples.CodeSample;
import com.lanrarix.web.documentation.codesamples.CodeSampleBuilderBaseImpl;
import com.lanrarix.web.documentation.codesamples.LanrarixApiOperation;

/**
 * Code samples for Java with Apache HttpClient. The request kinds keep the base class's texts.
 */
public class CodeSampleBuilderJavaApacheImpl extends CodeSampleBuilderBaseImpl {

    public CodeSampleBuilderJavaApacheImpl(LanrarixApiOperation apiOperation) {
        super(apiOperation, CodeSample.Language.JAVA, "Java (Apache HttpClient)");
    }
}
