package com.lanrarix.web.documentation.codesamples.implementations;

import com.lanrarix.web.documentation.codesamples.CodeSample;
import com.lanrarix.web.documentation.codesamples.CodeSampleBuilderBaseImpl;
import com.lanrarix.web.documentation.codesamples.LanrarixApiOperation;

/**
 * Code samples for curl on the command line. The request kinds keep the base class's texts.
 */
public class CodeSampleBuilderCurlImpl extends CodeSampleBuilderBaseImpl {

    public CodeSampleBuilderCurlImpl(LanrarixApiOperation apiOperation) {
        super(apiOperation, CodeSample.Language.SHELL, "curl");
    }
}
