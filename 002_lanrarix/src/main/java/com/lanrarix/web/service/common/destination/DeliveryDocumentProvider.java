package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.util.NamedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each store destination the rendered documents in its formats and under its file name.
 * <ul>
 * <li>A destination without its own formats gets those of the request; one without its own file
 * name gets the request's outputName.</li>
 * <li>When a destination asks for exactly the rendered formats, it gets the rendered file (a zip
 * when the render made one).</li>
 * <li>Otherwise each format is taken from the rendered zip, or converted from a rendered document
 * when it was not rendered; several formats are zipped into one file, except for e-mail with
 * mailNoZipAttachments, which gets one file per format.</li>
 * </ul>
 * The provider owns the rendered file and every file it makes; {@link #cleanup()} deletes them.
 */
public class DeliveryDocumentProvider {

    private static final Logger log = LogManager.getLogger(DeliveryDocumentProvider.class);

    /**
     * Neither the destination nor the request names an output format.
     */
    public static class ConversionFormatNotSpecifiedException extends Exception {
        public ConversionFormatNotSpecifiedException(String message) {
            super(message);
        }
    }

    private final File renderedFile;
    private final boolean isZip;
    private final RenderInstruction instruction;
    private final ConversionFormat[] originalRequestedFormats;

    private final List<File> tempFiles = new ArrayList<File>();
    private Map<ConversionFormat, File> renderedByFormat;
    private DeliveryDocumentSet streamDeliveryDocuments;

    public DeliveryDocumentProvider(File renderedFile, boolean isZip, RenderInstruction instruction,
                                    ConversionFormat[] originalRequestedFormats) {
        this.renderedFile = renderedFile;
        this.isZip = isZip;
        this.instruction = instruction;
        this.originalRequestedFormats = originalRequestedFormats;
    }

    public DeliveryDocumentSet getDeliverySet(StoreDestination dest) throws ConversionFormatNotSpecifiedException, IOException {
        ConversionFormat[] formats = dest.getOverridingFormats();
        if (formats == null || formats.length == 0) {
            formats = originalRequestedFormats;
        }
        if (formats == null || formats.length == 0) {
            throw new ConversionFormatNotSpecifiedException("No output format for [" + dest.getOriginalStoreToString() + "]");
        }
        String name = dest.getOverrideFileName();
        if (StringUtilities.isEmpty(name)) {
            name = instruction.getOutputName();
        }
        boolean separateFiles = dest.isEmail() && instruction.isMailNoZipAttachments();

        List<NamedFile> files = new ArrayList<NamedFile>();
        if (sameFormats(formats, originalRequestedFormats) && !(separateFiles && isZip)) {
            files.add(new NamedFile(renderedFile, isZip ? zipName(name) : formatName(name, formats[0])));
        } else {
            List<NamedFile> perFormat = new ArrayList<NamedFile>();
            for (ConversionFormat format : toMap(formats).keySet()) {
                perFormat.add(new NamedFile(getFileInFormat(format), formatName(name, format)));
            }
            if (separateFiles || perFormat.size() == 1) {
                files.addAll(perFormat);
            } else {
                File tmpDir = FileUtilities.createTempDir("dmd", "zip");
                tempFiles.add(tmpDir);
                List<File> toZip = new ArrayList<File>();
                for (NamedFile nf : perFormat) {
                    File named = new File(tmpDir, new File(nf.getFileName()).getName());
                    FileUtilities.copyFile(nf.getFile(), named);
                    toZip.add(named);
                }
                File zip = FileUtilities.createTempFile("dmd", ".zip");
                tempFiles.add(zip);
                FileUtilities.zip(zip, tmpDir, toZip);
                files.add(new NamedFile(zip, zipName(name)));
            }
        }
        DeliveryDocumentSet set = new DeliveryDocumentSet(files);
        if (dest.isStream()) {
            streamDeliveryDocuments = set;
        }
        return set;
    }

    /**
     * @return the documents of the stream destination, null when there is none
     */
    public DeliveryDocumentSet getStreamDeliveryDocuments() {
        return streamDeliveryDocuments;
    }

    /**
     * Deletes the rendered file and every file made for the destinations.
     */
    public void cleanup() {
        FileUtilities.delete(renderedFile);
        for (File f : tempFiles) {
            if (f.isDirectory()) {
                FileUtilities.deleteRecursively(f);
            } else {
                FileUtilities.delete(f);
            }
        }
        tempFiles.clear();
        renderedByFormat = null;
    }

    private File getFileInFormat(ConversionFormat format) throws IOException {
        Map<ConversionFormat, File> rendered = getRenderedByFormat();
        File f = rendered.get(format);
        if (f != null) {
            return f;
        }
        // not rendered in this format: convert one of the rendered documents, preferring an
        // editable one to PDF
        File source = null;
        for (Map.Entry<ConversionFormat, File> e : rendered.entrySet()) {
            if (source == null || !ConversionFormat.FORMAT_PDF.equals(e.getKey())) {
                source = e.getValue();
            }
        }
        if (source == null) {
            throw new IOException("No rendered document to convert to " + format.getFormatName());
        }
        File converted = FileUtilities.createTempFile("dmd", format.getExtension());
        tempFiles.add(converted);
        try {
            DocumentConverter.convert(source, converted);
        } catch (ConverterPoolException e) {
            throw new IOException("Unable to convert the document to " + format.getFormatName(), e);
        }
        rendered.put(format, converted);
        return converted;
    }

    /**
     * The rendered documents by format: the entries of a rendered zip, or the rendered file.
     */
    private Map<ConversionFormat, File> getRenderedByFormat() throws IOException {
        if (renderedByFormat == null) {
            renderedByFormat = new LinkedHashMap<ConversionFormat, File>();
            if (isZip) {
                File dir = FileUtilities.createTempDir("dmd", "unz");
                tempFiles.add(dir);
                for (String entry : FileUtilities.unzip(renderedFile, dir)) {
                    ConversionFormat format = ConversionFormat.getFormatForFileName(entry);
                    if (format != null && !renderedByFormat.containsKey(format)) {
                        renderedByFormat.put(format, new File(dir, entry));
                    }
                }
            } else if (originalRequestedFormats != null && originalRequestedFormats.length == 1) {
                renderedByFormat.put(originalRequestedFormats[0], renderedFile);
            } else {
                log.warn("Rendered file is not a zip, but " + Arrays.toString(originalRequestedFormats) + " formats were requested");
            }
        }
        return renderedByFormat;
    }

    private static Map<ConversionFormat, Boolean> toMap(ConversionFormat[] formats) {
        Map<ConversionFormat, Boolean> map = new LinkedHashMap<ConversionFormat, Boolean>();
        for (ConversionFormat f : formats) {
            map.put(f, Boolean.TRUE);
        }
        return map;
    }

    private static boolean sameFormats(ConversionFormat[] a, ConversionFormat[] b) {
        return b != null && new HashSet<ConversionFormat>(Arrays.asList(a)).equals(new HashSet<ConversionFormat>(Arrays.asList(b)));
    }

    private static String zipName(String name) {
        return name.toLowerCase().endsWith(".zip") ? name : name + ".zip";
    }

    private static String formatName(String name, ConversionFormat format) {
        return ConversionFormat.hasCorrectExtension(name, format) ? name : name + format.getExtension();
    }
}
