/*
 * Models the elements found when analysing a template's structure: plain fields, repeating and
 * conditional sections, images and template references. The abstract base stores the flags fixed
 * at construction and answers false or null for every kind-specific query, while each nested
 * subclass overrides only the queries for its own kind. Expression, variable get/set,
 * function-call and containing-nest details are supplied through setters after construction, so
 * they read as unset until the analyser fills them in. Only repeating and conditional sections get
 * a child list.
 */
package com.lanrarix.template.analysis.structure;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStructureElement implements TemplateStructureElement {

    protected final String name;

    private final boolean inHeaderOrFooter;

    private final boolean artificial;

    private final boolean hyperlink;

    private final boolean htmlRef;

    private final String originalFieldText;

    private TemplateExpression expression;

    private boolean variableGetField;

    private boolean variableSetField;

    private boolean functionCall;

    /**
     * Holds child elements, created only when canHaveChildren() is true during construction, so
     * for fields, images and template references it stays null.
     */
    private List subStructures;

    private NestedStructureDetails containingNest;

    public AbstractStructureElement(String name, boolean inHeaderOrFooter,
            boolean artificial, boolean hyperlink, String originalFieldText,
            boolean htmlRef) {
        super();
        this.name = name;
        this.inHeaderOrFooter = inHeaderOrFooter;
        this.artificial = artificial;
        this.hyperlink = hyperlink;
        this.htmlRef = htmlRef;
        this.originalFieldText = originalFieldText;
        // canHaveChildren() is overridable and runs here before any subclass fields are assigned,
        // so an override must answer without reading its own fields; the shown overrides return
        // constants.
        if (canHaveChildren()) {
            subStructures = new ArrayList();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInHeaderOrFooter() {
        return inHeaderOrFooter;
    }

    @Override
    public boolean isField() {
        return false;
    }

    @Override
    public boolean isRepeatingSection() {
        return false;
    }

    @Override
    public boolean isConditionalSection() {
        return false;
    }

    @Override
    public boolean isImage() {
        return false;
    }

    @Override
    public boolean canHaveChildren() {
        return false;
    }

    /**
     * Returns the list itself rather than a copy, so children are added through it by the caller;
     * the result is null for kinds that cannot have children.
     */
    @Override
    public List getSubStructures() {
        return subStructures;
    }

    @Override
    public boolean isArtificial() {
        return artificial;
    }

    @Override
    public boolean isBarcode() {
        return false;
    }

    @Override
    public boolean isQRCode() {
        return false;
    }
    
    @Override
    public boolean isTemplateReference() {
        return false;
    }
    
    @Override
    public boolean isTemplateReferenceStatic() {
        return false;
    }

    /**
     * Not annotated as an override here, yet TemplateReferenceSectionElement overrides it to
     * return its lookup flag.
     */
    public boolean isTemplateReferenceDynamic() {
        return false;
    }

    public String getTemplateReference() {
        return null;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public boolean isHtmlRef() {
        return htmlRef;
    }

    @Override
    public String getOriginalFieldText() {
        return originalFieldText;
    }

    @Override
    public NestedStructureDetails getContainingNest() {
        return containingNest;
    }

    /**
     * Called separately once the enclosing nest is known; until then getContainingNest returns
     * null.
     */
    public void setContainingNest(NestedStructureDetails containingNest) {
        this.containingNest = containingNest;
    }

    /**
     * Derived rather than stored: the element counts as an expression exactly while setExpression
     * holds a non-null value, so passing null turns it back off.
     */
    @Override
    public boolean isExpression() {
        return expression != null;
    }

    @Override
    public TemplateExpression getExpression() {
        return expression;
    }

    public void setExpression(TemplateExpression expression) {
        this.expression = expression;
    }

    @Override
    public boolean isVariableGetField() {
        return variableGetField;
    }

    /**
     * @param variableGetField True if this is a document variable get field.
     */
    public void setVariableGetField(boolean variableGetField) {
        this.variableGetField = variableGetField;
    }

    @Override
    public boolean isVariableSetField() {
        return variableSetField;
    }

    /**
     * @param variableSetField True if this is a document variable set field.
     */
    public void setVariableSetField(boolean variableSetField) {
        this.variableSetField = variableSetField;
    }

    @Override
    public boolean isFunctionCall() {
        return functionCall;
    }

    public void setFunctionCall(boolean functionCall) {
        this.functionCall = functionCall;
    }

    /**
     * Only the field kind forwards the caller's hyperlink and htmlRef flags; every other subclass
     * passes false for both.
     */
    public static class FieldSectionElement extends AbstractStructureElement {
        public FieldSectionElement(String name, boolean inHeaderOrFooter,
                boolean artificial, boolean hyperlink, String origFieldText,
                boolean htmlRef) {
            super(name, inHeaderOrFooter, artificial, hyperlink, origFieldText,
                    htmlRef);
        }

        @Override
        public boolean isField() {
            return true;
        }
    }

    /**
     * Because canHaveChildren() returns true, the base constructor gives this section an empty
     * child list.
     */
    public static class RepeatingSectionElement extends
            AbstractStructureElement {
        public RepeatingSectionElement(String name, boolean inHeaderOrFooter,
                boolean artificial, String origFieldText) {
            // Sections cannot be hyperlinks or HTML references, so both flags are fixed at false.
            super(name, inHeaderOrFooter, artificial, false, origFieldText,
                    false);
        }

        @Override
        public boolean isRepeatingSection() {
            return true;
        }

        @Override
        public boolean canHaveChildren() {
            return true;
        }
    }

    /**
     * Like a repeating section, it owns a child list created during construction.
     */
    public static class ConditionalSectionElement extends
            AbstractStructureElement {
        public ConditionalSectionElement(String name,
                boolean inHeaderOrFooter, boolean artificial,
                String origFieldText) {
            super(name, inHeaderOrFooter, artificial, false, origFieldText,
                    false);
        }

        @Override
        public boolean isConditionalSection() {
            return true;
        }

        @Override
        public boolean canHaveChildren() {
            return true;
        }
    }

    public static class ImageSectionElement
            extends AbstractStructureElement {
        /**
         * Barcode and QR flags are set independently from the constructor arguments and returned
         * as given.
         */
        final boolean isBarcode;

        final boolean isQRCode;

        public ImageSectionElement(String name, boolean inHeaderOrFooter,
                boolean artificial, boolean isBarcode, boolean isQRCode,
                String origFieldText) {
            super(name, inHeaderOrFooter, artificial, false, origFieldText,
                    false);
            this.isBarcode = isBarcode;
            this.isQRCode = isQRCode;
        }

        @Override
        public boolean isImage() {
            return true;
        }

        @Override
        public boolean isBarcode() {
            return isBarcode;
        }

        @Override
        public boolean isQRCode() {
            return isQRCode;
        }
    }
    
    public static class TemplateReferenceSectionElement
            extends AbstractStructureElement {
        
        /**
         * Name of the referenced template, returned unchanged by getTemplateReference.
         */
        private final String referee;
        
        /**
         * Chooses the reference mode: true makes the reference dynamic and false makes it static,
         * so exactly one of isTemplateReferenceStatic and isTemplateReferenceDynamic is true for
         * this class.
         */
        private final boolean isLookup;

        public TemplateReferenceSectionElement(String name,
                boolean inHeaderOrFooter,
                boolean artificial, 
                String referee, 
                boolean isLookup,
                String origFieldText) {
            super(name, inHeaderOrFooter, artificial, false, origFieldText,
                    false);
            this.referee = referee;
            this.isLookup = isLookup;
        }

        @Override
        public boolean isTemplateReference() {
            return true;
        }

        @Override
        public boolean isTemplateReferenceStatic() {
            return !isLookup;
        }

        @Override
        public boolean isTemplateReferenceDynamic() {
            return isLookup;
        }

        @Override
        public String getTemplateReference() {
            return referee;
        }
    }
}
