/*
 * Describes one element a template reads through boolean kind tests; callers check a test such as
 * isExpression before using the matching getter.
 */
package com.lanrarix.template.analysis.structure;

import java.util.List;

/**
 * An element of the data structure a template reads: a field, image, section or template
 * reference.
 */
public interface TemplateStructureElement {

    String getName();

    boolean isInHeaderOrFooter();

    boolean isField();

    boolean isRepeatingSection();

    boolean isConditionalSection();

    boolean isImage();

    boolean canHaveChildren();

    List getSubStructures();

    boolean isArtificial();

    boolean isBarcode();

    boolean isQRCode();

    boolean isTemplateReference();

    boolean isTemplateReferenceStatic();

    boolean isHyperlink();

    boolean isHtmlRef();

    String getOriginalFieldText();

    /**
     * For dotted terms such as a.b.c, gives the implied chain of repeating sections and the leaf's
     * lookup name.
     */
    NestedStructureDetails getContainingNest();

    boolean isExpression();

    TemplateExpression getExpression();

    boolean isVariableGetField();

    boolean isVariableSetField();

    boolean isFunctionCall();
}
