/*
 * Makes the first paragraph, heading or table in an ODF content XML file name a master page
 * explicitly. A first streaming pass with QuickScanXMLHandler collects the style:style definitions
 * that come before that first element. If the element's style has no non-empty
 * style:master-page-name, the pass builds a copy of that style under a fresh name that carries the
 * configured master page, plus a rewritten opening tag that points at the copy. A second pass with
 * StyleInjector copies the file through, inserting the copy and swapping in the rewritten tag, and
 * then replaces the source. Positions recorded in the first pass are matched by equality in the
 * second, so both passes must read the same unchanged file.
 */
package com.lanrarix.template.analysis.openoffice.style;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFHandlerObfImpl;
import com.lanrarix.template.analysis.openoffice.XMLComponentHandler;
import com.lanrarix.template.store.openoffice.ODFAnalyzingStore;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplatePreProcessorExplicitMasterPageReferencer {
    /**
     * Master page name written into the style:master-page-name attribute of any injected style
     * copy.
     */
    private final String defaultMasterPageStyleName;

    public TemplatePreProcessorExplicitMasterPageReferencer(
            String defaultMasterPageStyleName) {
        this.defaultMasterPageStyleName = defaultMasterPageStyleName;
    }

    /**
     * Only the first file of the exploded set is read and rewritten. The file is rewritten only
     * when the scan produced a style copy, so a document whose first element already names a
     * master page is left untouched.
     */
    public void preProcess(ODFAnalyzingStore.ExplodedFileSet explodedSet)
                    throws IOException, TemplateParseException {
        File contentFile = explodedSet.getFiles()[0];

        QuickScanXMLHandler quickScanHandler = new QuickScanXMLHandler(
                                                               defaultMasterPageStyleName);
        // The scan reads the whole stream, but its handler ignores every tag after the first
        // paragraph, heading or table.
        quickScan(contentFile, quickScanHandler);
        // This is false when no injection was needed, or when the first element's style was never
        // collected, because the copy then comes back null.
        if (quickScanHandler.hasStyleToInject()) {
            StyleInjector injector = new StyleInjector(
                                             quickScanHandler.getAutoStylesCloseEndIdx(),
                                             quickScanHandler.getStyleToInject(),
                                             quickScanHandler.getReWrittenFirstElementEndIdx(),
                                             quickScanHandler.getReWrittenFirstElement());
            injectStyle(contentFile, injector);
        }
    }

    /**
     * Runs the reader over the file purely for the handler's side effects. The input stream is
     * closed in the finally block even if parsing throws.
     */
    private void quickScan(File sourceFile, QuickScanXMLHandler handler)
                    throws IOException, TemplateParseException {
        ODFContentAnalyzer.XMLStreamReader reader = new ODFContentAnalyzer.XMLStreamReader();

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            reader.process(inputStream, handler);
        } finally {
            FileUtilities.close(inputStream);
        }
    }

    /**
     * Streams the source through the injector into a temporary UTF-8 file. The injector writes
     * every tag and content chunk, so the output is a full copy of the source with the two edits
     * applied.
     */
    private void injectStyle(File sourceFile, StyleInjector handler)
                    throws IOException, TemplateParseException {
        ODFContentAnalyzer.XMLStreamReader reader = new ODFContentAnalyzer.XMLStreamReader();

        Writer writer = null;

        File newFile = null;

        // The temporary file sits beside the source, so the move stays within one directory; the
        // random suffix keeps its name distinct from the source.
        newFile = new File(sourceFile.getParentFile(), sourceFile.getName()
                           + "-preproc" + Math.random() + ".xml");
        writer = new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8");

        InputStream inputStream = null;
        try {
            // The writer must be set before processing starts, because the injector's tag and
            // contentChunk callbacks write to it directly.
            handler.setWriter(writer);

            inputStream = new FileInputStream(sourceFile);
            reader.process(inputStream, handler);
        } finally {
            FileUtilities.close(inputStream);
            FileUtilities.close(writer);
        }

        // The source is replaced only after both streams are closed, so the rewritten file is
        // complete first. A failed move throws rather than leaving the source deleted.
        Files.move(newFile.toPath(), sourceFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * First-pass handler. It records the style definitions, the position of the automatic-styles
     * close tag, and the replacement text for the first paragraph, heading or table. After that
     * element has been seen, it does nothing more.
     */
    private static class QuickScanXMLHandler implements XMLComponentHandler {
        /**
         * Set by the first text:p, text:h or table-start tag, whether or not an injection follows,
         * so only the first such element is ever considered.
         */
        private boolean foundFirst;
        private final String defaultMasterPageStyleName;
        private StylesCollector styles = new StylesCollector();

        /**
         * Position of the </office:automatic-styles> tag, used as the insertion point. It is
         * recorded only if that tag appears before the first element.
         */
        private long autoStylesCloseEndIdx;
        private String styleToInject;
        private String rewrittenFirstElement;
        private long rewrittenFirstElementEndIdx;

        public QuickScanXMLHandler(String defaultMasterPageStyleName) {
            this.defaultMasterPageStyleName = defaultMasterPageStyleName;
        }

        @Override
        public void tag(WritableCharArray wtag, long idx,
                        ODFContentAnalyzer.BufferedElementList history,
                        ODFContentAnalyzer.BufferedElementList future)
                        throws IOException, TemplateParseException {

            // Processing instructions such as the XML declaration are skipped, so they never reach
            // the parser or the collector.
            if (!foundFirst && !wtag.startsWith("<?")) {
                try {
                    XMLIndexedTag xTag = XMLIndexedTagParser.parse(wtag, idx);

                    String tagName = xTag.getTagName();
                    // Every tag is fed to the collector before it is classified, so styles defined
                    // so far are available when the first element is examined.
                    styles.collect(xTag);

                    if ("text:p".equals(tagName) || "text:h".equals(tagName)) {
                        foundFirst = true;
                        XMLIndexedAttribute paraStyleAtt = xTag.getAttribute("text:style-name");

                        if (paraStyleAtt != null) {
                            XMLIndexedTag[] styleLines = styles.get(paraStyleAtt.getValue());
                            // The first entry of a collected style is its opening style:style tag,
                            // and that is where the master page attribute lives.
                            XMLIndexedTag styleLeadTag = (styleLines == null ? null
                                            : styleLines[0]);
                            boolean styleInjectionRequired = false;
                            if (styleLeadTag != null) {
                                // Injection is needed when the attribute is absent or its value is
                                // empty. For example, style:master-page-name="" counts as missing.
                                styleInjectionRequired = (styleLeadTag.getAttribute("style:master-page-name") == null || StringUtilities.isEmpty(styleLeadTag.getAttribute("style:master-page-name").getValue()));
                            } else {
                                styleInjectionRequired = true;
                            }

                            if (styleInjectionRequired) {
                                // The copy keeps the original definition untouched, and only the
                                // first element is pointed at the new name.
                                String newStyleName = deriveNewStyleName(paraStyleAtt.getValue());
                                String styleToInject = styles.copy(
                                                                paraStyleAtt.getValue(),
                                                                newStyleName,
                                                                defaultMasterPageStyleName);

                                this.styleToInject = styleToInject;
                                this.rewrittenFirstElement = xTag.getTagReplacingAttribute("text:style-name", newStyleName);
                                // The tag's position is stored so that the injector can recognise
                                // the same tag in the second pass and replace it.
                                rewrittenFirstElementEndIdx = idx;
                            }
                        }
                    } else if (ODFHandlerObfImpl.TAG_TABLE_START.equalsEither(tagName)) {
                        foundFirst = true;
                        XMLIndexedAttribute tableStyleAtt = xTag.getAttribute("table:style-name");
                        if (tableStyleAtt != null) {
                            XMLIndexedTag[] styleLines = styles.get(tableStyleAtt.getValue());
                            XMLIndexedTag styleLeadTag = (styleLines == null ? null
                                            : styleLines[0]);
                            boolean styleInjectionRequired = false;
                            if (styleLeadTag != null) {
                                styleInjectionRequired = (styleLeadTag.getAttribute("style:master-page-name") == null || StringUtilities.isEmpty(styleLeadTag.getAttribute("style:master-page-name").getValue()));
                            } else {
                                styleInjectionRequired = true;
                            }

                            if (styleInjectionRequired) {
                                String newStyleName = deriveNewStyleName(tableStyleAtt.getValue());
                                this.styleToInject = styles.copy(
                                                                tableStyleAtt.getValue(),
                                                                newStyleName,
                                                                defaultMasterPageStyleName);

                                this.rewrittenFirstElement = xTag.getTagReplacingAttribute("table:style-name", newStyleName);
                                rewrittenFirstElementEndIdx = idx;
                            }
                        }
                    } else if ("</office:automatic-styles>".equals(xTag.getTagText())) {
                        autoStylesCloseEndIdx = idx;
                    }
                } catch (XMLIndexedTagParser.ParseException pe) {
                    throw new TemplateParseException(pe);
                }

            }

            // first element already found ... nothing to do
        }

        /**
         * Appends "_Ins" and a counter to the original name and returns the first candidate that
         * is not a key among the styles collected so far. For example, P1 gives P1_Ins0, or
         * P1_Ins1 if a style named P1_Ins0 was collected. After 1000 taken candidates it throws.
         */
        private String deriveNewStyleName(String origStyleName)
                        throws TemplateParseException {
            String newName = null;

            for (int i = 0; i < 1000; i++) {
                String candidateStyleName = origStyleName + "_Ins" + i;

                if (!styles.containsKey(candidateStyleName)) {
                    newName = candidateStyleName;
                    break;
                }
            }

            if (newName == null) {
                throw new TemplateParseException(
                        "Unable to derive unique replacement style name");
            }

            return newName;
        }

        public boolean hasStyleToInject() {
            return (styleToInject != null);
        }

        public String getStyleToInject() {
            return styleToInject;
        }

        public long getAutoStylesCloseEndIdx() {
            return autoStylesCloseEndIdx;
        }

        public String getReWrittenFirstElement() {
            return rewrittenFirstElement;
        }

        public long getReWrittenFirstElementEndIdx() {
            return rewrittenFirstElementEndIdx;
        }

        @Override
        public void contentChunk(WritableCharArray chunk, long idx,
                                 ODFContentAnalyzer.BufferedElementList history,
                                 ODFContentAnalyzer.BufferedElementList future)
                        throws IOException, TemplateParseException {
            // nothing to do
        }

        @Override
        public void finish(long idx, ODFContentAnalyzer.BufferedElementList history)
                        throws IOException, TemplateParseException {
            // nothing to do
        }

        @Override
        public void setSkipFinalAnalysisValidation(boolean skip) {}

        @Override
        public WritableCharArray getStylesToPromoteToStylesXml() {
            return null;
        }

        @Override
        public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromote) {

        }

        @Override
        public ListStyles getListStylesOfInterest() {
            return null;
        }

        @Override
        public void setListStylesOfInterest(ListStyles listStylesOfInterest) {}
    }

    /**
     * Second-pass handler that echoes every tag and content chunk to the writer. It applies two
     * edits, selected by the positions recorded in the first pass.
     */
    private static class StyleInjector implements XMLComponentHandler {

        private final long injectBeforeTagWithEndIdx;
        private final String styleToInject;
        private final long injectRewrittenFirstParaEndIdx;
        private final String rewrittenFirstPara;

        private Writer writer;

        private StyleInjector(long injectBeforeTagWithEndIdx,
                              String styleToInject,
                              long injectRewrittenFirstParaEndIdx,
                              String rewrittenFirstPara) {
            this.injectBeforeTagWithEndIdx = injectBeforeTagWithEndIdx;
            this.styleToInject = styleToInject;
            this.injectRewrittenFirstParaEndIdx = injectRewrittenFirstParaEndIdx;
            this.rewrittenFirstPara = rewrittenFirstPara;
        }

        public void setWriter(Writer writer) {
            this.writer = writer;
        }

        @Override
        public void tag(WritableCharArray tag, long idx,
                        ODFContentAnalyzer.BufferedElementList history,
                        ODFContentAnalyzer.BufferedElementList future)
                        throws IOException, TemplateParseException {

            boolean writeOriginalTag = true;

            // At the automatic-styles close tag, the style copy is written first and the original
            // close tag follows it, so the copy ends up inside the automatic-styles element.
            if (idx == injectBeforeTagWithEndIdx) {
                writer.write(styleToInject);
            } else if (idx == injectRewrittenFirstParaEndIdx) {
                // The rewritten opening tag replaces the original, and the original is suppressed.
                writer.write(rewrittenFirstPara);
                writeOriginalTag = false;
            }

            if (writeOriginalTag) {
                tag.writeTo(writer);
            }
        }

        @Override
        public void contentChunk(WritableCharArray chunk, long idx,
                                 ODFContentAnalyzer.BufferedElementList history,
                                 ODFContentAnalyzer.BufferedElementList future)
                        throws IOException, TemplateParseException {
            // Text between tags is copied unchanged, which keeps the output a faithful copy apart
            // from the two edits.
            chunk.writeTo(writer);
        }

        @Override
        public void finish(long idx, ODFContentAnalyzer.BufferedElementList history)
                        throws IOException, TemplateParseException {
            // nothing to do
        }

        @Override
        public void setSkipFinalAnalysisValidation(boolean skip) {}

        @Override
        public WritableCharArray getStylesToPromoteToStylesXml() {
            return null;
        }

        @Override
        public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromote) {

        }

        @Override
        public ListStyles getListStylesOfInterest() {
            return null;
        }

        @Override
        public void setListStylesOfInterest(ListStyles listStylesOfInterest) {}
    }

    /**
     * Groups the tags of each style:style definition under its style:name: the opening tag, any
     * nested tags and the closing tag, in document order.
     */
    private static class StylesCollector {
        private final StylesMap styles = new StylesMap();
        private String buildingStyleName;

        public void collect(XMLIndexedTag xTag) {
            String tagName = xTag.getTagName();
            // An opening style:style tag starts a new definition. A self-closing one is stored
            // alone and does not capture the tags that follow.
            if ("style:style".equals(tagName) && !xTag.isClose()) {
                buildingStyleName = null;
                XMLIndexedAttribute styleNameAttr = xTag.getAttribute("style:name");
                if (styleNameAttr != null
                    && (styleNameAttr.getValue() != null)) {
                    buildingStyleName = (xTag.isRemainsOpen() ? styleNameAttr.getValue()
                                    : null);
                    styles.add(styleNameAttr.getValue(), xTag);
                }
            } else if ("style:style".equals(tagName) && xTag.isClose()) {
                // The closing tag is added to the definition being built and ends it. Later tags
                // then go unrecorded until the next style:style tag.
                styles.add(buildingStyleName, xTag);
                buildingStyleName = null;
            } else if (buildingStyleName != null) {
                styles.add(buildingStyleName, xTag);
            }
        }

        public XMLIndexedTag[] get(String styleName) {
            return styles.get(styleName);
        }

        public boolean containsKey(Object key) {
            return styles.containsKey(key);
        }

        /**
         * Builds the text of a renamed copy. The lead tag has style:name and
         * style:master-page-name replaced, and the remaining tags are appended verbatim. It
         * returns null when the style was never collected.
         */
        public String copy(String styleName, String newStyleName,
                           String masterPageStyleName) {
            String result = null;
            StringBuffer sb = new StringBuffer();

            XMLIndexedTag[] tags = get(styleName);
            if (tags != null) {
                sb.append(tags[0].getTagReplacingAttributes(new String[][] {
                                                                new String[] {
                                                                              "style:name",
                                                                              newStyleName },
                                                                new String[] {
                                                                              "style:master-page-name",
                                                                              masterPageStyleName } }));

                if (tags.length > 1) {
                    for (int i = 1; i < tags.length; i++) {
                        sb.append(tags[i].getTagText());
                    }
                }
            }

            if (sb.length() > 0) {
                result = sb.toString();
            }

            return result;
        }

        /**
         * Multimap from style name to its tags, in insertion order.
         */
        private static class StylesMap {
            private final Map map = new HashMap();

            public void add(String styleName, XMLIndexedTag tag) {

                List tags = (List)map.get(styleName);
                if (tags == null) {
                    tags = new ArrayList();
                    map.put(styleName, tags);
                }

                tags.add(tag);
            }

            /**
             * Returns a fresh array of the stored tags, or null for an unknown name, never an
             * empty array.
             */
            public XMLIndexedTag[] get(String styleName) {
                XMLIndexedTag[] result = null;

                List tags = (List)map.get(styleName);
                if (tags != null) {
                    result = new XMLIndexedTag[tags.size()];
                    tags.toArray(result);
                }

                return result;
            }

            public boolean containsKey(Object key) {
                return map.containsKey(key);
            }

        }
    }
}
