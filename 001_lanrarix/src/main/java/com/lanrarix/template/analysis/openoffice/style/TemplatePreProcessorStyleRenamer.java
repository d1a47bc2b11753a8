package com.lanrarix.template.analysis.openoffice.style;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.store.openoffice.ODFAnalyzingStore;
import com.lanrarix.util.Base62Util;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A pre-processor which renames the styles in a target document XML
 * package (content.xml and styles.xml), using a uniquer token that starts
 * with DM.
 */
public class TemplatePreProcessorStyleRenamer
{
    /**
     * Static, so tokens differ between instances in the same JVM; the timestamp in the token also
     * separates separate runs.
     */
    private final static AtomicCounter UNIQUER_COUNTER = new AtomicCounter();

    private final StyleRenameMapping mapping = new StyleRenameMapping();


    /**
     * Constructor.
     */
    public TemplatePreProcessorStyleRenamer()
    {
    }


    /**
     * Pre-processes the template - renames styles as appropriate.
     *
     * The renaming occurs in two phases:
     *
     *  1) Phase 1 - collect phase over styles.xml and content.xml
     *
     *  2) Phase 2 - rename phase over styles.xml and content.xml
     *
     * @param explodedSet the exploded file set
     *
     * @throws IOException could not perform processing
     * @throws TemplateParseException
     */
    public void preProcess(ODFAnalyzingStore.ExplodedFileSet explodedSet)
        throws IOException, TemplateParseException
    {
        // One token per preProcess call, shared by both files, so a style renamed in styles.xml
        // matches its references in content.xml.
        String uniquerToken = generateUniquerToken();

        // Index 0 is content.xml and index 1 is styles.xml.
        File contentFile = explodedSet.getFiles()[0];
        File stylesFile = explodedSet.getFiles()[1];

        // establish the tag style-renamers
        TagStyleRenamerFactory tagFactory = new TagStyleRenamerFactory();

        // create the handler ...
        TemplatePreProcessorStyleRenamerXMLHandler handler =
            new TemplatePreProcessorStyleRenamerXMLHandler(mapping,
                                                           uniquerToken,
                                                           tagFactory);

        // 1) collect phase on content.xml and styles.xml
        handler.setRenamePhase(StyleRenamerPhase.COLLECT);
        // Both files are collected before either is renamed, so the rename phase sees mappings
        // drawn from both files.
        process(stylesFile, handler);
        process(contentFile, handler);

        // now re-run it with the rename and write phase...

        // Phase 2) rename phase on content.XML and styles.xml
        handler.setRenamePhase(StyleRenamerPhase.RENAME);
        // The same handler and mapping carry over from the collect phase, since renaming depends
        // on what was collected.
        process(stylesFile, handler);
        process(contentFile, handler);
    }



    /**
     * Obtains the renamed style for an original style name, returns null
     * if there is no mapping for the style.
     *
     * @param origStyleName the original style name
     *
     * @return the renamed style - null means no mapping exists
     */
    public String getRenamedStyle(String origStyleName)
    {
        return mapping.get(origStyleName);
    }


    /**
     * The uniquer token is used to ensure uniqueness across multiple
     * renames.
     *
     * @return the uniquer token
     */
    protected static String generateUniquerToken()
    {
        // Token form is "DM" + counter + "_" + current millis, both in base 62; the counter keeps
        // tokens distinct within the same millisecond.
        return "DM" + Base62Util.fromBase10(UNIQUER_COUNTER.next()) +
            "_" + Base62Util.fromBase10(System.currentTimeMillis());
    }


    // process the file; in the rename phase the output replaces the source file
    private void process(File sourceFile,
                         TemplatePreProcessorStyleRenamerXMLHandler handler)
        throws IOException, TemplateParseException
    {
        ODFContentAnalyzer.XMLStreamReader reader = new ODFContentAnalyzer.XMLStreamReader();

        Writer writer = null;

        File newFile = null;
        // The collect phase writes nothing, so its writer stays null and the source file is left
        // in place.
        boolean isRenamePhase = handler.getRenamePhase().equals(StyleRenamerPhase.RENAME);

        if (isRenamePhase) {
            newFile = new File(sourceFile.getParentFile(),
                               sourceFile.getName() + "-preproc" + Math.random() + ".xml");
            writer = new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8");
        }

        InputStream inputStream = null;
        try {
            handler.setWriter(writer);

            inputStream = new FileInputStream(sourceFile);
            reader.process(inputStream, handler);
        } finally {
            FileUtilities.close(inputStream);
            FileUtilities.close(writer);
        }

        if (isRenamePhase) {
            Files.move(newFile.toPath(), sourceFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }


    /**
     * Atomic counter - the synchronicity is across all threads, so it need
     * to be static and all methods need to be synch'd.
     */
    private static final class AtomicCounter
    {
        private long counter;

        public synchronized long next()
        {
            // Post-increment: the first call returns 0, and synchronized ensures no two threads
            // get the same value.
            return counter ++;
        }
    }
}
