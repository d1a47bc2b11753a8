package com.lanrarix.web.service.common.util;

import java.io.File;

/**
 * A file on disk with the name it is delivered under (the file itself usually has a temporary
 * name).
 */
public class NamedFile {

    private final File file;
    private final String fileName;

    public NamedFile(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return fileName + " (" + file + ")";
    }
}
