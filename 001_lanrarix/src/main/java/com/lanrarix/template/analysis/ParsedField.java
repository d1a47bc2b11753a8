/*
 * Models a template field after parsing: a ParsedField pairs one FieldType with the original field
 * text, and optional parsed parts (name terms, an expression, qualifiers, variable name, barcode
 * info, paragraph strip mode) are attached through setters after construction. FieldType,
 * StripParagraphMode and Operator act as hand-built enumerations whose instances are static
 * constants, and FieldType and Operator register each constant in a static name map at class load.
 * NameTerm carries a lookup name with an optional RangeSpecifier and step size, and
 * getRangeIterator turns these into an iterator over a data set of given size: a plain
 * start-to-end iterator when no range is set, or a MultiRangeRangeIterator chaining one
 * MappedRangeIterator per Range. Operator evaluates unary and binary conditions, comparing
 * numerically when either operand is a Number and falling back to string order otherwise.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents a parsed and analysed Field, identifying both field type and
 * field content and structure.
 */
public class ParsedField implements Serializable {

    // Define an abstract set of field types. We provide static instances
    // rather than a classic enum.
    public static class FieldType implements Serializable {

        /**
         * Maps each type name to its instance. It must be declared before the constants below,
         * because static fields initialise in text order and each constructor call writes into
         * this map, which would otherwise still be null.
         */
        private static HashMap TYPES = new HashMap();
        public static FieldType REPEATING_SECTION_START = new FieldType(
                "rsTag",1); // allows multi-range
        public static FieldType CONDITIONAL_SECTION_START = new FieldType(
                "csTag",0); // no multi-range
        public static FieldType CONDITIONAL_SECTION_ELSECS_START = new FieldType(
                "csEcsTag",0); // No multi-range
        public static FieldType CONDITIONAL_SECTION_ELSE_START = new FieldType(
                "csETag",0); // no multi-range
        public static FieldType SECTION_END = new FieldType("esTag",1); // allows multi range
        public static FieldType REPEATING_TABLE_ROW_START = new FieldType(
                "rrTag",1); // allows multiple
        public static FieldType CONDITIONAL_TABLE_ROW_START = new FieldType(
                "crTag",0); // does not allow multiple ranges
        public static FieldType REPEATING_OR_CONDITIONAL_TABLE_ROW_END = new FieldType(
                "erTag",1); // allow multiranges
        public static FieldType CONDITIONAL_COLUMN = new FieldType("ccTag",0);
        public static FieldType SET_VARIABLE = new FieldType("setVar",0);
        public static FieldType GET_VARIABLE = new FieldType("getVar",0);
        public static FieldType GET_DATA = new FieldType("dataLookup",0);
        public static FieldType HYPERLINK = new FieldType("hyperlink",0);
        public static FieldType TEMPLATE_REF = new FieldType("templateRef",0);
        public static FieldType TEMPLATE_LOOKUP_REF = new FieldType(
                "templateLookupRef",0);
        public static FieldType BREAK_PAGE = new FieldType("pageBreak",0);
        public static FieldType BREAK_PAGE_NOT_LAST = new FieldType(
                "pageBreakNotLast",0);
        public static FieldType BREAK_COLUMN = new FieldType("columnBreak",0);
        public static FieldType BREAK_COLUMN_NOT_LAST = new FieldType(
                "columnBreakNotLast",0);
        public static FieldType OF_NO_INTEREST = new FieldType("uninteresting",0);
        public static FieldType NO_TABLE_ROW_ALTERNATE = new FieldType(
                "noTableRowAlternate",0);
        public static FieldType HTML_INJECT_LOOKUP_REF = new FieldType(
                "HtmlInjectLookupRef",0);
        public static FieldType EXPRESSION_FIELD = new FieldType(
                "ExpressionField",0);
        public static FieldType BARCODE_FIELD = new FieldType("barcode",0);
        public static FieldType LIST_CONTINUE = new FieldType("listContinue",0);
        public static FieldType LIST_RESET = new FieldType("listReset",0);
        public static FieldType COORDINATOR_FIELD = new FieldType("coordinator",0);
        public static FieldType DUMP_FIELD = new FieldType("dump",0);

        private final String name;
        /**
         * Greater than zero only for the four tags constructed with 1: repeating section start,
         * section end, repeating table row start and row end.
         */
        private final int allowedMultiRanges;

        /**
         * Registers the new constant under its name. A second constant with the same name logs an
         * error and throws IllegalStateException, which fails the static initialisation of
         * FieldType.
         */
        private FieldType(String name, int allowedMultiRanges) {
            this.name = name;
            this.allowedMultiRanges=allowedMultiRanges;
            if (TYPES.containsKey(name)) {
                String msg = FieldType.class.getName()
                        + " enum member already exists:" + name;
                log.error(msg);
                throw new IllegalStateException(msg);

            }
            TYPES.put(name, this);
        }

        public boolean allowsMultiRanges() {
            return allowedMultiRanges>0;
        }

        /**
         * Matches by name and multi-range count rather than identity, so an instance recreated by
         * deserialization, which does not run this constructor or enter TYPES, still equals its
         * constant.
         */
        public boolean equals(Object other) {
            if (this==other) {
                return true;
            }
            if (!(other instanceof FieldType)) {
                return false;
            }

            return Equivalence.equivalentObjects(name, ((FieldType) other).name)
                && allowedMultiRanges == ((FieldType)other).allowedMultiRanges;
        }

        /**
         * Hashes the name only, which stays consistent with equals because equal types always
         * share a name.
         */
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Optional extras parsed from a field: a renderer name with its parameters, an id and a
     * section override, all null until set.
     */
    public static class FieldQualifiers implements Serializable {

        private String rendererName;
        private String[] rendererParams;
        private String id;
        private String section;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRendererName() {
            return rendererName;
        }

        public String[] getRendererParams() {
            return rendererParams;
        }

        /**
         * Sets renderer name and parameter array together; the array is stored as given, not
         * copied.
         */
        public void setRenderer(String renderer, String[] parameters) {
            this.rendererName = renderer;
            this.rendererParams = parameters;
        }

        public String getSectionOverride() {
            return section;
        }

        public void setSection(String section) {
            this.section = section;
        }
    }

    /**
     * Two-valued mode for whether a field's paragraph may be removed; both ParsedField
     * constructors start a field at STRIP_NEVER.
     */
    public static class StripParagraphMode implements Serializable {
        public static StripParagraphMode STRIP_NEVER = new StripParagraphMode("STRIP_NEVER");
        public static StripParagraphMode STRIP_IF_BLANK = new StripParagraphMode("STRIP_IF_BLANK");
        
        private final String mode;
        
        private StripParagraphMode(String mode) {
            this.mode = mode;
        }

        /**
         * True only for STRIP_IF_BLANK, compared through equals on the mode string so a
         * deserialized copy qualifies too.
         */
        public boolean stripPossible() {
            return STRIP_IF_BLANK.equals(this);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mode == null) ? 0 : mode.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            StripParagraphMode other = (StripParagraphMode) obj;
            if (mode == null) {
                if (other.mode != null) {
                    return false;
                }
            } else if (!mode.equals(other.mode)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * One parsed lookup step of a field: a lookup or method name, optional method parameters,
     * variable and literal flags, an optional index range and an optional step.
     */
    public static class NameTerm implements Serializable {

        // Not really part of a NameTerm: just remember what string it was parsed
        // from
        private final String fullTerm;

        // Is this term a MethodName  followed by (method parameters) ?
        private boolean isMethodName;
        // Lookup name (or method name)
        private String term;
        // Parameters to the method ?
        private String[] methodParams;

        private boolean isVariable;
        // Is this a literal
        private boolean literal;
        
        // The literal's value
        private Object literalValue;
        
        // Applicable range ?
        private RangeSpecifier range;

        // -1 means no step size has been supplied
        private int stepSize = -1;
        /**
         * Direction flag passed to the step iterator; getRangeIterator reads it only when a step
         * size is set.
         */
        private boolean stepDown;
        
        public NameTerm(String text) {
            fullTerm = text;
        }

        /**
         * Copy constructor: methodParams is cloned so the copy's array can change independently,
         * while range and literalValue stay shared references with the original.
         */
        public NameTerm(ParsedField.NameTerm other) {
            this.fullTerm = other.fullTerm;
            this.term = other.term;
            this.isMethodName = other.isMethodName;
            this.methodParams = other.methodParams == null ? null : other.methodParams.clone();
            this.isVariable = other.isVariable;
            this.range = other.range;
            this.literal = other.literal;
            this.literalValue = other.literalValue;
            this.stepSize = other.stepSize;
            this.stepDown = other.stepDown;
        }

        /**
         * @return the isMethodName
         */
        public boolean isMethodName() {
            return isMethodName;
        }

        /**
         * @param isMethodName the isMethodName to set
         */
        public void setMethodName(boolean isMethodName) {
            this.isMethodName = isMethodName;
        }

        /**
         * @return the methodParams
         */
        public String[] getMethodParams() {
            return methodParams;
        }

        /**
         * @param methodParams the methodParams to set
         */
        public void setMethodParams(String[] methodParams) {
            this.methodParams = methodParams;
        }

        /**
         * @return whether this is a literal
         */
        public boolean isLiteral() {
            return literal;
        }

        /**
         * @return the literal
         */
        public Object getLiteral() {
            return literalValue;
        }

        /**
         * @param literal whether this is a literal
         * @param literalValue the literal value to set
         */
        public void setLiteral(boolean literal, Object literalValue) {
            this.literal = literal;
            this.literalValue = literalValue;
        }

        public RangeSpecifier getRange() {
            return range;
        }

        public void setRange(RangeSpecifier range) {
            this.range = range;
        }

        public String getLookupName() {
            return term;
        }

        public void setTerm(String term) {
            this.term = term;
        }

        public String getFullTerm() {
            return this.fullTerm;
        }

        /**
         * Builds the iterator over a data set of size elements. With no range it covers 0 to
         * size-1, so size 0 gives end -1 and the constructor throws RangeIteratorException; with a
         * range, each Range is resolved against size, letting negative indexes count from the end.
         * A step size other than -1 wraps the base in StepNRangeIterator, otherwise
         * NonSteppingRangeIterator wraps it, so callers get a SteppableRangeIterator either way.
         */
        public SteppableRangeIterator getRangeIterator(int size) throws RangeIteratorException {
            RangeIterator baseIterator;
            if (range == null) {
                baseIterator = new SimpleStartToEndRangeIterator(0,size-1);
            } else {
                baseIterator = new MultiRangeRangeIterator(size,
                                                           range.getRanges());
            }

            // Return a steppable range iterator wrapper:
            SteppableRangeIterator iterator;
            if (getStepSize() != -1) {
                iterator = new StepNRangeIterator(baseIterator,
                                                         getStepSize(),
                                                         getStepDown());
            } else {
                // NON-stepping iterator to shield the user from the step part
                iterator = new NonSteppingRangeIterator(baseIterator);
            }

            return iterator;
        }

        public boolean isVariable() {
            return isVariable;
        }

        public void setVariable(boolean isVariable) {
            this.isVariable = isVariable;
        }

        public void setStepSize(int size) {
            this.stepSize = size;
        }

        public void setStepDown(boolean down) {
            this.stepDown = down;
        }

        public int getStepSize() {
            return stepSize;
        }

        public boolean getStepDown() {
            return stepDown;
        }
    }

    /**
     * Keeps the range text as written alongside the parsed Range array that getRangeIterator walks
     * in order.
     */
    public static class RangeSpecifier implements Serializable {

        private String rangeString;
        private Range[] ranges;

        public RangeSpecifier(String rangeString, Range[] ranges) {
            this.rangeString = rangeString;
            this.ranges = ranges;
        }

        public String getRangeString() {
            return rangeString;
        }

        public Range[] getRanges() {
            return ranges;
        }

        /**
         * Multi-valued when there is more than one Range, or when any single Range has distinct
         * start and end. For example 2..2 alone is single-valued, while 2..4, or 1..1 with 3..3,
         * is multi-valued; an empty array gives false.
         */
        public boolean isMultiValued() {
            boolean isMultiRanged = ranges.length > 1;
            for (int i = 0; !isMultiRanged && i < ranges.length; i++) {
                if (ranges[i].isMultiValued()) {
                    isMultiRanged = true;
                    break;
                }
            }
            return isMultiRanged;
        }
    }

    /**
     * Inclusive index pair. MappedRangeIterator counts negative values back from the data size,
     * and bestEffort lets it clamp out-of-bounds bounds instead of passing them on.
     */
    public static class Range implements Serializable {

        private final int startIdx;
        private final int endIdx;
        private final boolean bestEffort;
        public Range(int startIdx, int endIdx, boolean bestEffort) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.bestEffort = bestEffort;
        }
        public int getStartIdx() {
            return startIdx;
        }
        public int getEndIdx() {
            return endIdx;
        }

        public boolean isBestEffort() {
            return bestEffort;
        }

        /**
         * Compares the raw indexes, so a pair such as 0 and -1 counts as multi-valued whatever the
         * data size.
         */
        public boolean isMultiValued() {
            return Math.abs(endIdx - startIdx) > 0;
        }
    }

    /**
     * Iterates over an explicit array of data indexes in array order; rangeIndex is the position
     * in the array and dataIndex the value at it. The constructor rejects a null or empty array
     * after storing it.
     */
    public static class SpecificIndexesRangeIterator implements RangeIterator {
        private final int[] values;
        /**
         * -1 until the first next call; rangeIndex and dataIndex throw while it is -1.
         */
        private int rangeIdx=-1;

        public SpecificIndexesRangeIterator(int[] values) throws RangeIteratorException {
            this.values = values;
            if (values==null || values.length==0)
                throw new RangeIteratorException("Can't iterate over null or empty array");

        }

        /**
         * Before the first next this is true because the array is known non-empty; afterwards it
         * is true while a later position remains. For {4,7}, next gives 4 at position 0, then 7 at
         * position 1, then this is false.
         */
        public boolean hasNext() {
            return rangeIdx==-1 || (rangeIdx != -1 && rangeIdx  < values.length-1);
        }

        public int next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            } else {
                int value;
                if (rangeIdx==-1)
                    rangeIdx=0;
                else
                    rangeIdx++;
                value = dataIndex();
                return value;
            }
         }

        public int rangeIndex() throws NoSuchElementException {
            if (rangeIdx == -1)
                throw new NoSuchElementException("Iteration has not been started");
            return rangeIdx;
        }

        public int dataIndex() throws NoSuchElementException {
            if (rangeIdx == -1)
                throw new NoSuchElementException("Iteration has not been started");
            return values[rangeIdx];
        }

        public int size() {
            return values.length;
        }
    }

    /**
     * Position within the iteration (rangeIdx) and current data index, advanced together by next.
     */
    private static class RangeIndexPair {
        private int rangeIdx;
        private int dataIdx;
        public RangeIndexPair(int rangeIdx, int dataIdx) {
            this.rangeIdx=rangeIdx;
            this.dataIdx=dataIdx;
        }

        public void next() {
            rangeIdx++;
            dataIdx++;
        }
    }

    /**
     * Walks the inclusive indexes start..end one by one. The constructor throws
     * RangeIteratorException when end is below start or start is negative, so every instance
     * yields at least one index.
     */
    public static class SimpleStartToEndRangeIterator implements RangeIterator {

        private final int start;
        private final int end;
        /**
         * null until the first next call, which is how hasNext, rangeIndex and dataIndex recognise
         * an unstarted iterator.
         */
        private RangeIndexPair current;

        public SimpleStartToEndRangeIterator(int start, int end) throws RangeIteratorException {
            this.start=start;
            this.end=end;
            this.current=null;
            if (end<start)
                throw new RangeIteratorException("Can't iterate backwards");
            if (start<0)
                throw new RangeIteratorException("Can't start from earlier than zero");
        }

        public boolean hasNext() {
            // For start 2 and end 4, next returns 2, 3, 4 with rangeIndex 0, 1, 2, after which
            // dataIdx equals end and this is false.
            return current==null || current.dataIdx<end;
        }

        public int next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            } else {
                if (current==null) {
                    current = new RangeIndexPair(0,start);
                } else {
                    current.next();
                }
                return current.dataIdx;
            }
        }

        public int rangeIndex() throws NoSuchElementException {
            if (current==null)
                throw new NoSuchElementException("Iteration has not been started");
            return current.rangeIdx;
        }

        public int dataIndex() throws NoSuchElementException {
            if (current==null)
                throw new NoSuchElementException("Iteration has not been started");
            return current.dataIdx;
        }

        /**
         * Inclusive count: 2..4 gives 3.
         */
        public int size() {
            return end-start+1;
        }
    }

    /**
     * A SimpleStartToEndRangeIterator whose bounds come from a Range resolved against the data
     * size.
     */
    public static class MappedRangeIterator extends SimpleStartToEndRangeIterator {
        public MappedRangeIterator(int size, Range range) throws RangeIteratorException {
            super(getStart(size,range), getEnd(size,range));
        }

        /**
         * Static because it runs inside the super call, before the instance exists. A negative
         * start counts from the end: size 10, start -3 gives 7. bestEffort turns a still-negative
         * result into 0, e.g. size 2, start -5 gives -3 then 0; without bestEffort the -3 reaches
         * the super constructor, which throws.
         */
        private static int getStart(int size, Range range) {
            int startIdx;
            if (range.getStartIdx()<0) {
                startIdx = size+range.getStartIdx();
            } else {
                startIdx=range.getStartIdx();
            }
            if (range.bestEffort && startIdx<0)
                startIdx = 0;
            return startIdx;
        }

        /**
         * A negative end counts from the end without clamping: size 10, end -1 gives 9. A
         * non-negative end is capped at size-1 only under bestEffort: size 10, end 20 gives 9,
         * while without bestEffort 20 is kept. With size 0, a non-negative end under bestEffort
         * becomes -1, so the super constructor throws.
         */
        private static int getEnd(int size, Range range) {
            if (range.getEndIdx()<0) {
                return size+range.getEndIdx();
            } else {
                if (range.bestEffort)
                    return Math.min(range.getEndIdx(), size-1);
                else
                    return range.getEndIdx();
            }
        }
    }

    /**
     * Chains one MappedRangeIterator per Range and yields their indexes range after range, in
     * array order. Overlaps are not merged: ranges 0..2 and 1..3 yield 0, 1, 2, 1, 2, 3 and size
     * reports 6.
     */
    public static class MultiRangeRangeIterator implements RangeIterator  {
        private final MappedRangeIterator[] rangeIterators;
        /**
         * Index into rangeIterators of the range being read; -1 before the first next.
         */
        private int currentRange=-1;
        /**
         * Position counted across all ranges and returned by rangeIndex; -1 before the first next.
         */
        private int overarchingRangeIdx=-1;

        /**
         * Every Range is resolved against size here, so an invalid one throws at construction
         * rather than during iteration.
         */
        public MultiRangeRangeIterator(int size, Range[] ranges) throws RangeIteratorException {
            if (ranges==null || ranges.length==0)
                throw new RangeIteratorException("Can't create a range over a null or empty Range array");

            rangeIterators = new MappedRangeIterator[ranges.length];
            for (int i = 0; i<ranges.length; i++) {
                rangeIterators[i] = new MappedRangeIterator(size,ranges[i]);
            }
        }

        /**
         * True if the current sub-iterator has more, or if a later range is left; since each
         * sub-iterator yields at least one index, a later range always has a value. Before the
         * first next the second test holds, as -1 is below length-1 for any non-empty array.
         */
        public boolean hasNext() {
            return (currentRange != -1 && rangeIterators[currentRange].hasNext())
                   || currentRange<rangeIterators.length-1;
        }

        /**
         * For size 10 with ranges 0..1 and -1..-1, three calls return 0, 1, 9 with rangeIndex 0,
         * 1, 2, and currentRange moves from 0 to 1 on the third call.
         */
        public int next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException("Attempt to read past end of iteration");
            } else {
                int nextValue;
                if (currentRange==-1) {
                    currentRange=0;
                    overarchingRangeIdx = 0;
                } else {
                    overarchingRangeIdx++;
                }
                if (rangeIterators[currentRange].hasNext()) {
                    nextValue = rangeIterators[currentRange].next();
                } else if (currentRange<rangeIterators.length-1) {
                    currentRange++;
                    nextValue = rangeIterators[currentRange].next();
                } else {
                    throw new NoSuchElementException("Attempt to read past end of iteration");
                }
                return nextValue;
            }
        }

        /**
         * Returns -1 if next has not yet been called.
         */
        public int rangeIndex() throws NoSuchElementException {
            return overarchingRangeIdx;
        }

        /**
         * Delegates to the sub-iterator currently being read.
         */
        public int dataIndex() throws NoSuchElementException {
            return rangeIterators[currentRange].dataIndex();
        }

        /**
         * Sum of the sub-iterator sizes, so an index covered by two ranges is counted twice.
         */
        public int size() {
            int size = 0;
            for (int i = 0; i<rangeIterators.length; i++) {
                size += rangeIterators[i].size();
            }
            return size;
        }
    }

    /**
     * Expression text plus one NameTerm array per operand, kept in the order added.
     */
    public static class Expression implements Serializable {

        private String expressionString;
        private NameTerm[][] operandNameTerms;

        public String getExpressionString() {
            return expressionString;
        }

        public Expression(String expressionString) {
            this.expressionString = expressionString;
        }

        /**
         * Grows the operand array by one and appends the new terms after copying the existing
         * arrays; the first call creates the array, so getTerms returns null until then.
         */
        public void addTerms(NameTerm[] terms) {
            if (operandNameTerms==null) {
                operandNameTerms = new NameTerm[][]{terms};
            } else {
                NameTerm[][] newTerms = new NameTerm[operandNameTerms.length+1][];
                System.arraycopy(operandNameTerms,0,newTerms,0,operandNameTerms.length);
                newTerms[newTerms.length-1] = terms;
                operandNameTerms = newTerms;
            }
        }

        public NameTerm[][] getTerms() {
            return operandNameTerms;
        }
    }

    /**
     * Condition operators as a hand-built enumeration: each constant is an anonymous subclass
     * overriding evaluate for its own operand count, registered by symbol in OPERATORS.
     */
    public static abstract class Operator implements Serializable {

        /**
         * Must precede the constants, because each constructor writes into it during static
         * initialisation, which runs in text order.
         */
        private static HashMap OPERATORS = new HashMap();
        /**
         * Unary negation: a Boolean is inverted, a String is read with Boolean.valueOf (true only
         * for "true" in any case) and inverted, and any other value, null included, gives TRUE.
         */
        public static Operator NOT = new Operator("!", 1) {
            Object evaluate(Object o1) {
                if (o1 instanceof Boolean) {
                    return Boolean.TRUE.equals(o1) ? Boolean.FALSE : Boolean.TRUE;
                } else if (o1 instanceof String) {
                    return Boolean.valueOf((String)o1).booleanValue()?Boolean.FALSE:Boolean.TRUE;
                } else {
                    return Boolean.TRUE;
                }
            }
        };
        
        /**
         * Unary truth test, the mirror of NOT: a Boolean TRUE or a String read as true gives TRUE,
         * and anything else, null included, gives FALSE.
         */
        public static Operator TRUE = new Operator("TRUE", 1) {
            Object evaluate(Object o1) {
                if (o1 instanceof Boolean) {
                    return Boolean.TRUE.equals(o1) ? Boolean.TRUE : Boolean.FALSE;
                } else if (o1 instanceof String) {
                    return Boolean.valueOf((String)o1).booleanValue()?Boolean.TRUE:Boolean.FALSE;
                } else {
                    return Boolean.FALSE;
                }
            }
        };
        /**
         * Equality is decided entirely by Equivalence.equivalentObjects; NOT_EQUAL returns the
         * opposite result.
         */
        public static Operator EQUAL = new Operator("=",2) {
            Object evaluate(Object o1, Object o2) {
                return Equivalence.equivalentObjects(o1,o2) ? Boolean.TRUE : Boolean.FALSE;
            }
        };

        public static Operator NOT_EQUAL = new Operator("!=",2) {
            Object evaluate (Object o1, Object o2) {
                return Equivalence.equivalentObjects(o1,o2) ? Boolean.FALSE : Boolean.TRUE;
            }
        };

        /**
         * Null on either side gives FALSE. If either operand is a Number, both go through
         * getNumber and compare as doubles, so 10 and "9" give 10.0 < 9.0, FALSE. When a string
         * will not parse, or neither is a Number, toString values compare lexicographically, so
         * "10" and "9" give TRUE.
         */
        public static Operator LESS_THAN = new Operator("<",2) {
            Object evaluate (Object o1, Object o2) {
                if (o1==null || o2==null) {
                     return Boolean.FALSE;
                } else {
                    boolean o1IsNumber = o1 instanceof Number;
                    boolean o2IsNumber = o2 instanceof Number;
                    if (o1IsNumber || o2IsNumber) {
                        try {
                            Number n1 = getNumber(o1);
                            Number n2 = getNumber(o2);
                            return n1.doubleValue() < n2.doubleValue() ? Boolean.TRUE : Boolean.FALSE;
                        } catch (NumberFormatException nfe) {
                            // fall through
                        }
                    }
                    String s1 = o1.toString();
                    String s2 = o2.toString();
                    return s1.compareTo(s2)<0 ? Boolean.TRUE : Boolean.FALSE;
                }
            }
        };

        /**
         * Passes a Number through; otherwise parses its toString as Double when it contains a dot
         * and as Long otherwise. So "3.5" becomes a Double and "42" a Long, while "1e3" goes to
         * Long.valueOf and throws NumberFormatException, sending the caller to string comparison.
         */
        private static Number getNumber(Object o) throws NumberFormatException {
            Number n;
            if (o instanceof Number) {
                n = (Number)o;
            } else {
                String s = o.toString();
                if (s.indexOf('.')!=-1) {
                    n = Double.valueOf(s);
                } else {
                    n = Long.valueOf(s);
                }
            }
            return n;
        }

        /**
         * Same rules as LESS_THAN with the comparison reversed; null on either side gives FALSE.
         */
        public static Operator GREATER_THAN = new Operator(">",2) {
            Object evaluate (Object o1, Object o2) {
                if (o1==null || o2==null) {
                     return Boolean.FALSE;
                } else {
                    boolean o1IsNumber = o1 instanceof Number;
                    boolean o2IsNumber = o2 instanceof Number;
                    if (o1IsNumber || o2IsNumber) {
                        try {
                            Number n1 = getNumber(o1);
                            Number n2 = getNumber(o2);
                            return n1.doubleValue() > n2.doubleValue() ? Boolean.TRUE : Boolean.FALSE;
                        } catch (NumberFormatException nfe) {
                            // fall through
                        }
                    }
                    String s1 = o1.toString();
                    String s2 = o2.toString();
                    return s1.compareTo(s2)>0 ? Boolean.TRUE : Boolean.FALSE;
                }
            }
        };

        /**
         * Unlike the strict comparisons, two nulls count as equal and give TRUE, while a single
         * null gives FALSE. Otherwise it compares numerically, then by string, as in LESS_THAN.
         */
        public static Operator LESS_THAN_OR_EQUAL = new Operator("<=",2) {
            Object evaluate (Object o1, Object o2) {
                if (o1==null && o2==null) {
                    return  Boolean.TRUE;
                } else if (o1==null || o2==null) {
                     return Boolean.FALSE;
                }

                boolean o1IsNumber = o1 instanceof Number;
                boolean o2IsNumber = o2 instanceof Number;
                if (o1IsNumber || o2IsNumber) {
                    try {
                        Number n1 = getNumber(o1);
                        Number n2 = getNumber(o2);
                        return n1.doubleValue() <= n2.doubleValue() ? Boolean.TRUE : Boolean.FALSE;
                    } catch (NumberFormatException nfe) {
                        // fall through
                    }
                }
                String s1 = o1.toString();
                String s2 = o2.toString();
                return s1.compareTo(s2)<=0 ? Boolean.TRUE : Boolean.FALSE;
            }
        };

        /**
         * Same null handling as LESS_THAN_OR_EQUAL, with the comparisons reversed.
         */
        public static Operator GREATER_THAN_OR_EQUAL = new Operator(">=",2) {
            Object evaluate (Object o1, Object o2) {
                if (o1==null && o2==null) {
                    return  Boolean.TRUE;
                } else if (o1==null || o2==null) {
                     return Boolean.FALSE;
                } else {
                    boolean o1IsNumber = o1 instanceof Number;
                    boolean o2IsNumber = o2 instanceof Number;
                    if (o1IsNumber || o2IsNumber) {
                        try {
                            Number n1 = getNumber(o1);
                            Number n2 = getNumber(o2);
                            return n1.doubleValue() >= n2.doubleValue() ? Boolean.TRUE : Boolean.FALSE;
                        } catch (NumberFormatException nfe) {
                            // fall through
                        }
                    }
                    String s1 = o1.toString();
                    String s2 = o2.toString();
                    return s1.compareTo(s2)>=0 ? Boolean.TRUE : Boolean.FALSE;
                }
            }
        };

        /**
         * Default bodies return null; compute checks operandCount first, so only the override
         * matching a constant's arity is reached.
         */
        Object evaluate(Object o1) {
            return null;
        }

        Object evaluate(Object o1, Object o2) {
            return null;
        }

        /**
         * Operator symbols, longest first, so each name comes before any shorter name that could
         * be its prefix, e.g. "<=" before "<" and "!=" before "!". Order among names of equal
         * length follows HashMap iteration and is not fixed.
         */
        public static String[] SIZE_ORDERED_OPERATOR_NAME_LIST;

        static {
            // Runs after every constant above has registered, since static initialisers execute in
            // text order; a constant declared after this block would be missing from the list.
            // Lengths are scanned from the longest down to the shortest, collecting the names of
            // each length: TRUE first, then the two-character names, then the single characters.
            ArrayList operators = new ArrayList();
            int maxLen=0;
            int minLen=Integer.MAX_VALUE;
            for (Iterator it = OPERATORS.keySet().iterator();it.hasNext();) {
               String name = (String)it.next();
               operators.add(name);
               maxLen = name.length()>maxLen ? name.length() : maxLen;
               minLen = name.length()<minLen ? name.length() : minLen;
            }
            SIZE_ORDERED_OPERATOR_NAME_LIST = new String[operators.size()];
            int opIdx=0;
            for (int currentSize = maxLen; currentSize >= minLen; currentSize--) {
                for (Iterator iter=operators.iterator();iter.hasNext();) {
                   String element = (String)iter.next();
                   if (element.length()==currentSize)
                       SIZE_ORDERED_OPERATOR_NAME_LIST[opIdx++] = element;
                }
            }
        }

        private final String name;
        private final int operandCount;
        /**
         * Registers the operator by symbol; a duplicate symbol logs an error and throws
         * IllegalStateException.
         */
        private Operator(String name, int operandCount) {
            this.name=name;
            this.operandCount = operandCount;
            if (OPERATORS.containsKey(name)) {
                String msg = FieldType.class.getName()
                        + " enum member already exists:" + name;
                log.error(msg);
                throw new IllegalStateException(msg);

            }
            OPERATORS.put(name, this);
        }

        public String[] getSizeOrderedOperators() {
            return SIZE_ORDERED_OPERATOR_NAME_LIST;
        }

        /**
         * Looks up by exact symbol; an unknown symbol throws IllegalArgumentException rather than
         * returning null.
         */
        public static Operator getOperator(String name) {
            Operator op = (Operator)OPERATORS.get(name);
            if (op==null) {
                throw new IllegalArgumentException("Operator :\"" + name + "\" does not exist");
            }
            return op;
        }

        /**
         * Rejects a one-argument call on a binary operator before evaluating, and the two-argument
         * compute rejects a unary one in the same way.
         */
        public Object compute(Object o1) {
            if (operandCount!=1) {
                throw new IllegalArgumentException("Cannot compute operator \"" + name + "\" with only one argument");
            }
            return this.evaluate(o1);
        }

        public Object compute(Object o1, Object o2) {
            if (operandCount!=2) {
                throw new IllegalArgumentException("Cannot compute operator \"" + name + "\" with two arguments");
            }
            return this.evaluate(o1,o2);
        }

        /**
         * Equality by symbol, so deserialized copies still match the constants.
         */
        public boolean equals(Object other) {
            if (this==other)
                return true;
            return (other instanceof Operator) && this.name.equals(((Operator)other).name);
        }

        public int hashCode() {
            return (name == null) ? 0 : name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Fixed at construction; the is-methods below test it with equals against FieldType constants.
     */
    private final FieldType type;
    private final String origFieldText;
    /**
     * Field text with its prefix removed; the two-argument constructor stores the same text in
     * both fields.
     */
    private final String origFieldTextSansPrefix;
    private NameTerm[] terms;
    private Expression expression;
    private FieldQualifiers qualifiers;
    private String variableName;
    private BarcodeInfo barcodeInfo;
    /**
     * Starts as STRIP_NEVER; only STRIP_IF_BLANK makes isDataLookupStripParaIfBlank true.
     */
    private StripParagraphMode stripParagraphMode;

    /**
     * Also used by the FieldType and Operator constructors when a duplicate name is registered.
     */
    private static final Logger log = LogManager.getLogger(ParsedField.class);

    public ParsedField(FieldType type, String fieldText) {
        this(type,fieldText,fieldText);
    }

    public ParsedField(FieldType type, String fieldText, String fieldTextSansPrefix) {
        this.stripParagraphMode = StripParagraphMode.STRIP_NEVER;
        this.type = type;
        this.origFieldText = fieldText;
        this.origFieldTextSansPrefix = fieldTextSansPrefix;
    }


    /**
     * Two fields are equal when their original text matches via Equivalence; type, terms and other
     * parsed state are not compared, and hashCode likewise uses only that text.
     */
    public boolean equals(Object other) {
        if (other instanceof ParsedField) {
            return Equivalence.equivalentObjects(this.origFieldText,
                                                 ((ParsedField)other).origFieldText);
        }
        return false;
        }

    public int hashCode() {
        return this.origFieldText==null ? 0 : this.origFieldText.hashCode();
    }

    public String getOriginalFieldText() {
        return origFieldText;
    }

    public String getOriginalFieldTextSansPrefix() {
        return origFieldTextSansPrefix;
    }

    /**
     * Returns the stored name only for GET_VARIABLE, SET_VARIABLE and DUMP_FIELD types, and null
     * for every other type.
     */
    public String getVariableName() {
        return isVariableLookup() || isSetVariable() || isDumpField() ? variableName : null;
    }

    /**
     * Uses the same type check as getVariableName; any other type throws IllegalArgumentException
     * and leaves the name unchanged.
     */
    public void setVariableName(String variableName) throws IllegalArgumentException {
        if (isVariableLookup() || isSetVariable() || isDumpField())
            this.variableName = variableName;
        else
            throw new IllegalArgumentException("Attempt to set variable name on non-variable field");
    }

    public NameTerm[] getTerms() {
        return terms;
    }

    /**
     * null when no terms are set; an empty array would throw ArrayIndexOutOfBoundsException.
     */
    public NameTerm getLastTerm() {
        return terms==null ? null : terms[terms.length-1];
    }

    public void setTerms(NameTerm[] terms) {
        this.terms = terms;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * True once a non-null Expression has been set.
     */
    public boolean isExpression() {
        return expression!=null;
    }

    public FieldType getFieldType() {
        return type;
    }

    /**
     * True only for the four types constructed with a positive multi-range count.
     */
    public boolean allowsMultiRanges() {
        return type.allowsMultiRanges();
    }

    public FieldQualifiers getQualifiers() {
        return this.qualifiers;
    }

    public void setQualifiers(FieldQualifiers qualifiers) {
        this.qualifiers = qualifiers;
    }

    public boolean isRepeatingSectionStart() {
        return FieldType.REPEATING_SECTION_START.equals(type);
    }

    public boolean isSectionEnd() {
        return FieldType.SECTION_END.equals(type);
    }

    public boolean isConditionalSectionStart() {
        return FieldType.CONDITIONAL_SECTION_START.equals(type);
    }

    public boolean isConditionalSectionElseConditionStart() {
        return FieldType.CONDITIONAL_SECTION_ELSECS_START.equals(type);
    }

    public boolean isConditionalSectionElseStart() {
        return FieldType.CONDITIONAL_SECTION_ELSE_START.equals(type);
    }

    public boolean isRepeatingTableRowStart() {
        return FieldType.REPEATING_TABLE_ROW_START.equals(type);
    }

    public boolean isRepeatingOrConditionalTableRowEnd() {
        return FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END.equals(type);
    }

    public boolean isConditionalTableRowStart() {
        return FieldType.CONDITIONAL_TABLE_ROW_START.equals(type);
    }

    public boolean isConditionalColumn() {
        return FieldType.CONDITIONAL_COLUMN.equals(type);
    }

    public boolean isSetVariable() {
        return FieldType.SET_VARIABLE.equals(type);
    }

    public boolean isDataLookup() {
        return FieldType.GET_DATA.equals(type);
    }

    /**
     * Depends only on the strip mode, not on the field type, so it can be true for a field that is
     * not GET_DATA.
     */
    public boolean isDataLookupStripParaIfBlank() {
        return StripParagraphMode.STRIP_IF_BLANK.equals(stripParagraphMode); 
    }

    public boolean isVariableLookup() {
        return FieldType.GET_VARIABLE.equals(type);
    }

    public boolean isHyperlink() {
        return FieldType.HYPERLINK.equals(type);
    }

    public boolean isTemplateRef() {
        return FieldType.TEMPLATE_REF.equals(type);
    }

    public boolean isTemplateLookupRef() {
        return FieldType.TEMPLATE_LOOKUP_REF.equals(type);
    }

    /**
     * Covers both the plain and the not-last variants of page and column breaks;
     * isBreakFieldNotLast narrows this to the not-last ones.
     */
    public boolean isBreakField() {
        return isPageBreak() || isColumnBreak();
    }

    public boolean isPageBreak() {
        return FieldType.BREAK_PAGE.equals(type)
                || FieldType.BREAK_PAGE_NOT_LAST.equals(type);
    }

    public boolean isColumnBreak() {
        return FieldType.BREAK_COLUMN.equals(type)
                || FieldType.BREAK_COLUMN_NOT_LAST.equals(type);
    }

    public boolean isBreakFieldNotLast() {
        return FieldType.BREAK_PAGE_NOT_LAST.equals(type)
                || FieldType.BREAK_COLUMN_NOT_LAST.equals(type);
    }

    public boolean isOfNoInterest() {
        return FieldType.OF_NO_INTEREST.equals(type);
    }

    public boolean isNoTableAlternating() {
        return FieldType.NO_TABLE_ROW_ALTERNATE.equals(type);
    }

    public boolean isHtmlInjectLookupRef() {
        return FieldType.HTML_INJECT_LOOKUP_REF.equals(type);
    }

    public boolean isBarcode() {
        return FieldType.BARCODE_FIELD.equals(type);
    }

    public boolean isListContinue() {
        return FieldType.LIST_CONTINUE.equals(type);
    }

    public boolean isListReset() {
        return FieldType.LIST_RESET.equals(type);
    }

    public boolean isCoordinator() {
        return FieldType.COORDINATOR_FIELD.equals(type);
    }

    public boolean isDumpField() {
        return FieldType.DUMP_FIELD.equals(type);
    }

    public BarcodeInfo getBarcodeInfo() {
        return this.barcodeInfo;
    }

    public void setBarcodeInfo(BarcodeInfo barcodeInfo) {
        this.barcodeInfo = barcodeInfo;
    }

    public StripParagraphMode getStripParagraphMode() {
        return stripParagraphMode;
    }
    
    public void setStripParagraphMode(StripParagraphMode stripParagraphMode) {
        this.stripParagraphMode = stripParagraphMode;
    }
}
