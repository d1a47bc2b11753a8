/*
 * Holds a document render result together with a file, and reports whether that result is a zip.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.document.DocumentRenderResult;

import java.io.File;

public class RenderResultWithFile{



    final DocumentRenderResult result;
    final File file;

    public RenderResultWithFile(DocumentRenderResult result, File file) {
        super();
        this.result = result;
        this.file = file;
    }

    public DocumentRenderResult getResult() {
        return result;
    }
    public File getFile() {
        return file;
    }

    /**
     * A null result yields false instead of throwing, so callers need no null check first.
     */
    public boolean isZip(){
        return (result != null && result.isZip());
    }

}
