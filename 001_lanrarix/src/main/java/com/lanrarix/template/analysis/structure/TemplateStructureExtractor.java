/*
 * Builds a tree of structure elements (fields, images, repeating and conditional sections,
 * template references) from a template analysis, then walks that tree to drive a
 * TemplateStructureProcessor. The constructor runs extraction twice into the same structure list:
 * first over the style analysis with the header/footer flag set, then over the main analysis. Each
 * section is classified by its runtime type, and a multi-term name such as "a.b.c" becomes a chain
 * of repeating sections that is attached to the element as its containing nest, not added to the
 * list. Expression fields are evaluated once with a recording resolver so that every variable they
 * read becomes a field element of the expression. process calls start, then visits the tree
 * depth-first, then finish.
 */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jeval.EvaluationException;
import com.lanrarix.template.analysis.jeval.Evaluator;
import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

public class TemplateStructureExtractor {

    //list of TemplateStructureElements
    private List structure = new ArrayList();

    /**
     * The two calls must stay in this order, because both append to the one structure list and the
     * header/footer elements are expected ahead of the main body.
     */
    public TemplateStructureExtractor(TemplateAnalysis analysis) {
        //first process the header or footer
        extractStructure(analysis.getStyleAnalysis(), true);
        //now process the main, which may also include refs
        extractStructure(analysis, false);
    }

    private void extractStructure(TemplateAnalysis ta, boolean inHeaderOrFooter) {
        extractStructure(ta.getSections(), structure, inHeaderOrFooter);
    }

    /**
     * Recursive worker; the structure parameter hides the field so that a recursive call can fill
     * a section's own sub-structure list instead of the top level. A null sections array adds
     * nothing.
     */
    private void extractStructure(TemplateSection[] sections, List structure, boolean inHeaderOrFooter) {
        if (sections != null) {
            for (int i = 0; i < sections.length; i++) {
                // Both locals are reset for every section, so a nest found for one section never
                // leaks into the next.
                String lookup = null;// if we found a simple data lookup variable

                NestedStructureDetails nestedStructure = null;//if we are inside a nested structure
                if (sections[i] instanceof SimpleTemplateImage) {
                    // Image
                    if (isNested(sections[i])) {
                        // For a nested name only the last term's name becomes the element's
                        // lookup; the earlier terms become repeating sections held by
                        // nestedStructure.
                        nestedStructure = createNestedStructure(sections[i], inHeaderOrFooter);
                        lookup = nestedStructure.getLookupName();
                    }
                    SimpleTemplateImage img = (SimpleTemplateImage) sections[i];
                    lookup = (lookup == null) ? img.getLookupName() : lookup;
                    // Static images get no element at all, since they carry no data lookup.
                    if (!(img.isStaticImage())) {
                        AbstractStructureElement.ImageSectionElement imageElem = new AbstractStructureElement.ImageSectionElement(lookup,
                                inHeaderOrFooter,
                                sections[i].isArtificial(),
                                BarcodeInfo.isBarcode(img.getBarcodeInfo()),
                                BarcodeInfo.isQRCode(img.getBarcodeInfo()),
                                img.getParsedFieldDetails().getOriginalFieldText());
                        imageElem.setContainingNest(nestedStructure);
                        structure.add(imageElem);
                    }
                } else if (sections[i] instanceof SimpleTemplateField) {
                    //Field
                    if (!(sections[i].getParsedFieldDetails().isDumpField())) {
                        //dump fields are ignored in the final data structure
                        if (isNested(sections[i])) {
                            nestedStructure = createNestedStructure(sections[i], inHeaderOrFooter);
                            lookup = nestedStructure.getLookupName();
                        }
                        List addToStructure = structure;
                        SimpleTemplateField field = (SimpleTemplateField) sections[i];
                        TemplateExpression expression = getExpression(field, inHeaderOrFooter,
                                field.isHyperlink(), field.isHtmlRef());
                        boolean isExpression = (expression != null);
                        boolean isVariableGet = isVariableGetField(field);
                        boolean isVariableSet = isVariableSetField(field);
                        // Lookup precedence: a nested leaf name wins; an expression field keeps a
                        // null lookup because its data names live in the expression's own field
                        // elements; a variable get uses the variable name; otherwise the last
                        // term's lookup name is used unless it is a literal, a method or a
                        // variable, in which case lookup stays null.
                        if (lookup == null && !isExpression) {
                            if (isVariableGet) {
                                lookup = field.getFieldName(); //use the variable name as the lookup name
                            } else {
                                //the unnested lookup field has the lookup name - just don't use it if
                                //it is a literal, a method, or a variable
                                if (!field.getParsedFieldDetails().getLastTerm().isLiteral() &&
                                    !field.getParsedFieldDetails().getLastTerm().isMethodName() &&
                                    !field.getParsedFieldDetails().getLastTerm().isVariable()) {
                                    lookup = field.getParsedFieldDetails().getLastTerm().getLookupName();
                                }
                            }
                        }
                        // Example: a field "order.total" gets a nest whose root is a repeating
                        // section "order" and the lookup "total"; a plain "total" has no nest and
                        // the same lookup from its last term.
                        AbstractStructureElement.FieldSectionElement fieldElement =
                                new AbstractStructureElement.FieldSectionElement(lookup,
                                        inHeaderOrFooter,
                                        field.isArtificial(),
                                        field.isHyperlink(),
                                        field.getParsedFieldDetails().getOriginalFieldText(), field.isHtmlRef());
                        fieldElement.setVariableGetField(isVariableGet);
                        fieldElement.setVariableSetField(isVariableSet);
                        fieldElement.setExpression(expression); //might be null
                        fieldElement.setContainingNest(nestedStructure);
                        // addToStructure is the current level's list, which is the parent
                        // section's sub-structure list when called recursively.
                        addToStructure.add(fieldElement);
                    }
                } else if (sections[i] instanceof TemplateNamedSection) {
                    //Section
                    if (isNested(sections[i])) {
                        nestedStructure = createNestedStructure(sections[i], inHeaderOrFooter);
                        lookup = nestedStructure.getLookupName();
                    }
                    // Section name precedence: nested leaf name, then the last parsed term's
                    // lookup name, then the section's own declared name.
                    String sectionName = lookup;
                    if (sectionName == null &&
                        sections[i].getParsedFieldDetails() != null &&
                        sections[i].getParsedFieldDetails().getLastTerm() != null) {
                        sectionName = sections[i].getParsedFieldDetails().getLastTerm().getLookupName();
                    }
                    if (sectionName == null && (sections[i] instanceof TemplateNamedSection)) {
                        sectionName = ((TemplateNamedSection) sections[i]).getSectionName();
                    }
                    // Repeatable sections are checked before conditional ones, so a section that
                    // is both is treated only as repeating.
                    if (sections[i].isRepeatable()) {
                        //repeatable section
                        AbstractStructureElement.RepeatingSectionElement newRS = new AbstractStructureElement.RepeatingSectionElement (sectionName, inHeaderOrFooter,
                                sections[i].isArtificial(), sections[i].getParsedFieldDetails().getOriginalFieldText());
                        newRS.setContainingNest(nestedStructure);
                        structure.add(newRS);
                        TemplateSection[] subsections = sections[i].getSubSections();
                        // Children are extracted into the new section's sub-structure list, so
                        // they are walked once per repetition by process.
                        extractStructure(subsections, newRS.getSubStructures(), inHeaderOrFooter);
                    } else if (sections[i].isConditional()) {
                        //conditional section
                        TemplateExpression expression = getExpression(sections[i], inHeaderOrFooter, false, false);//the actual expression
                        AbstractStructureElement.ConditionalSectionElement newCS = new AbstractStructureElement.ConditionalSectionElement (sectionName, inHeaderOrFooter,
                                sections[i].isArtificial(), sections[i].getParsedFieldDetails().getOriginalFieldText());
                        newCS.setExpression(expression);
                        newCS.setContainingNest(nestedStructure);
                        structure.add(newCS);
                        TemplateSection[] subsections = sections[i].getSubSections();
                        // Children of a conditional go inside it, so process wraps them in
                        // conditionalBegin and conditionalEnd.
                        extractStructure(subsections, newCS.getSubStructures(), inHeaderOrFooter);
                    } else {
                        //just a named section with nothing else interesting in it
                        TemplateSection[] subsections = sections[i].getSubSections();
                        // A plain named section is flattened: its children are added straight to
                        // the current level as if the section were not there.
                        extractStructure(subsections, structure, inHeaderOrFooter);
                    }
                } else if (sections[i] instanceof SimpleTemplateReferenceSection) {
                    if (isNested(sections[i])) {
                        nestedStructure = createNestedStructure(sections[i], inHeaderOrFooter);
                        lookup = nestedStructure.getLookupName();
                    }
                    List addToStructure = structure;
                    SimpleTemplateReferenceSection refSection = (SimpleTemplateReferenceSection) sections[i];
                    String sectionName = lookup;
                    if (sectionName == null &&
                        sections[i].getParsedFieldDetails() != null &&
                        sections[i].getParsedFieldDetails().getLastTerm() != null) {
                        sectionName = sections[i].getParsedFieldDetails().getLastTerm().getLookupName();
                    }

                    //templates
                    lookup = (lookup == null) ? sectionName : lookup;
                    //if nothing (not a real templateLookup field), then just use the name
                    lookup = (lookup == null) ? refSection.getName() : lookup;
                    AbstractStructureElement.TemplateReferenceSectionElement refElement =
                            new AbstractStructureElement.TemplateReferenceSectionElement(lookup,
                                    inHeaderOrFooter,
                                    refSection.isArtificial(),
                                    refSection.getName(),
                                    refSection.isTemplateLookup(),
                                    refSection.getParsedFieldDetails().getOriginalFieldText());
                    refElement.setContainingNest(nestedStructure);
                    addToStructure.add(refElement);
                } else {
                    //Just related section
                    TemplateSection[] subsections = sections[i].getSubSections();
                    // Any other section kind is transparent; only its subsections are extracted,
                    // at the current level.
                    extractStructure(subsections, structure, inHeaderOrFooter);
                }
            }
        }
    }

    /**
     * True only when the parsed name has two or more terms, e.g. "a.b"; a single term is a plain
     * lookup.
     */
    private static boolean isNested(TemplateSection section) {
        return (section.getParsedFieldDetails() != null &&
                section.getParsedFieldDetails().getTerms() != null &&
                section.getParsedFieldDetails().getTerms().length > 1);
    }

    /**
     * For n terms, builds a chain of n-1 repeating sections, each added to the previous one's
     * sub-structures, and returns the first as root plus the last term's lookup name. Example:
     * terms a, b, c give section "a" containing section "b", with lookup "c". Called only when
     * isNested holds, so root is never null here.
     */
    private static NestedStructureDetails createNestedStructure(TemplateSection section, boolean inHeaderOrFooter) {
        TemplateStructureElement root = null;
        TemplateStructureElement leaf = null;
        ParsedField.NameTerm leafTerm = null;
        for (int i = 0; i < section.getParsedFieldDetails().getTerms().length; i++) {
            ParsedField.NameTerm term = section.getParsedFieldDetails().getTerms()[i];
            //all the terms apart from the last are repeating sections - this is the only way to represent nested data currently
            if (i < section.getParsedFieldDetails().getTerms().length - 1) {
                //nested or simple field repeating section
                TemplateStructureElement subRS =
                        new AbstractStructureElement.RepeatingSectionElement (term.getLookupName(), inHeaderOrFooter,
                                false, section.getParsedFieldDetails().getOriginalFieldText());
                if (root == null) {
                    root = subRS;
                } else {
                    leaf.getSubStructures().add(subRS);
                }
                leaf = subRS;
            }
            leafTerm = term;
        }
        return new NestedStructureDetails(root, leafTerm.getLookupName());
    }

    /**
     * Creates a nested structure from a simple key where the delimiter is "."
     */
    private static NestedStructureDetails createNestedStructure(String key, boolean inHeaderOrFooter, boolean artificial) {
        TemplateStructureElement root = null;
        TemplateStructureElement leaf = null;
        String leafTerm = null;
        // The dot is escaped because String.split takes a regular expression.
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String term = parts[i];
            //all the terms apart from the last are repeating sections - this is the only way to represent nested data currently
            if (i < parts.length - 1) {
                //nested or simple field repeating section
                TemplateStructureElement subRS =
                        new AbstractStructureElement.RepeatingSectionElement (term, inHeaderOrFooter,
                                artificial, null);
                if (root == null) {
                    root = subRS;
                } else {
                    leaf.getSubStructures().add(subRS);
                }
                leaf = subRS;
            }
            leafTerm = term;
        }
        return new NestedStructureDetails(root, leafTerm);
    }

    /**
     * Loads the analysis from the default store and returns the new extractor's top-level list; an
     * IOException from the store is wrapped in TemplateStoreException.
     */
    public static List getStructureFromDefaultStore(TemplateIdentifier templateId) throws TemplateNotFoundException, TemplateStoreException {
        TemplateAnalysis ta;
        try {
            ta = TemplateStoreFactory.getStore().getTemplateAnalysis(templateId);
        } catch (IOException e) {
            throw new TemplateStoreException(e);
        }
        return new TemplateStructureExtractor(ta).getStructure();
    }

    public List getStructure() {
        // Returns the field itself, so changes by the caller change what process walks.
        return structure;
    }

    /**
     * Cause the processor to walk the data structure
     *
     * @param processor TemplateStructureProcessor
     */
    public void process(TemplateStructureProcessor processor) {
        if (structure != null) {
            // start and finish bracket the whole walk exactly once per call.
            processor.start();
            process(processor, structure);
            processor.finish();
        }
    }

    /**
     * Same loading and IOException wrapping as getStructureFromDefaultStore, but hands the built
     * tree to the processor instead of returning it.
     */
    public static void process(TemplateStructureProcessor processor, TemplateIdentifier templateId)
        throws TemplateNotFoundException, TemplateStoreException {
        TemplateStore store = TemplateStoreFactory.getStore();
        TemplateStructureExtractor ext;
        try {
            ext = new TemplateStructureExtractor(store.getTemplateAnalysis(templateId));
        } catch (IOException e) {
            throw new TemplateStoreException(e);
        }
        ext.process(processor);

    }

    /**
     * Dispatches each element by kind; only repeating and conditional sections recurse into
     * sub-structures.
     */
    private void process(TemplateStructureProcessor processor, List structure) {
        for (int i = 0; i < structure.size(); i++) {
            TemplateStructureElement e = (TemplateStructureElement) structure.get(i);
            if (e.isRepeatingSection()) {
                // The processor controls repetition: repeatBegin(e, idx) returning false stops
                // before any children are visited, and repeatEnd returning false stops after them.
                // Example: begin true at 0, end false at 0 gives exactly one pass with idx 0;
                // begin false at 0 gives none.
                int idx = 0;
                boolean repeat = true;
                while (repeat) {
                    if (processor.repeatBegin(e, idx)) {
                        process(processor, e.getSubStructures());
                        repeat = processor.repeatEnd(e, idx);
                        idx++;
                    } else {
                        repeat = false;
                    }
                }
            } else if (e.isConditionalSection()) {
                // Artificial conditionals still have their children processed, but the processor
                // gets no begin or end call for them.
                if (!(e.isArtificial()))
                    processor.conditionalBegin(e);
                process(processor, e.getSubStructures());
                if (!(e.isArtificial()))
                    processor.conditionalEnd(e);

            } else if (e.isField()) {
                // Artificial fields are skipped entirely.
                if (!(e.isArtificial())) {

                    //fields and images of the same name are grouped together
                    String fieldLookupName = e.getName();
                    boolean foundImageWithSameName = false;
                    // Only later siblings in the same list are searched, so a same-named image
                    // that comes before the field does not suppress it; images themselves are
                    // always reported.
                    for (int j = i + 1; j < structure.size(); j++) {
                        TemplateStructureElement e2 = ((TemplateStructureElement) structure.get(j));
                        if (e2.isImage() &&
                            e2.getName() != null &&
                            e2.getName().equals(fieldLookupName)) {
                            foundImageWithSameName = true;
                            break;//handled by the image
                        }
                    }
                    if (!foundImageWithSameName)
                        processor.field(e);
                }
            } else if (e.isImage()) {
                //an image occurring naked
                processor.image(e);
            } else if (e.isTemplateReference()) {
                // Template references are reported as they are; their containing nest is not
                // walked here.
                processor.templateReference(e);
            }
        }
    }

    /**
     * Returns null unless the parsed details mark the section as an expression; otherwise pairs
     * the expression string with the field elements for every variable it reads.
     */
    private static TemplateExpression getExpression(TemplateSection section, boolean inHeaderOrFooter,
                                                    boolean isHyperlink, boolean isHtmlRef) {
        TemplateExpression expr = null;
        if (section != null &&
            section.getParsedFieldDetails() != null &&
            section.getParsedFieldDetails().isExpression()) {
            expr = new TemplateExpression(section.getParsedFieldDetails().getExpression().getExpressionString(),
                    extractDataLookupFieldsFromExpression(section.getParsedFieldDetails().getExpression().getExpressionString(),
                            inHeaderOrFooter, section.isArtificial(), isHyperlink, isHtmlRef));
        }
        return expr;
    }

    /**
     * Finds the variables an expression reads by evaluating it with a resolver that records each
     * lookup key as a field element. Returns null, not an empty array, when no variable was
     * resolved.
     */
    private static AbstractStructureElement.FieldSectionElement[] extractDataLookupFieldsFromExpression(String expression,
                                                                  final boolean inHeaderOrFooter,
                                                                  final boolean isArtificial,
                                                                  final boolean isHyperlink,
                                                                  final boolean isHtmlRef) {
        final List collection = new ArrayList();
        Evaluator exp = PopulatorFactory.getExpressionEvaluator();
        exp.setVariableResolver(new VariableResolver() {
            public String resolveVariable(String lookupKey) throws FunctionException {
                // With bracketing on, the key's brackets are removed first, and en and em dashes
                // become plain hyphens when hyphens are allowed, so the recorded name matches the
                // data name.
                if (FieldParserCommon.isFieldNameBracketingEnabled()) {
                    lookupKey = FieldParserCommon.unbracket(lookupKey);
                    if (FieldParserCommon.isFieldNameBracketingHyphenAllowed()) {
                        lookupKey = lookupKey.replace('\u2013', '-').replace('\u2014', '-');
                    }
                }
                // The string-based nesting always returns details, so a dotted key such as
                // "customer.name" gives a field "name" inside a repeating section "customer", and
                // an undotted key keeps its own name.
                NestedStructureDetails nestedStructure = createNestedStructure(lookupKey, inHeaderOrFooter, isArtificial);
                String fieldName = lookupKey;
                if (nestedStructure != null) {
                    fieldName = nestedStructure.getLookupName();
                }
                AbstractStructureElement.FieldSectionElement elem = new AbstractStructureElement.FieldSectionElement(fieldName, inHeaderOrFooter, isArtificial,
                        isHyperlink, null, isHtmlRef);
                elem.setContainingNest(nestedStructure);
                collection.add(elem);
                // The resolver returns no value; only its recording side effect matters.
                return null;
            }

        });
        try {
            // Any EvaluationException is ignored, so the collection keeps every variable recorded
            // before evaluation stopped.
            exp.evaluate(expression);
        } catch (EvaluationException ignore) {
        }

        // A null result lets callers tell an expression with no data lookups from one with some.
        AbstractStructureElement.FieldSectionElement[] result = null;
        if (!collection.isEmpty()) {
            result = new AbstractStructureElement.FieldSectionElement[collection.size()];
            collection.toArray(result);
        }
        return result;
    }

    /**
     * @return true if the field is a variable set
     */
    private static boolean isVariableSetField(TemplateSection section) {
        return (section != null &&
                section.getParsedFieldDetails() != null &&
                section.getParsedFieldDetails().isSetVariable());
    }

    /**
     * @return true if the field is a variable lookup
     */
    private static boolean isVariableGetField(TemplateSection section) {
        return (section != null &&
                section.getParsedFieldDetails() != null &&
                section.getParsedFieldDetails().isVariableLookup());
    }
}
