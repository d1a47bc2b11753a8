/*
 * Holds the result of analysing an ODF template: a tree of template sections, a flat field array
 * derived from that tree, flags, nested style, meta and manifest analyses, list data and text
 * areas that can be written to. setSections is the entry point for the tree. It rebuilds the field
 * array at once, so later changes made inside the tree are not reflected until it is called again.
 * linkBarcodesToImages and the private walkSections pair visit every section at every depth, while
 * getTemplateErrorMessages looks only at the children of the first root section. equals, hashCode
 * and toDebugString read all of this state together.
 */
package com.lanrarix.template.analysis.openoffice;

import static com.lanrarix.util.Equivalence.bothNullOrBothNotNull;
import static com.lanrarix.util.Equivalence.equivalentObjects;

import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.MessageAndSuggestions;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TextWritableSafeAreas;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ODFTemplateAnalysis implements TemplateAnalysis {

    /**
     * Root level of the section tree, as passed to setSections; may be null, and entries may be
     * null.
     */
    private TemplateSection[] sections;
    /**
     * Derived by setFieldsFromSections, never set directly; null rather than empty when the tree
     * holds no fields.
     */
    private TemplateField[] fields;
    private long length;
    private TemplateAnalysis styleAnalysis;
    private TemplateAnalysis metaAnalysis;
    private ODFManifestAnalysis manifestAnalysis;
    private String originalMD5;
    private boolean dynamicTableStyling;
    private boolean templateErrors;
    private char[] staticNewStyles;
    private ImageAnalysis imageAnalysis;
    private boolean hasTOC;
    private boolean hasTableWithMergedNonBreakingRows;
    private boolean processedWithExternalConverter;
    private boolean processedAllowingPaddedFields;

    private ListTree listTree;
    private ListStyles listStyles;

    /**
     * Final and created here, so addWritableArea always has a target and equals and hashCode use
     * it without a null check.
     */
    private final TextWritableSafeAreas writableSafeAreas = new TextWritableSafeAreas();

    private boolean isCoordinatorTemplate;

    private String plainTextFieldPrefix;

    private String plainTextFieldSuffix;

    /**
     * Replaces the tree and recomputes fields immediately; a null or empty array leaves fields
     * null.
     */
    public void setSections(TemplateSection[] sections) {
        this.sections = sections;
        this.setFieldsFromSections();
    }

    @Override
    public TemplateSection[] getSections() {
        return this.sections;
    }

    @Override
    public TemplateField[] getFields() {
        return this.fields;
    }

    /**
     * Concatenates the fields of each root section in order, giving a depth-first pre-order list.
     * For roots [A, f3], where container A holds f1 and a container B holding f2, the result is
     * [f1, f2, f3]. An empty result becomes null, not a zero-length array.
     */
    private void setFieldsFromSections() {
        TemplateField[] fields = null;
        if (this.sections != null && this.sections.length > 0) {
            final List fieldList = new ArrayList();
            for (int i = 0; i < this.sections.length; i++) {
                final List sectionFields = getFieldsFromSection(this.sections[i]);
                fieldList.addAll(sectionFields);
            }
            if (fieldList.size() > 0) {
                fields = new TemplateField[fieldList.size()];
                fieldList.toArray(fields);
            }
        }

        this.fields = fields;
    }

    /**
     * A TemplateField is added as is and its own subsections are not searched. A section that is
     * neither a field nor a container adds nothing, and a null section or null subsection array
     * gives an empty list.
     */
    private List getFieldsFromSection(final TemplateSection section) {
        final List fields = new ArrayList();
        if (section != null) {
            if (section instanceof TemplateField) {
                fields.add(section);
            } else if (section.isContainer()) {
                final TemplateSection[] subSections = section.getSubSections();
                if (subSections != null) {
                    for (int i = 0; i < subSections.length; i++) {
                        List sectionFields = getFieldsFromSection(subSections[i]);
                        fields.addAll(sectionFields);
                    }
                }
            }
        }

        return fields;
    }

    @Override
    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public boolean hasTOC() {
        return this.hasTOC;
    }

    public void setHasTOC(boolean hasTOC) {
        this.hasTOC = hasTOC;
    }

    @Override
    public TemplateAnalysis getStyleAnalysis() {
        return this.styleAnalysis;
    }

    public void setStyleAnalysis(TemplateAnalysis styleAnalysis) {
        this.styleAnalysis = styleAnalysis;
    }

    @Override
    public TemplateAnalysis getMetaAnalysis() {
        return this.metaAnalysis;
    }

    public void setMetaAnalysis(TemplateAnalysis metaAnalysis) {
        this.metaAnalysis = metaAnalysis;
    }

    @Override
    public boolean hasDynamicTableStyling() {
        return this.dynamicTableStyling;
    }

    public void setHasDynamicTableStyling(boolean dynamicTableStyling) {
        this.dynamicTableStyling = dynamicTableStyling;
    }

    @Override
    public char[] getStaticNewStyles() {
        return this.staticNewStyles;
    }

    public void setStaticNewStyles(char[] staticNewStyles) {
        this.staticNewStyles = staticNewStyles;
    }

    public ODFManifestAnalysis getManifestAnalysis() {
        return this.manifestAnalysis;
    }

    public void setManifestAnalysis(ODFManifestAnalysis manifestAnalysis) {
        this.manifestAnalysis = manifestAnalysis;
    }

    @Override
    public boolean getProcessedWithExternalConverter() {
        return processedWithExternalConverter;
    }

    public void setProcessedWithExternalConverter(boolean processedWithExternalConverter) {
        this.processedWithExternalConverter = processedWithExternalConverter;
    }

    @Override
    public boolean getProcessedAllowingPaddedFields() {
        return processedAllowingPaddedFields;
    }

    public void setProcessedAllowingPaddedFields(boolean processedAllowingPaddedFields) {
        this.processedAllowingPaddedFields = processedAllowingPaddedFields;
    }

    @Override
    public boolean equals(Object comparedObject) {
        if (this == comparedObject) {
            return true;
        }
        // The instanceof test admits subclasses, so a subclass instance can compare equal to a
        // plain instance holding the same state.
        if (null == comparedObject || !(comparedObject instanceof ODFTemplateAnalysis)) {
            return false;
        }

        final ODFTemplateAnalysis other = (ODFTemplateAnalysis) comparedObject;
        // Cheap primitive and boolean comparisons run first, so most unequal pairs return before
        // any array or object comparison.
        if (this.length != other.length
                || this.dynamicTableStyling != other.dynamicTableStyling
                || this.templateErrors != other.templateErrors
                || this.hasTableWithMergedNonBreakingRows != other.hasTableWithMergedNonBreakingRows
                || this.processedWithExternalConverter != other.processedWithExternalConverter
                || this.processedAllowingPaddedFields != other.processedAllowingPaddedFields) {
            return false;
        }
        if (this.hasTOC != other.hasTOC) {
            return false;
        }
        if (this.isCoordinatorTemplate != other.isCoordinatorTemplate) {
            return false;
        }
        if (!equivalentObjects(this.originalMD5, other.getOriginalMD5())) {
            return false;
        }
        if (!equivalentObjects(this.plainTextFieldPrefix, other.plainTextFieldPrefix)) {
            return false;
        }
        if (!equivalentObjects(this.plainTextFieldSuffix, other.plainTextFieldSuffix)) {
            return false;
        }
        // Once both are known to be non-null or both null, a non-null this.sections guarantees
        // other.sections is non-null, so reading its length below cannot throw.
        if (!bothNullOrBothNotNull(this.sections, other.sections)) {
            return false;
        }
        if (this.sections != null) {
            if (this.sections.length != other.sections.length) {
                return false;
            }
            // Comparison is element by element and order-sensitive, so the same sections in a
            // different order make the objects unequal.
            for (int i = 0; i < this.sections.length; i++) {
                if (!equivalentObjects(this.sections[i], other.sections[i])) {
                    return false;
                }
            }
        }
        // Same guard as for sections; because fields is derived from sections, the two checks
        // normally agree.
        if (!bothNullOrBothNotNull(this.fields, other.fields)) {
            return false;
        }
        if (this.getFields() != null) {
            if (this.fields.length != other.fields.length) {
                return false;
            }
            for (int i = 0; i < this.fields.length; i++) {
                if (!equivalentObjects(this.fields[i], other.fields[i])) {
                    return false;
                }
            }
        }
        if (!equivalentObjects(this.staticNewStyles, other.staticNewStyles)) {
            return false;
        }
        if (!equivalentObjects(this.manifestAnalysis, other.manifestAnalysis)) {
            return false;
        }
        if (!equivalentObjects(this.imageAnalysis, other.imageAnalysis)) {
            return false;
        }
        if (!equivalentObjects(this.writableSafeAreas, other.writableSafeAreas)) {
            return false;
        }
        if (!equivalentObjects(this.listTree, other.listTree)) {
            return false;
        }
        return equivalentObjects(this.listStyles, other.listStyles);
    }

    @Override
    public int hashCode() {
        // Sums one term per member and casts to int. Because length is a long, the whole sum is
        // computed as a long, and the cast keeps only its low 32 bits. Booleans and nulls each add
        // a fixed constant for their state. The sections and fields arrays add only their lengths,
        // so two objects whose arrays match element by element also match here. writableSafeAreas
        // needs no null check because it is final and always set.
        return (int) (this.length + (this.dynamicTableStyling ? 141 : 155581) + (this.templateErrors ? 5341 : 3445587)
                + (this.hasTableWithMergedNonBreakingRows ? 235 : 156124)
                + (originalMD5 == null ? 11 : originalMD5.hashCode()) + (sections == null ? 15 : sections.length)
                + (fields == null ? 121 : fields.length) + (hasTOC ? 2346 : 636)
                + (processedWithExternalConverter ? 2246346 : 63663465)
                + (processedAllowingPaddedFields ? 75657 : 5678567)
                + (staticNewStyles == null ? 51523431 : staticNewStyles.hashCode())
                + (manifestAnalysis == null ? 21252345 : manifestAnalysis.hashCode())
                + (plainTextFieldPrefix == null ? 23523461 : plainTextFieldPrefix.hashCode())
                + (plainTextFieldSuffix == null ? 562345621 : plainTextFieldSuffix.hashCode())
                + writableSafeAreas.hashCode()
                + (listTree == null ? 262345 : listTree.hashCode())
                + (listStyles == null ? 823452l : listStyles.hashCode())
                + (isCoordinatorTemplate ? 2388523 : 12344));
    }

    @Override
    public String getOriginalMD5() {
        return originalMD5;
    }

    public void setOriginalMD5(String md5) {
        this.originalMD5 = md5;
    }

    @Override
    public boolean hasTemplateErrors() {
        return this.templateErrors;
    }

    public void setTemplateErrors(boolean templateErrors) {
        this.templateErrors = templateErrors;
    }

    /**
     * Attaches barcode info to each template image whose lookup name matches a
     * barcode field; matched barcode fields are removed from the given list.
     */
    public void linkBarcodesToImages(final List barcodeFields) {
        // Visits every section in the tree in pre-order. Each image lookup name must be non-null,
        // because startsWith is called on it. barcodeFields must hold ParsedField objects and
        // support Iterator.remove.
        this.walkSections(new SectionProcessor() {
            @Override
            public void process(final TemplateSection section) {
                if (section instanceof SimpleTemplateImage) {
                    final SimpleTemplateImage templateImage = (SimpleTemplateImage) section;
                    String templateImageName = templateImage.getLookupName();
                    boolean templateImageIsVariable = false;
                    // A leading "$" is tested before "var_", so "$var_x" yields the name "var_x".
                    // Either prefix marks the image as variable. For example, "var_code" becomes
                    // "code" with variable true.
                    if (templateImageName.startsWith("$")) {
                        templateImageIsVariable = true;
                        templateImageName = templateImageName.substring(1);
                    } else if (templateImageName.startsWith("var_")) {
                        templateImageIsVariable = true;
                        templateImageName = templateImageName.substring(4);
                    }

                    // Takes the first barcode field whose last term has the same lookup name and
                    // variable state, then removes it and stops. Each barcode field therefore
                    // attaches to at most one image. A second image named "code" is matched
                    // against the next remaining "code" field, if there is one.
                    final Iterator it = barcodeFields.iterator();
                    while (it.hasNext()) {
                        final ParsedField barcodeField = (ParsedField) it.next();
                        final String barcodeLookupName = barcodeField.getLastTerm().getLookupName();

                        if (templateImageName.equals(barcodeLookupName)
                                && templateImageIsVariable == barcodeField.getLastTerm().isVariable()) {
                            templateImage.setBarcodeInfo(barcodeField.getBarcodeInfo());
                            it.remove();
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Callback given each visited section in turn; it can receive null, because walkSections
     * passes null entries through.
     */
    private static interface SectionProcessor {
        void process(TemplateSection section);
    }

    /**
     * Starts the walk at the root array held in sections; does nothing when setSections has not
     * been given a tree.
     */
    private void walkSections(final SectionProcessor processor) {
        this.walkSections(this.sections, processor);
    }

    /**
     * The processor runs on a section before its subsections are walked, giving pre-order. Null
     * entries are handed to the processor but not descended into. Recursion depth equals the depth
     * of the tree.
     */
    private void walkSections(final TemplateSection[] sections, final SectionProcessor processor) {
        if (sections == null) {
            return;
        }

        for (int i = 0; i < sections.length; i++) {
            processor.process(sections[i]);
            this.walkSections(sections[i] == null ? null : sections[i].getSubSections(), processor);
        }
    }

    @Override
    public MessageAndSuggestions[] getTemplateErrorMessages() {
        // Only direct children of the first root section are inspected; error sections nested
        // deeper, or under other roots, are not collected. Returns null rather than an empty array
        // when nothing is found.
        MessageAndSuggestions[] result = null;
        // Reads sections[0] only when setSections has been given at least one entry.
        if (this.sections != null && this.sections.length > 0
                && this.sections[0] != null && this.sections[0].getSubSections() != null && this.sections[0].getSubSections().length > 0) {
            final ArrayList errors = new ArrayList();
            final TemplateSection[] mainSections = this.sections[0].getSubSections();
            for (int i = 0; i < mainSections.length; i++) {
                // Each error section becomes one MessageAndSuggestions, in the order the sections
                // appear.
                if (mainSections[i] instanceof TemplateErrorSection) {
                    final TemplateErrorSection err = (TemplateErrorSection) mainSections[i];
                    errors.add(new MessageAndSuggestions(err.getMessage(), err.getSuggestions()));
                }
            }
            if (errors.size() > 0) {
                result = new MessageAndSuggestions[errors.size()];
                errors.toArray(result);
            }
        }
        return result;
    }

    public String getPlainTextFieldPrefix() {
        return plainTextFieldPrefix;
    }

    public void setPlainTextFieldPrefix(String plainTextFieldPrefix) {
        this.plainTextFieldPrefix = plainTextFieldPrefix;
    }

    public String getPlainTextFieldSuffix() {
        return plainTextFieldSuffix;
    }

    public void setPlainTextFieldSuffix(String plainTextFieldSuffix) {
        this.plainTextFieldSuffix = plainTextFieldSuffix;
    }

    @Override
    public ImageAnalysis getTemplateImages() {
        return this.imageAnalysis;
    }

    public void setTemplateImages(ImageAnalysis imageAnalysis) {
        this.imageAnalysis = imageAnalysis;
    }

    @Override
    public boolean hasTableWithMergedNonBreakingRows() {
        return hasTableWithMergedNonBreakingRows;
    }

    public void setHasTableWithMergedNonBreakingRows(boolean hasTableWithMergedNonBreakingRows) {
        this.hasTableWithMergedNonBreakingRows = hasTableWithMergedNonBreakingRows;
    }

    /**
     * Passes the area straight to writableSafeAreas; the indices and flags are stored as given.
     */
    public void addWritableArea(final long startIdx, final long endIdx, final boolean inSpan,
            final boolean hasFrameAncestor, final boolean hasShapeAncestor,
            final boolean requiresArtificialParagraph) {

        writableSafeAreas.add(startIdx, endIdx, inSpan, hasFrameAncestor,
                hasShapeAncestor, requiresArtificialParagraph);
    }

    @Override
    public TextWritableSafeAreas getWritableSafeAreas() {
        return writableSafeAreas;
    }

    @Override
    public String toString() {
        // Delegates to the level-0 debug form, so the output starts with the header line.
        return toDebugString();
    }

    public String toDebugString() {
        return toDebugString(0);
    }

    @Override
    public ListTree getListTree() {
        return listTree;
    }

    public void setListTree(ListTree listTree) {
        this.listTree = listTree;
    }

    @Override
    public ListStyles getListStyles() {
        return listStyles;
    }

    public void setListStyles(ListStyles listStyles) {
        this.listStyles = listStyles;
    }

    @Override
    public boolean isCoordinatorTemplate() {
        return isCoordinatorTemplate;
    }

    public void setCoordinatorTemplate(boolean isCoordinator) {
        this.isCoordinatorTemplate = isCoordinator;
    }

    /**
     * Indents each line by two spaces per level, so level 2 uses four spaces. The header is
     * written only at level 0. Nested style and meta analyses of this class are printed
     * recursively at level + 1, and other kinds are printed with their own toString. Fields are
     * printed by name, followed by each root section.
     */
    protected String toDebugString(int level) {
        final StringBuffer offsetBuffer = new StringBuffer();
        for (int i = 0; i < level; i++) {
            offsetBuffer.append("  ");
        }
        final String offset = offsetBuffer.toString();

        final StringBuffer buffer = new StringBuffer();
        if (level == 0) {
            buffer.append("*** ODFTemplateAnalysis ***");
        }
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("Length: ");
        buffer.append(this.length);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("dynamicTableCellStyling: ");
        buffer.append(this.dynamicTableStyling);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("templateErrors: ");
        buffer.append(this.templateErrors);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("hasTOC: ");
        buffer.append(this.hasTOC);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("processedWithExternalConverter: ");
        buffer.append(this.processedWithExternalConverter);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("processedAllowingPaddedFields: ");
        buffer.append(this.processedAllowingPaddedFields);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("isCoordinator: ");
        buffer.append(this.isCoordinatorTemplate);
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("Original MD5: ");
        buffer.append(this.originalMD5);
        buffer.append('\n');
        buffer.append(offset);
        buffer.append("Plain text field prefix: [").append(plainTextFieldPrefix).append(']');
        buffer.append('\n');
        buffer.append(offset);
        buffer.append("Plain text field suffix: [").append(plainTextFieldSuffix).append(']');
        buffer.append("\n");
        buffer.append(offset);
        buffer.append("New Styles: ");
        // String.valueOf on a char array builds a string from its characters, where appending the
        // array as an Object would give only its identity form.
        buffer.append(this.staticNewStyles == null ? "<null>" : String.valueOf(this.staticNewStyles));
        buffer.append("\n");
        buffer.append(offset);
        // Each nested analysis is wrapped in braces, and the closing brace sits on its own line at
        // the parent's indentation.
        if (this.styleAnalysis != null) {
            buffer.append("Style Analysis: {");
            if (this.styleAnalysis instanceof ODFTemplateAnalysis) {
                buffer.append(((ODFTemplateAnalysis) this.styleAnalysis).toDebugString(level + 1));
            } else {
                buffer.append(this.styleAnalysis.toString());
            }
            buffer.append("\n");
            buffer.append(offset);
            buffer.append("}");
        } else {
            buffer.append("Style Analysis: null");
        }
        buffer.append("\n");
        buffer.append(offset);
        if (this.metaAnalysis != null) {
            buffer.append("Meta Analysis: {");
            if (this.metaAnalysis instanceof ODFTemplateAnalysis) {
                buffer.append(((ODFTemplateAnalysis) this.metaAnalysis).toDebugString(level + 1));
            } else {
                buffer.append(this.metaAnalysis.toString());
            }
            buffer.append("\n");
            buffer.append(offset);
            buffer.append("}");
        } else {
            buffer.append("Meta Analysis: null");
        }
        buffer.append("\n");
        buffer.append(offset);
        // Chooses between the level-aware debug form and plain toString, as for the style and meta
        // analyses above.
        if (this.manifestAnalysis != null) {
            buffer.append("Manifest Analysis: {");
            if (this.manifestAnalysis instanceof ODFTemplateAnalysis) {
                buffer.append(this.manifestAnalysis.toDebugString(level + 1));
            } else {
                buffer.append(this.manifestAnalysis.toString());
            }
            buffer.append("\n");
            buffer.append(offset);
            buffer.append("}");
        } else {
            buffer.append("Manifest Analysis: null");
        }
        // Prints field indexes from 0 in array order. A null entry prints "null" on its own line
        // after the label.
        if (this.fields != null) {
            for (int i = 0; i < this.fields.length; i++) {
                buffer.append("\n");
                buffer.append(offset);
                buffer.append("Field Name [");
                buffer.append(i);
                buffer.append("]: ");
                if (this.fields[i] != null) {
                    buffer.append(this.fields[i].getFieldName());
                } else {
                    buffer.append("\n");
                    buffer.append(offset);
                    buffer.append("null");
                }
            }
        }

        if (this.sections != null) {
            for (int i = 0; i < this.sections.length; i++) {
                buffer.append("\n");
                buffer.append(offset);
                if (this.sections[i] != null) {
                    buffer.append("Section: {");
                    // SimpleTemplateSection entries are indented one level deeper through their
                    // own debug form; other section types use toString.
                    if (this.sections[i] instanceof SimpleTemplateSection) {
                        buffer.append(((SimpleTemplateSection) this.sections[i]).toDebugString(level + 1));
                    } else {
                        buffer.append(this.sections[i].toString());
                    }
                    buffer.append("\n");
                    buffer.append(offset);
                    buffer.append("}");
                } else {
                    buffer.append("Section: null");
                }
            }
        }
        return buffer.toString();
    }
}
