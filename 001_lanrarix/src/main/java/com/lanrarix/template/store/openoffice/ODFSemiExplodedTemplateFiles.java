/*
 * Rewrites an ODF zip entry by entry: content.xml is written as a standalone file under the
 * inherited templateRoot directory, and every other entry is copied into the output zip under its
 * original name.
 */
package com.lanrarix.template.store.openoffice;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.file.SimpleTemplateFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class
ODFSemiExplodedTemplateFiles
    extends SimpleTemplateFiles {

    /**
     * Names are compared with the full entry name, so only a root-level content.xml is written out
     * separately.
     */
    private static final Set EXPLODE_LIST = new HashSet();
    static {
        EXPLODE_LIST.add("content.xml");
    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * A file containing the content.xml stream.
     */
    protected File contentXMLFile;

    /**
     * One buffer per instance, shared by all of its writeEntry calls, so one instance must not be
     * used by two threads at once.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Constructor.
     * 
     * @param rootDirectory Root directory for packaged document files.
     * @param theTemplateId Identifies the template these files relate to.
     */
    public
    ODFSemiExplodedTemplateFiles(File rootDirectory,
            TemplateIdentifier theTemplateId) {

        super(rootDirectory, theTemplateId);
    }

    public File 
    getContentXMLFile() {
        return contentXMLFile;
    }

    public void 
    setContentXMLFile(File contentXMLFile) {
        this.contentXMLFile = contentXMLFile;
    }

    /**
     * The file written for content.xml is not recorded in contentXMLFile here; that field changes
     * only through its setter.
     */
    public void writeEntry(final ZipInputStream in, final ZipEntry entry,
            final ZipOutputStream dest) throws IOException {

        if (EXPLODE_LIST.contains(entry.getName())) {
            FileOutputStream out = new FileOutputStream(new File(this.templateRoot, 
                    entry.getName()));
            
            try {
                writeOut(in, entry, out);
            }
            finally {
                out.close();
            }

        } else {
            // The entry is left open; ZipOutputStream closes it on the next putNextEntry or when
            // the stream is finished.
            dest.putNextEntry(new ZipEntry(entry.getName()));
            writeOut(in, entry, dest);
        }

    }

    private void writeOut(final ZipInputStream in, final ZipEntry entry,
            final OutputStream dest) throws IOException {

        int len;
        // Stops at the end of the current zip entry rather than the end of the archive.
        while ((len = in.read(buffer)) != -1) {
            dest.write(buffer, 0, len);
        }
    }
    
}
