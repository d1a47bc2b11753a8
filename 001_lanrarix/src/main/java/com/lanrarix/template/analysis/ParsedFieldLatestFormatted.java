/*
 * Models one parsed template field: a FieldType tag, the raw field text with and without a prefix,
 * and optional name terms, an expression, a variable name and qualifiers that are filled in
 * through setters after construction. FieldType and Operator each build a fixed set of constants
 * during class initialisation and register them by name in a private map, failing on a duplicate
 * name. A NameTerm may carry a RangeSpecifier whose Range list getRangeIterator resolves against a
 * position into a MultiRangeRangeIterator, which walks one MappedRangeIterator per range in array
 * order. Operator constants evaluate one- or two-argument conditions, numerically when either side
 * is a Number and by string order otherwise. The is-methods test the stored FieldType against the
 * constants with equals, and equality of parsed fields looks only at the original text.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 *
 * A ParsedField is representation of the layout and parts of the field
 */
public class ParsedFieldLatestFormatted implements Serializable
    {
    /**
     * Shared by the FieldType and Operator constructors, which log the duplicate-name message just
     * before throwing.
     */
    private static final Logger logger = LogManager.getLogger(ParsedFieldLatestFormatted.class);


    /**
     * Enum-like set of field kinds: each public constant is created once by the private
     * constructor and registered under its name. The second constructor argument is a level where
     * anything above zero means the kind allows multiple ranges; among the constants below only
     * rsTag, esTag, rrTag and erTag use level 1.
     */
    public static class FieldType implements Serializable
        {
        /**
         * Declared before the constants because static initialisers run in textual order; placed
         * after them it would still be null when the first constructor called containsKey, and
         * class initialisation would fail.
         */
        private static HashMap registry = new HashMap();

        // rsTag
        public static FieldType REPEATING_SECTION_START =
            new FieldType("rsTag",1);

        // conditional section start, else-if start and else start
        public static FieldType CONDITIONAL_SECTION_START =
            new FieldType("csTag",0);
        public static FieldType CONDITIONAL_SECTION_ELSECS_START =
            new FieldType("csEcsTag",0);
        public static FieldType CONDITIONAL_SECTION_ELSE_START =
            new FieldType("csETag",0);

        // esTag
        public static FieldType SECTION_END =
            new FieldType("esTag",1);

        // rrTag
        public static FieldType REPEATING_TABLE_ROW_START =
            new FieldType("rrTag",1);

        // crTag - conditional row start
        public static FieldType CONDITIONAL_TABLE_ROW_START =
            new FieldType("crTag",0);

        // erTag - end tag - repeating or conditional row
        public static FieldType REPEATING_OR_CONDITIONAL_TABLE_ROW_END =
            new FieldType("erTag",1);

        // ccTag is conditional cell
        public static FieldType CONDITIONAL_COLUMN =
            new FieldType("ccTag",0);

        // setVar is set variable
        public static FieldType SET_VARIABLE =
            new FieldType("setVar",0);

        // getVar is get variable
        public static FieldType GET_VARIABLE =
            new FieldType("getVar",0);

        // dataLookup is data lookup
        public static FieldType GET_DATA =
            new FieldType("dataLookup",0);

        // hyperlink is hyperlink
        public static FieldType HYPERLINK =
            new FieldType("hyperlink",0);

        public static FieldType TEMPLATE_REF =
            new FieldType("templateRef",0);

        public static FieldType TEMPLATE_LOOKUP_REF =
            new FieldType("templateLookupRef",0);


        /**
         * The NOT_LAST variants also count as page or column breaks in isPageBreak and
         * isColumnBreak, while isBreakFieldNotLast picks out just these two.
         */
        public static FieldType BREAK_PAGE =
            new FieldType("pageBreak",0);

        public static FieldType BREAK_PAGE_NOT_LAST =
            new FieldType("pageBreakNotLast",0);

        public static FieldType BREAK_COLUMN =
            new FieldType("columnBreak",0);

        public static FieldType BREAK_COLUMN_NOT_LAST =
            new FieldType("columnBreakNotLast",0);

        // Fields that are of no interest
        public static FieldType OF_NO_INTEREST =
            new FieldType("uninteresting",0);

        /**
         * Tested by isNoTableAlternating.
         */
        public static FieldType NO_TABLE_ROW_ALTERNATE =
            new FieldType("noTableRowAlternate",0);

        // html inject is html injection lookup field
        public static FieldType HTML_INJECT_LOOKUP_REF =
            new FieldType("HtmlInjectLookupRef",0);


        // an expression field
        public static FieldType EXPRESSION_FIELD =
            new FieldType("ExpressionField",0);


        /**
         * the name of this type of field
         */
        private final String name;

        /**
         * Fields are assigned before the duplicate check. A duplicate name throws
         * IllegalStateException from within class initialisation, which the runtime reports as
         * ExceptionInInitializerError, so a clash makes FieldType unusable instead of quietly
         * replacing the earlier constant.
         */
        private FieldType(String name,int multiRangeLevel)
            {
            this.name = name;
            this.multiRangeLevel = multiRangeLevel;

            if (registry.containsKey(name))
                {
                String errorMsg = new StringBuffer(FieldType.class.getName())
                            .append(" enum member already exists:")
                            .append(name).toString();
                logger.error(errorMsg);
                throw new IllegalStateException(errorMsg);
                }

            registry.put(name,this);
            }

        /**
         * @return true if this field type allows multiple ranges
         */
        public boolean allowsMultiRanges()
            {
            // Example: REPEATING_SECTION_START has level 1, so this returns true;
            // CONDITIONAL_SECTION_START has level 0, so it returns false. A negative level would
            // also give false.
            if (multiRangeLevel > 0)
                {
                return true;
                }

            return false;
            }

        /**
         * {@inheritdoc}
         */
        public boolean equals(Object obj)
            {
            // Equality compares name and level rather than identity. The class declares no
            // readResolve, so an instance restored by deserialisation is a separate object from
            // the constant, which is why the outer is-methods call equals rather than using ==.
            if (this == obj)
                {
                return true;
                }
            else if (!(obj instanceof FieldType))
                {
                return false;
                }
            else if (!Equivalence.equivalentObjects(name,((FieldType)obj).name) ||
                    (multiRangeLevel != ((FieldType)obj).multiRangeLevel))
                {
                return false;
                }
            return true;
            }


        /**
         * {@inheritdoc}
         */
        public int hashCode()
            {
            // Uses only the name, which stays consistent with equals because objects equal there
            // have equivalent names.
            return (name == null) ? 0 : name.hashCode();
            }


        /**
         * @return the name
         */
        public String getName()
            {
            return name;
            }


        /**
         * Final and assigned once in the constructor; read only by allowsMultiRanges and equals.
         */
        private final int multiRangeLevel;
        }

    /**
     * Mutable holder for optional settings of a field: an id, a renderer name with its parameters,
     * and a section override. Every value stays null until its setter runs.
     */
    public static class FieldQualifiers implements Serializable
        {
        /**
         * The ID
         */
        private String id;

        /**
         * The renderer name
         */
        private String rendererName;

        /**
         * The renderer parameters
         */
        private String[] rendererParams;

        /**
         * The section override
         */
        private String sectionOverride;

        /**
         * @return the name of the ID
         */
        public String getId()
            {
            return id;
            }

        /**
         * @param id the name of the ID
         */
        public void setId(String id)
            {
            this.id = id;
            }

        /**
         * @return the name of the renderer
         */
        public String getRendererName()
            {
            return rendererName;
            }

        /**
         * @return the parameters to the renderer
         */
        public String[] getRendererParams()
            {
            // Returns the stored array itself, so changes made by a caller are seen by every later
            // reader.
            return rendererParams;
            }

        /**
         * @param rendererName the name of the renderer
         * @param params the parameters to the renderer
         */
        public void setRenderer(String rendererName, String[] params)
            {
            this.rendererName = rendererName;
            // Name and parameters are set together in one call; the array is kept by reference,
            // not copied, and may be null.
            this.rendererParams = params;
            }

        /**
         * @return the sectionOverride
         */
        public String getSectionOverride()
            {
            return sectionOverride;
            }

        /**
         * @param sectionOverride the sectionOverride to set
         */
        public void setSection(String sectionOverride)
            {
            this.sectionOverride = sectionOverride;
            }

        }

    /**
     * One term of a field's name. Only fullTerm is fixed at construction; the lookup name, method
     * flag and parameters, variable and literal flags, range and step settings are filled in
     * through setters, starting as null, false, or -1 for the step size.
     */
    public static class NameTerm implements Serializable
        {
        public NameTerm(String fullTerm)
            {
            this.fullTerm = fullTerm;
            }

        /**
         * Copy my contents into a new one
         * @param toCopyFrom the term to copy
         */
        public NameTerm(NameTerm toCopyFrom) throws CloneNotSupportedException
            {
            // Copies every field; methodParams gets a fresh array so editing either term's
            // parameters leaves the other untouched, while range and literalValue remain shared
            // references. Callers must handle the declared CloneNotSupportedException.
            this.fullTerm = toCopyFrom.fullTerm;
            this.lookupName = toCopyFrom.lookupName;
            this.methodName = toCopyFrom.methodName;
            this.methodParams = (toCopyFrom.methodParams == null)
                                        ? null
                                        : (String[]) ((String[])toCopyFrom.methodParams).clone();
            this.variable = toCopyFrom.variable;
            this.range = toCopyFrom.range;
            this.literal = toCopyFrom.literal;
            this.literalValue = toCopyFrom.literalValue;
            this.stepSize = toCopyFrom.stepSize;
            this.stepDown = toCopyFrom.stepDown;
            }

        /**
         * Whether this term is a variable
         */
        private boolean variable;

        /**
         * @return true if the lookup name is a method name
         */
        public boolean isMethodName()
            {
            return methodName;
            }

        /**
         * @param b whether the lookup name is a method name
         */
        public void setMethodName(boolean b)
            {
            this.methodName = b;
            }

        /**
         * The given method parameters for the call stored in the lookupName
         */
        private String[] methodParams;

        /**
         * Whether the lookup name is a method name
         */
        private boolean methodName;

        /**
         * If we are a literal this is true
         */
        public boolean isLiteral()
            {
            return literal;
            }

        public Object getLiteral()
            {
            return literalValue;
            }

        /**
         * Sets the flag and value together; the value is stored even when the flag is false, and
         * getLiteral returns it unchanged.
         */
        public void setLiteral(boolean literal, Object literalValue)
            {
            this.literal = literal;
            this.literalValue = literalValue;
            }

        /**
         * The given method parameters for the call stored in the lookupName
         */
        public String[] getMethodParams()
            {
            return methodParams;
            }

        /**
         * The given method parameters for the call stored in the lookupName
         */
        public void setMethodParams(String[] methodParams)
            {
            // Stores the caller's array by reference; only the copy constructor clones it.
            this.methodParams = methodParams;
            }


        /**
         * Whether this term is a literal
         */
        private boolean literal;

        /**
         * The literal value
         */
        private Object literalValue;

        /**
         * The range for this term
         */
        private RangeSpecifier range;

        /**
         * @return the range applied to this if any
         */
        public RangeSpecifier getRange()
            {
            return range;
            }

        /**
         * @param range the range to apply to this term
         */
        public void setRange(RangeSpecifier range)
            {
            this.range = range;
            }

        /**
         * The real lookup name
         */
        private String lookupName;

        /**
         * @return the lookup name after parsing the full name.
         */
        public String getLookupName()
            {
            return lookupName;
            }

        /**
         * Modify the lookup name of this term
         * @param name the new lookup name to store
         */
        public void setTerm(String name)
            {
            this.lookupName = name;
            }

        /**
         * The full name of the term, including any ranges etc
         */
        private final String fullTerm;

        /**
         * @return the full name of the term, including any ranges etc
         */
        public String getFullTerm()
            {
            return fullTerm;
            }

        /**
         * Create a range iterator over the ranges of this term
         */
        public RangeIterator getRangeIterator(int position)
            {
            // Requires setRange to have been called: a null range throws NullPointerException
            // here, and an empty Range array makes MultiRangeRangeIterator throw
            // IllegalArgumentException. The position resolves negative and best-effort indices;
            // for example position 10 with a single Range(-3,-1,false) yields 7, 8, 9.
            return new MultiRangeRangeIterator(position,range.getRanges());
            }

        /*
         * @return true if is a variable, false otherwise
         */
        public boolean isVariable()
            {
            return this.variable;
            }

        /**
         * If the term is a variable, will be set to true.
         * @param variable is the boolean flag containing whether the
         *        current term is a variable reference.
         */
        public void setVariable(boolean variable)
            {
            this.variable = variable;
            }

        /**
         * Starts at -1 until setStepSize is called; the copy constructor carries both step
         * settings across.
         */
        private int stepSize = -1;
        private boolean stepDown;

        public void setStepSize(int stepSize)
            {
            this.stepSize = stepSize;
            }

        public void setStepDown(boolean stepDown)
            {
            this.stepDown = stepDown;
            }

        public int getStepSize()
          {
          return this.stepSize;
          }

        public boolean getStepDown()
            {
            return stepDown;
            }

        }

    /**
     * Groups ranges together
     */
    public static class RangeSpecifier implements Serializable
        {
        /**
         * Keeps the original range text beside its parsed Range array; the array is stored by
         * reference and must not be null for isMultiValued or getRangeIterator.
         */
        public RangeSpecifier(String orig, Range[] ranges)
            {
            this.rangeString = orig;
            this.ranges = ranges;
            }

        /**
         * @return the rangeString
         */
        public String getRangeString()
            {
            return rangeString;
            }

        /**
         * @return the ranges
         */
        public Range[] getRanges()
            {
            return ranges;
            }

        /**
         * Is this a multi-valued range
         */
        public boolean isMultiValued()
            {
            // Multi-valued means more than one range, or a single range covering more than one
            // index. Examples: one Range(2,2) gives false, one Range(1,3) gives true, and two
            // ranges give true without looking at their contents. An empty array gives false.
            boolean toRet = ranges.length > 1;

            // The !toRet test skips the loop entirely when there is already more than one range.
            for (int x=0;!toRet && (x<ranges.length);x++)
                {
                if (ranges[x].isMultiValued())
                    {
                    toRet=true;
                    break;
                    }
                }

            return toRet;
            }

        private String rangeString;

        private Range[] ranges;
        }

    /**
     * Represents a parsed range
     */
    public static class Range implements Serializable
        {
        /**
         * Indices are stored as given: a negative index is later read as an offset back from a
         * position, and bestEffort lets MappedRangeIterator clamp the bounds instead of using them
         * raw.
         */
        public Range(int startIdx, int endIdx, boolean bestEffort)
            {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.bestEffort = bestEffort;
            }

        /**
         * @return the startIdx
         */
        public int getStartIdx()
            {
            return startIdx;
            }

        /**
         * @return the endIdx
         */
        public int getEndIdx()
            {
            return endIdx;
            }

        /**
         * @return the bestEffort
         */
        public boolean isBestEffort()
            {
            return bestEffort;
            }

        public boolean isMultiValued()
            {
            boolean toRet = false;

            // True whenever the two indices differ, in either order, since the difference is taken
            // as an absolute value: Range(4,2) counts as multi-valued just as Range(2,4) does.
            if (Math.abs(endIdx-startIdx)>0)
                {
                toRet = true;
                }

            return toRet;
            }


        private final int startIdx;

        private final int endIdx;

        private final boolean bestEffort;
        }


    /**
     * Implementation of a simple range iterator
     */
    public static class SimpleRangeIterator implements RangeIterator
        {
        /**
         * Will be the start of iteration
         */
        private final int start;
        /**
         * Will be the end of iteration
         */
        private final int end;

        /**
         * Will be the values to iterate over
         */
        private final int[] values;

        /**
         * Will be the start index to read the value for the iteration - starts at
         * 'start'
         */
        private int cursor;

        /**
         * Constructor - called with a first and last value for the iteration, where
         * first must be lower value than last value - otherwise and IllegalArgumentException
         * will be thrown.
         *
         * @param start an integer value for the iteration from
         * @param end an integer value for the loop iteration to (inclusive)
         */
        public SimpleRangeIterator(int start, int end)
            {
            // Range mode yields start, start+1 and so on up to end inclusive, so start 3 and end 5
            // give 3, 4, 5, and equal bounds give exactly one value. End below start fails
            // construction with IllegalArgumentException, so every instance built this way has at
            // least one value.
            this.start = start;
            this.end = end;

            cursor = start;
            values = null;

            if (end < start)
                {
                throw new IllegalArgumentException("Can't iterate backwards");
                }
            }

        /**
         * Constructor - called with an array of values for the iteration
         * value
         *
         * @param values a non-null non-zero length int array
         */
        public SimpleRangeIterator(int[] values)
            {
            // Array mode: start and end get placeholder values that no method reads, because each
            // method checks values first and then uses the array. The cursor here is an index into
            // values rather than a value itself.
            start = 0;
            end = -1;

            cursor = 0;
            this.values = values;

            // The array is kept by reference, so later changes to it by the caller change what is
            // iterated.
            if ((values == null) || (values.length == 0))
                {
                throw new IllegalArgumentException("Can't iterate over null or empty array");
                }
            }

        /**
         * {@inheritdoc}
         */
        public boolean hasNext()
            {
            // A null values array selects range mode; the cursor then holds the next value to
            // return and runs out once it passes end.
            if (values == null)
                {
                return (cursor > end) ? false : true;
                }
            else
                {
                return (cursor >= values.length) ? false : true;
                }
            }

        /**
         * {@inheritdoc}
         */
        public int next()
            throws NoSuchElementException
            {
            if (values == null)
                {
                if (cursor > end)
                    {
                    throw new NoSuchElementException("Attempt to read past end of iteration");
                    }
                // Post-increment returns the current value and then advances, so after end is
                // returned the cursor is end+1 and hasNext turns false.
                return cursor++;
                }
            else
                {
                if (cursor >= values.length)
                    {
                    throw new NoSuchElementException("Attempt to read past end of iteration");
                    }
                return values[cursor++];
                }
            }

        /**
         * @return the start of iteration value
         */
        public int startValue()
            {
            // Reports a bound without moving the cursor; in array mode it is the first element,
            // not the smallest.
            return (values == null) ? start : values[0];
            }

        /**
         * @return the end of iteration value
         */
        public int endValue()
            {
            // In array mode this is the last element, not the largest.
            return (values == null) ? end : values[values.length-1];
            }
        }


    /**
     * Implements the mapping of ranges to positions
     */
    public static class MappedRangeIterator extends SimpleRangeIterator
        {
        /**
         * Map the position and range to a SimpleRangeIterator
         */
        public MappedRangeIterator(int position, ParsedFieldLatestFormatted.Range range)
            {
            // Resolves the range against the position, then hands the bounds to the range-mode
            // constructor, which throws IllegalArgumentException if the resolved end is below the
            // resolved start. Example: position 5 with Range(-2,-1,false) gives 3 to 4; position 5
            // with Range(0,9,true) gives 0 to 4.
            super(getStart(position,range),getEnd(position,range));
            }

        private static int getStart(int position,ParsedFieldLatestFormatted.Range range)
            {
            int startVal = range.getStartIdx();
            int toRet;

            // A negative start is an offset back from the position, so position 10 and start -3
            // give 7; a start of zero or more is absolute.
            if (startVal < 0)
                {
                toRet = position + startVal;
                }
            else
                {
                toRet = startVal;
                }

            // Best effort lifts a start that resolved below zero up to 0, such as position 1 with
            // start -3; without best effort the negative start is kept as is.
            if (range.bestEffort && (toRet < 0))
                {
                toRet = 0;
                }

            return toRet;
            }

        private static int getEnd(int position,ParsedFieldLatestFormatted.Range range)
            {
            int toRet;

            int endVal = range.getEndIdx();

            // A negative end is an offset from the position just as for the start, and best effort
            // does not clamp it: position 1 with Range(-3,-2,true) gives start 0 and end -1, so
            // the super constructor throws.
            if (endVal < 0)
                {
                toRet = position + endVal;
                }
            else if (range.bestEffort)
                {
                // For a non-negative end, best effort caps it at the index just before the
                // position, so position 5 with end 9 gives 4. At position 0 this gives -1, and
                // with any start of zero or more the constructor then throws.
                toRet = Math.min(range.getEndIdx(),position - 1);
                }
            else
                {
                // Without best effort a non-negative end is used as given, even when it reaches
                // past the position.
                toRet = range.getEndIdx();
                }

            return toRet;
            }
        }

    /**
     * Implements handling of multi-range
     */
    public static class MultiRangeRangeIterator implements RangeIterator
        {
        /**
         * Cursor to the current inner iterator
         */
        private int currentIndex;

        /**
         * Stores the MappedRangeIterators to iterate for
         */
        private final MappedRangeIterator[] iterators;

        /**
         * Constructor - called with a position and a non-null non-zero length
         * array of ranges
         *
         * @param position an integer value used to map the ranges into
         *                 index mappings using this position
         * @param ranges a non-null non-zero length Range array specifying the
         *              ranges to map and iterate
         */
        public MultiRangeRangeIterator(int position, Range[] ranges)
            {
            // Null or empty input is rejected before anything is built.
            if ((ranges == null) || (ranges.length == 0))
                {
                throw new IllegalArgumentException("Can't create a range over a null or empty Range array");
                }

            iterators = new MappedRangeIterator[ranges.length];

            // Builds every mapped iterator up front, so a range whose bounds resolve backwards
            // throws here, not part-way through iteration. Ranges are walked in array order and
            // are neither merged nor deduplicated: ranges 0 to 2 and 1 to 3 yield 0, 1, 2, 1, 2,
            // 3.
            for (int loop=0;loop < ranges.length;loop++)
                {
                iterators[loop] = new MappedRangeIterator(position,ranges[loop]);
                }
            }

        /**
         * {@inheritdoc}
         */
        public boolean hasNext()
            {
            // Returning true when the current iterator is spent but a later one exists is exact,
            // because every MappedRangeIterator holds at least one value; its constructor throws
            // otherwise.
            if (!iterators[currentIndex].hasNext())
                {
                if (currentIndex >= (iterators.length-1))
                    {
                    return false;
                    }
                }

            return true;
            }

        /**
         * {@inheritdoc}
         */
        public int next()
            throws NoSuchElementException
            {
            // Moving on by a single iterator per call is enough for the same reason: the next
            // iterator always has a value for this call. currentIndex starts at 0 by default.
            if (iterators[currentIndex].hasNext())
                {
                return iterators[currentIndex].next();
                }
            else if (currentIndex < (iterators.length-1))
                {
                ++currentIndex;
                return iterators[currentIndex].next();
                }
            else
                {
                throw new NoSuchElementException("Attempt to read past end of iteration");
                }
            }

        /**
         * @return The first value of the given iteration
         */
        public int startValue()
            {
            // The first range's resolved start, which need not be the smallest value; ranges 5 to
            // 6 then 1 to 2 give 5 here and 2 from endValue.
            return iterators[0].startValue();
            }

        /**
         * @return the last value of the given iteration
         */
        public int endValue()
            {
            // The last range's resolved end, which need not be the largest value produced.
            return iterators[iterators.length-1].endValue();
            }
        }

    /**
     * Holds only the raw expression text; setting any non-null Expression on a field makes
     * isExpression return true.
     */
    public static class Expression implements Serializable
        {
        public String getExpressionString()
            {
            return expressionString;
            }

        /**
         * @param expressionString - the expression string
         */
        public Expression(String expressionString)
            {
            this.expressionString = expressionString;
            }

        /**
         * the expression string
         */
        private String expressionString;
        }


    /**
     * Enum-like set of condition operators keyed by symbol. Each constant is an anonymous subclass
     * overriding the evaluate method matching its arity, and compute checks the arity before
     * dispatching to it.
     */
    public static abstract class Operator implements Serializable
        {
        /**
         * Declared first so it exists before the constants below register and before the static
         * block near the end of the class reads it; Java runs these initialisers in textual order.
         */
        private static HashMap          registry = new HashMap();

        public static Operator NOT =
            new Operator("!", 1)  {
                                  Object evaluate(Object arg)
                                      {
                                      // A Boolean is flipped; a String is read with
                                      // Boolean.valueOf, true only for "true" in any letter case,
                                      // and then flipped, so "yes" gives TRUE; null and any other
                                      // type also give TRUE. For every input this is the opposite
                                      // of what TRUE returns.
                                      if (arg instanceof Boolean)
                                          {
                                          return Boolean.TRUE.equals(arg) ? Boolean.FALSE : Boolean.TRUE;
                                          }
                                      else if (arg instanceof String)
                                          {
                                          return Boolean.valueOf((String)arg).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
                                          }

                                      return Boolean.TRUE;
                                      }
                                  };

        public static Operator TRUE =
            new Operator("TRUE", 1)  {
                                     Object evaluate(Object arg)
                                         {
                                         // A Boolean is returned as its canonical constant, a
                                         // String is true only when it reads "true" in any letter
                                         // case, and null or any other type gives FALSE.
                                         if (arg instanceof Boolean)
                                             {
                                             return Boolean.TRUE.equals(arg) ? Boolean.TRUE : Boolean.FALSE;
                                             }
                                         else if (arg instanceof String)
                                             {
                                             return Boolean.valueOf((String)arg).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
                                             }

                                         return Boolean.FALSE;
                                         }
                                     };

        public static Operator EQUAL =
            new Operator("=", 2)  {
                                  Object evaluate(Object one, Object two)
                                      {
                                      // Relies wholly on Equivalence.equivalentObjects; NOT_EQUAL
                                      // returns its exact negation.
                                      return Equivalence.equivalentObjects(one, two) ? Boolean.TRUE : Boolean.FALSE;
                                      }
                                  };

        public static Operator NOT_EQUAL =
            new Operator("!=", 2)  {
                                   Object evaluate(Object one, Object two)
                                       {
                                       return Equivalence.equivalentObjects(one, two) ? Boolean.FALSE : Boolean.TRUE;
                                       }
                                   };

        public static Operator LESS_THAN =
            new Operator("<", 2)  {
                                  Object evaluate(Object one, Object two)
                                      {
                                      // Null on either side is never less than, including both
                                      // null, unlike the or-equal operators below.
                                      if ((one == null) || (two == null))
                                          {
                                          return Boolean.FALSE;
                                          }

                                      // The numeric path is taken only when at least one argument
                                      // is already a Number, so "10" < "9" goes straight to the
                                      // string compare and gives TRUE, while Long 10 with "9"
                                      // compares 10.0 with 9.0 and gives FALSE.
                                      if ((one instanceof Number) || (two instanceof Number))
                                          {
                                          // If either value is a number convert both number and compare.
                                          try
                                              {
                                              Number number1 = getNumber(one);
                                              Number number2 = getNumber(two);
                                              return (number1.doubleValue() < number2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
                                              } catch (NumberFormatException nfe)
                                                  {
                                                  // Do a string compare instead.
                                                  }
                                          }

                                      // We must have two strings (or one string and one other).
                                      return (one.toString().compareTo(two.toString()) < 0) ? Boolean.TRUE : Boolean.FALSE;
                                      }
                                  };

        /**
         * Returns a Number argument as it is; otherwise parses its string form as a Double when it
         * contains a dot and as a Long when not. "3.5" becomes a Double, "42" a Long, and "1e3" or
         * "abc" throw NumberFormatException, which the comparing operators catch to fall back to
         * string order.
         */
        static private Number getNumber(Object obj) throws NumberFormatException
            {
            Number number;
            if (obj instanceof Number)
                {
                number = (Number) obj;
                }
            else
                {
                String objectStringValue = obj.toString();
                if (objectStringValue.indexOf('.') != -1)
                    {
                    number = Double.valueOf(objectStringValue);
                    }
                else
                    {
                    number = Long.valueOf(objectStringValue);
                    }
                }
             return number;
            }

        public static Operator GREATER_THAN =
            new Operator(">", 2)  {
                                 Object evaluate(Object one, Object two)
                                     {
                                     // Mirrors LESS_THAN with the comparison reversed: nulls give
                                     // FALSE, the numeric path needs at least one Number, and a
                                     // failed parse falls back to string order, so 5 and "abc"
                                     // compare "5" with "abc" and give FALSE.
                                     if ((one == null) || (two == null))
                                         {
                                         return Boolean.FALSE;
                                         }

                                     if ((one instanceof Number) || (two instanceof Number))
                                         {
                                         // If either value is a number convert both number and compare.
                                         try
                                             {
                                             Number number1 = getNumber(one);
                                             Number number2 = getNumber(two);
                                             return (number1.doubleValue() > number2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
                                             } catch (NumberFormatException nfe)
                                                 {
                                                 // Do a string compare instead.
                                                 }
                                         }

                                     // We must have two strings (or one string and one other).
                                     return (one.toString().compareTo(two.toString()) > 0) ? Boolean.TRUE : Boolean.FALSE;
                                     }
                                 };

        public static Operator LESS_THAN_OR_EQUAL =
            new Operator("<=", 2)  {
                                   Object evaluate(Object one, Object two)
                                       {
                                       // If both are null, consider them equal.
                                       if ((one == null) && (two == null))
                                           {
                                           return Boolean.TRUE;
                                           }

                                       // Exactly one null gives FALSE; past this point both
                                       // arguments are non-null, so the toString calls below
                                       // cannot meet null.
                                       if ((one == null) || (two == null))
                                           {
                                           return Boolean.FALSE;
                                           }

                                       if ((one instanceof Number) || (two instanceof Number))
                                           {
                                           // If either value is a number convert both number and compare.
                                           try
                                               {
                                               Number number1 = getNumber(one);
                                               Number number2 = getNumber(two);
                                               return (number1.doubleValue() <= number2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
                                               } catch (NumberFormatException nfe)
                                                   {
                                                   // Do a string compare instead.
                                                   }
                                           }

                                       // We must have two strings (or one string and one other).
                                       return (one.toString().compareTo(two.toString()) <= 0) ? Boolean.TRUE : Boolean.FALSE;
                                       }
                                   };

        public static Operator GREATER_THAN_OR_EQUAL =
            new Operator(">=", 2)  {
                                   Object evaluate(Object one, Object two)
                                       {
                                       // Same null rule as LESS_THAN_OR_EQUAL: both null give TRUE
                                       // and exactly one null gives FALSE, then numeric or string
                                       // order as in the other comparisons.
                                       if ((one == null) && (two == null))
                                           {
                                           return Boolean.TRUE;
                                           }

                                       if ((one == null) || (two == null))
                                           {
                                           return Boolean.FALSE;
                                           }

                                       if ((one instanceof Number) || (two instanceof Number))
                                           {
                                           // If either value is a number convert both number and compare.
                                           try
                                               {
                                               Number number1 = getNumber(one);
                                               Number number2 = getNumber(two);
                                               return (number1.doubleValue() >= number2.doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
                                               } catch (NumberFormatException nfe)
                                                   {
                                                   // Do a string compare instead.
                                                   }
                                           }

                                       // We must have two strings (or one string and one other).
                                       return (one.toString().compareTo(two.toString()) >= 0) ? Boolean.TRUE : Boolean.FALSE;
                                       }
                                   };

        /**
         * Returns the shared static array itself, not a copy. Longest symbols come first, so a
         * caller trying each symbol in turn at one position would match "<=" or "!=" before its
         * one-character prefix.
         */
        public String[] getSizeOrderedOperators()
            {
            return SIZE_ORDERED_OPERATOR_NAME_LIST;
            }

        /**
         * An exact, case-sensitive map lookup on the symbol, so "true" does not find TRUE; an
         * unknown symbol throws IllegalArgumentException rather than returning null.
         */
        public static Operator getOperator(String operator)
            {
            Operator beTorn = (Operator)registry.get(operator);
            if (beTorn == null)
                {
                throw new IllegalArgumentException(new StringBuffer()
                        .append("Operator :\"")
                        .append(operator)
                        .append("\" does not exist")
                        .toString());
                }
            else
                {
                return beTorn;
                }
            }


        /*
         * computes a value
         */
        public Object compute(Object one)
            {
            // Only NOT and TRUE have arity 1; calling this on a two-argument operator throws
            // before evaluate runs.
            if (arity != 1)
                throw new IllegalArgumentException(new StringBuffer()
                        .append("Cannot compute operator \"")
                        .append(symbol)
                        .append("\" with only one argument")
                        .toString());

            return evaluate(one);
            }

        /*
         * computes a value
         */
        public Object compute(Object one, Object two)
            {
            // Only the six comparison operators have arity 2; NOT and TRUE are rejected here.
            if (arity != 2)
                throw new IllegalArgumentException(new StringBuffer()
                        .append("Cannot compute operator \"")
                        .append(symbol)
                        .append("\" with two arguments")
                        .toString());

            return evaluate(one, two);
            }

        /**
         * Equality is by symbol alone; arity is not compared, which holds together because the
         * registry admits one operator per symbol.
         */
        public boolean equals(Object toCompare)
            {
            if (this == toCompare)
                {
                return true;
                }
            else if (!(toCompare instanceof Operator))
                {
                return false;
                }
            else if (!(symbol.equals(((Operator)toCompare).symbol)))
                {
                return false;
                }
            return true;
            }

        public int hashCode()
            {
            return (symbol == null) ? 0 : symbol.hashCode();
            }

        public String toString()
            {
            return symbol;
            }

        /**
         * Defaults that return null; each constant overrides just the variant for its own arity,
         * and compute checks the arity, so these defaults are not reached through compute.
         */
        Object evaluate(Object a)
            {
            return null;
            }

        Object evaluate(Object a, Object b)
            {
            return null;
            }

        /**
         * Private, yet the anonymous subclasses above can call it because they are nested in the
         * same outer class. A repeated symbol logs and throws IllegalStateException during class
         * initialisation.
         */
        private Operator(String symbol, int arity)
            {
            this.symbol = symbol;
            this.arity = arity;

            if (registry.containsKey(symbol))
                {
                String errorMsg = new StringBuffer(FieldType.class.getName())
                            .append(" enum member already exists:")
                            .append(symbol).toString();
                logger.error(errorMsg);
                throw new IllegalStateException(errorMsg);
                }

            registry.put(symbol,this);
            }

        /**
         * Public and mutable: assigned once by the static block below and handed out as-is by
         * getSizeOrderedOperators.
         */
        public static String[]          SIZE_ORDERED_OPERATOR_NAME_LIST;

        private final String            symbol;
        private final int               arity;

        /**
         * Runs after every constant above has registered, since it follows them in the source. It
         * records each symbol with the shortest and longest lengths, then for each length from
         * longest down to shortest appends the symbols of that length. With the eight symbols here
         * the result is TRUE, then "!=", "<=" and ">=", then "!", "=", "<" and ">", with order
         * inside each length following the map's iteration order.
         */
        static
            {
            ArrayList namesToOrder = new ArrayList();
            int maxLength = 0;
            int minLength = Integer.MAX_VALUE;

            Set operatorNames = registry.keySet();
            for (Iterator it = operatorNames.iterator();it.hasNext();)
                {
                String name = (String)it.next();
                namesToOrder.add(name);
                maxLength = (name.length() > maxLength) ? name.length() : maxLength;
                minLength = (name.length() < minLength) ? name.length() : minLength;
                }

            // Each name has exactly one length within the min-to-max span, so the loops below
            // place every name once and fill the array exactly.
            SIZE_ORDERED_OPERATOR_NAME_LIST = new String[namesToOrder.size()];
            int arrayIdx=0;

            for (int idx=maxLength;idx >= minLength;idx--)
                {
                for (Iterator it = namesToOrder.iterator();it.hasNext();)
                    {
                    String name = (String)it.next();
                    if (name.length()==idx)
                        {
                        SIZE_ORDERED_OPERATOR_NAME_LIST[arrayIdx++] = name;
                        }
                    }
                }
            }
        }


    /**
     * Uses the same text for both the original and the prefix-stripped forms.
     */
    public ParsedFieldLatestFormatted(FieldType fieldType, String fieldText)
        {
        this(fieldType,fieldText,fieldText);
        }

    /**
     * The field type is not checked: with null, every is-method returns false because the
     * constants' equals rejects null, while allowsMultiRanges throws NullPointerException.
     */
    public ParsedFieldLatestFormatted(FieldType fieldType, String fieldText, String fieldTextSansCDATAsPrexifix)
        {
        this.fieldType = fieldType;
        this.originalFieldText = fieldText;
        this.originalFieldTextSansPrefix = fieldTextSansCDATAsPrexifix;
        }


    /**
     * {@inheritdoc}
     */
    public boolean equals(Object other)
        {
        // Only the original text is compared: type, terms, expression and qualifiers play no part,
        // and hashCode uses the same text to stay consistent.
        boolean ret = false;

        if (other instanceof ParsedFieldLatestFormatted)
            {
            ret = Equivalence.equivalentObjects(originalFieldText,((ParsedFieldLatestFormatted)other).originalFieldText);
            }

        return ret;
        }

    /**
     * {@inheritdoc}
     */
    public int hashCode()
        {
        return (originalFieldText == null) ? 0 : originalFieldText.hashCode();
        }

    public String getOriginalFieldText()
        {
        return originalFieldText;
        }

    public String getOriginalFieldTextSansPrefix()
        {
        return originalFieldTextSansPrefix;
        }



    /**
     * @return the variableName
     */
    public String getVariableName()
        {
        // Returns null for any field that is not a getVar or setVar, even if a name was stored
        // earlier.
        return ((isVariableLookup() || isSetVariable()) ? variableName : null);
        }

    /**
     * @param variableName the variableName to set
     */
    public void setVariableName(String variableName) throws IllegalArgumentException
        {
        // The field type must already be getVar or setVar, so the type fixed at construction
        // decides whether this call is allowed.
        if (!(isVariableLookup() || isSetVariable()))
            {
            throw new IllegalArgumentException("Attempt to set variable name on non-variable field");
            }

        this.variableName = variableName;
        }

    public NameTerm[] getTerms()
        {
        return terms;
        }

    /**
     * @return the last NameTerm as stored in the terms array
     */
    public NameTerm getLastTerm()
        {
        // Throws NullPointerException if setTerms was never called, and
        // ArrayIndexOutOfBoundsException for an empty array.
        return terms[terms.length-1];
        }

    public void setTerms(NameTerm[] terms)
        {
        // Kept by reference; the caller's array becomes this field's term list.
        this.terms = terms;
        }

    public Expression getExpression()
        {
        return expression;
        }

    public void setExpression(Expression expression)
        {
        this.expression = expression;
        }

    // if an expression is present then this field is assumed to represent an expression.
    public boolean isExpression()
        {
        // Depends only on whether an Expression was set, not on the field type, so any kind of
        // field can report true.
        if (expression != null)
            return true;
        else
            return false;
        }

    public FieldType getFieldType()
        {
        return fieldType;
        }

    public boolean allowsMultiRanges()
        {
        // Delegates to the type's level, so it is true only for rsTag, esTag, rrTag and erTag.
        return fieldType.allowsMultiRanges();
        }


    public FieldQualifiers getQualifiers()
        {
        return qualifiers;
        }

    public void setQualifiers(FieldQualifiers qualifiers)
        {
        this.qualifiers = qualifiers;
        }

    public boolean isRepeatingSectionStart()
        {
        return FieldType.REPEATING_SECTION_START.equals(fieldType);
        }

    public boolean isSectionEnd()
        {
        return FieldType.SECTION_END.equals(fieldType);
        }

    public boolean isConditionalSectionStart()
        {
        return FieldType.CONDITIONAL_SECTION_START.equals(fieldType);
        }

    public boolean isConditionalSectionElseConditionStart()
        {
        return FieldType.CONDITIONAL_SECTION_ELSECS_START.equals(fieldType);
        }

    public boolean isConditionalSectionElseStart()
        {
        return FieldType.CONDITIONAL_SECTION_ELSE_START.equals(fieldType);
        }

    public boolean isRepeatingTableRowStart()
        {
        return FieldType.REPEATING_TABLE_ROW_START.equals(fieldType);
        }

    public boolean isRepeatingOrConditionalTableRowEnd()
        {
        return FieldType.REPEATING_OR_CONDITIONAL_TABLE_ROW_END.equals(fieldType);
        }

    public boolean isConditionalTableRowStart()
        {
        return FieldType.CONDITIONAL_TABLE_ROW_START.equals(fieldType);
        }

    public boolean isConditionalColumn()
        {
        return FieldType.CONDITIONAL_COLUMN.equals(fieldType);
        }

    public boolean isSetVariable()
        {
        return FieldType.SET_VARIABLE.equals(fieldType);
        }

    public boolean isDataLookup()
        {
        return FieldType.GET_DATA.equals(fieldType);
        }

    public boolean isVariableLookup()
        {
        return FieldType.GET_VARIABLE.equals(fieldType);
        }

    public boolean isHyperlink()
        {
        return FieldType.HYPERLINK.equals(fieldType);
        }

    public boolean isTemplateRef()
        {
        return FieldType.TEMPLATE_REF.equals(fieldType);
        }

    public boolean isTemplateLookupRef()
        {
        return FieldType.TEMPLATE_LOOKUP_REF.equals(fieldType);
        }

    public boolean isBreakField()
        {
        // True for all four break kinds, including the NOT_LAST variants.
        return isPageBreak() || isColumnBreak();
        }

    public boolean isPageBreak()
        {
        return FieldType.BREAK_PAGE.equals(fieldType) || FieldType.BREAK_PAGE_NOT_LAST.equals(fieldType);
        }

    public boolean isColumnBreak()
        {
        return FieldType.BREAK_COLUMN.equals(fieldType) || FieldType.BREAK_COLUMN_NOT_LAST.equals(fieldType);
        }

    public boolean isBreakFieldNotLast()
        {
        return FieldType.BREAK_PAGE_NOT_LAST.equals(fieldType) ||
                FieldType.BREAK_COLUMN_NOT_LAST.equals(fieldType);
        }

    public boolean isOfNoInterest()
        {
        return FieldType.OF_NO_INTEREST.equals(fieldType);
        }

    public boolean isNoTableAlternating()
        {
        return FieldType.NO_TABLE_ROW_ALTERNATE.equals(fieldType);
        }

    public boolean isHtmlInjectLookupRef()
        {
        return FieldType.HTML_INJECT_LOOKUP_REF.equals(fieldType);
        }



    /**
     * Fixed at construction and the basis of every is-method; the other fields below, apart from
     * the two texts, are set afterwards through setters.
     */
    private final FieldType fieldType;

    private NameTerm[] terms;

    private Expression expression;

    /**
     * If this is a set or get variable field it will be the variable name involved
     */
    private String variableName;

    /**
     * Final, so equals and hashCode stay stable for the object's whole life.
     */
    private final String originalFieldText;

    /**
     * The same string as originalFieldText when the two-argument constructor is used.
     */
    private final String originalFieldTextSansPrefix;

    private FieldQualifiers qualifiers;


    }
