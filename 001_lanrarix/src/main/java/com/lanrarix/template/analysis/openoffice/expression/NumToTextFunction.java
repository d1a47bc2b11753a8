/*
 * Spells a decimal number out in English words for the numToText expression function, and supplies
 * the static formatter that the dollars wording also calls. execute checks the arguments and picks
 * an AndFormat by its registered name, then format turns the value into a BigDecimal, deals with
 * sign and zero, and splits the whole part into three-digit UnitGroups. getUnitGroups marks the
 * lowest non-zero group as the final term and reverses the list, so groups are written highest
 * first and the "and" rule can tell which term comes last. Each UnitGroup appends its words to one
 * shared StringBuffer, after which format adds any ordinal "th", the dollar word, and the fraction
 * as spoken digits or cents.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.StringUtilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * This expression function converts a number a string in words-wise
 * format. Formats for number to string :
 *
 * <ul>
 * <li>text</li>
 * <li>ordinal</li>
 * <li>dollars</li>
 * </ul>
 * <p>
 * e.g. numToText( '40.0' ) produces 'forty' numToText( '110', 'andAlways' )
 * produces 'one hundred and ten'
 *
 * <ul>
 * <li>{numToText( value )}</li>
 * <li>{numToText( value, format )}</li>
 * </ul>
 *
 * @see {@link DateFormatFunction}.
 *
 */
public class NumToTextFunction implements StringExpressionFunction
{
    public NumToTextFunction() {}

    @Override
    public String getName()
    {
        return "numToText";
    }

    /**
     * Format a number into a very wording-style format
     * @param params converts the number value to wording-style
     */
    @Override
    public final String execute( final String[] params ) throws ExpressionFunctionException
    {
        if( (params.length != 1) && (params.length != 2) )
        {
            throw new ExpressionFunctionException( "requires 1 or 2 parameters" );
        }

        final String value = params[0];

        // Empty input, including the literal text "null" in any case, gives a null result rather
        // than an error.
        if( value==null || "null".equalsIgnoreCase(value) || "".equals(value) )
        {
            return null;
        }

        final String andFormString = (params.length == 2) ? params[1] : null ;
        // Without a second parameter the default is andLast; an unregistered name makes valueOf
        // return null, which the next check reports with the registered names, "andNone,
        // andAlways, andLast".
        final AndFormat andFormat = (andFormString == null) ? AndFormat.LAST_TERM_ONLY : AndFormat.valueOf(andFormString);

        if (andFormat == null)
        {
            throw new ExpressionFunctionException( "format \"" + andFormString + "\" is not valid." +
                                                        "  Valid formats:" + AndFormat.getFormats() );
        }

        // NumberFormatException must stay caught ahead of its superclass IllegalArgumentException,
        // so a value such as "4x" gets the "must be a number" message.
        try
        {
            return format(value, WordingFormat.AS_TEXT, andFormat);
        }
        catch( NumberFormatException e )
        {
            throw new ExpressionFunctionException( "\"" + value +"\" must be a number" );
        }
        catch( NullPointerException e )
        {
            throw new ExpressionFunctionException( "\"" + value +"\" must be a non-null number" );
        }
        catch( IllegalArgumentException e)
        {
            throw new ExpressionFunctionException( e.getMessage() );
        }
    }

    /**
     * Fixed wording styles; only AS_ORDINAL switches to ordinal words. Equality and hashing use
     * the format name alone, so two instances with the same name compare equal whatever their
     * ordinal flag.
     */
    public static class WordingFormat
    {
        public static WordingFormat AS_TEXT = new WordingFormat("text", false);
        public static WordingFormat AS_ORDINAL = new WordingFormat("ordinal", true);
        public static WordingFormat AS_DOLLARS = new WordingFormat("dollars", false);

        private final String format;
        private final boolean ordinal;

        private WordingFormat(String format, boolean ordinal)
        {
            this.format = format;
            this.ordinal = ordinal;
        }

        public boolean isOrdinal()
        {
            return this.ordinal;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((format == null) ? 0 : format.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final WordingFormat other = (WordingFormat) obj;

            if (format == null)
            {
                if (other.format != null)
                    return false;
            }
            else if (!format.equals(other.format))
                return false;

            return true;
        }
    }

    /**
     * Indexed by a value from 0 to 19; index 0 is empty so a zero digit adds no word, and 10 to 19
     * are looked up here rather than in TENS.
     */
    public static final String UNITS[] = { "", "one", "two", "three", "four", "five",
                                              "six", "seven", "eight", "nine", "ten",
                                              "eleven", "twelve", "thirteen", "fourteen",
                                              "fifteen", "sixteen", "seventeen", "eighteen",
                                              "nineteen" };

    /**
     * Ordinal counterparts of UNITS, used only for the last word of the units group, e.g. 12 as
     * ordinal gives "twelfth".
     */
    public static final String UNITS_ORDINAL[] = { "", "first", "second", "third",
                                              "fourth", "fifth", "sixth", "seventh",
                                              "eighth", "ninth", "tenth", "eleventh",
                                              "twelfth", "thirteenth", "fourteenth",
                                              "fifteenth", "sixteenth", "seventeenth",
                                              "eighteenth", "nineteenth" };

    /**
     * Indexed by the tens digit; entries 0 and 1 are empty because numbers below 20 come whole
     * from UNITS.
     */
    public static final String TENS[] = { "", "", "twenty", "thirty", "forty", "fifty",
                                              "sixty", "seventy", "eighty", "ninety"};

    public static final String TENS_ORDINAL[] = { "", "", "twentieth", "thirtieth",
                                             "fortieth", "fiftieth", "sixtieth",
                                             "seventieth", "eightieth", "ninetieth" };

    /**
     * Format of a number into a wordwise-style format
     * @param value a string containing a number value to change into a words-style text format
     * @param  wordingFormat a format string encoded in a WordingFormat
     * @return formatted number in words
     */
    public static String format(final String value, final WordingFormat wordingFormat, final AndFormat andForm)
        throws NumberFormatException
    {
        // A non-numeric string makes the BigDecimal constructor throw NumberFormatException, which
        // execute turns into its "must be a number" message.
        final BigDecimal val = new BigDecimal( value );

        return format( val, wordingFormat, andForm );
    }

    /**
     * Format of a number into a wordwise-style format
     * @param value a number to change into a text format
     * @param  wordingFormat a format string encoded in a WordingFormat
     * @return formatted number in words
     */
    public static String format( final BigDecimal value, final WordingFormat wordingFormat, final AndFormat andForm )
        throws NumberFormatException
    {
        // The fraction is dropped here, e.g. 40.75 gives 40; fraction digits are handled
        // separately further down.
        final long longValue = value.longValue();

        // A negative value becomes "minus" followed by its absolute value, e.g. -12 gives "minus
        // twelve". For ordinals only a whole part below zero counts, so -0.5 as ordinal reaches
        // "zeroth" while as text it gives "minus zero point five".
        if( longValue < 0 || (value.signum() < 0 && !wordingFormat.isOrdinal()) )
        {
            return "minus " + format( value.negate(), wordingFormat, andForm );
        }

        // With a zero whole part, ordinals always give "zeroth" and text gives "zero" only for an
        // exact zero such as 0.00; a positive fraction like 0.5 goes on below.
        if( longValue == 0 && (wordingFormat.isOrdinal() || value.signum() == 0) )
        {
            return wordingFormat.isOrdinal() ? "zeroth" : "zero";
        }

        // Only a positive value below one gets here with a zero whole part, so the buffer starts
        // as "zero" and no groups are written, e.g. 0.5 becomes "zero point five".
        final StringBuffer sb = new StringBuffer( (longValue == 0) ? "zero" : "" );
        final java.util.List unitGroups = (longValue == 0) ? new ArrayList() : getUnitGroups( longValue );

        final int size =  unitGroups.size();
        UnitGroup lastWrittenGroup = null;

        for( int i = 0; i < size; ++i )
        {
            final UnitGroup g = (UnitGroup) unitGroups.get( i );

            // Zero groups are skipped, so 1000005 reads "one million and five" with no word for
            // the empty thousands; lastWrittenGroup ends as the lowest non-zero group.
            if( !g.isZero() )
            {
                g.writeGroupInWords( sb, wordingFormat.isOrdinal(), andForm );
                lastWrittenGroup = g;
            }
        }

        // Only a named group such as thousand needs the suffix here; when the units group is
        // written last it already used UNITS_ORDINAL or TENS_ORDINAL words.
        if (wordingFormat.isOrdinal() && (lastWrittenGroup != null) &&
                !StringUtilities.isEmpty(lastWrittenGroup.groupUnitTerm))
        {
                sb.append("th");    // e.g. 1000 as ordinal becomes "one thousandth"
        }
        else if (WordingFormat.AS_DOLLARS.equals(wordingFormat))
        {
            // longValue is the truncated whole part, so 1.50 reads "one dollar and fifty cents"
            // and 0.50 reads "zero dollars and fifty cents".
            if (longValue == 1L)
            {
                sb.append(" dollar");
            }
            else
            {
                sb.append(" dollars");
            }
        }

        // Ordinals ignore any fraction, e.g. 3.7 as ordinal is "third"; a scale of zero means
        // there are no fraction digits.
        if( !wordingFormat.isOrdinal() && (value.scale() > 0) )
        {
            try
            {
                final String dec = getValueAfterDecimal(value);
                // The digits become a number only to test for a non-zero fraction, so 40.00 adds
                // nothing; more digits than a long can hold make Long.valueOf throw, handled by
                // the catch below.
                final long lvalue = Long.valueOf(dec);

                if (lvalue > 0)
                {
                    if (WordingFormat.AS_DOLLARS.equals(wordingFormat))
                    {
                        // Cents are the first two fraction digits, further digits dropped: 40.05
                        // gives "forty dollars and five cents". AndFormat.NONE keeps "and" out of
                        // the cents wording.
                        final long cents = value.remainder(BigDecimal.ONE).movePointRight(2).longValue();
                        // The fraction can be non-zero while its first two digits are zero, e.g.
                        // 40.001 yields 0 cents, and then no cents wording is added.
                        if (cents > 0)
                        {
                            sb.append(" and ").append(NumToTextFunction.format(new BigDecimal(cents), WordingFormat.AS_TEXT, AndFormat.NONE)).append(" cents");
                        }
                    }
                    else
                    {
                        // Other fractions are read digit by digit, keeping leading zeros, e.g.
                        // 3.05 gives "three point zero five".
                        sb.append(" point ").append(digitsToWords(dec));
                    }
                }
            }
            catch( RuntimeException e )
            {
                // this application can only hold numbers that can be represented as Java longs
                throw new NumberFormatException( e.getMessage() );
            }
        }

        return sb.toString();
    }

    /**
     * Get the part of the input that is after the decimal point
     * @param value input value
     * @return part of the input greater than the decimal point
     */
    public static String getValueAfterDecimal(final BigDecimal value)
    {
        // Returns everything after the first '.' of the plain string, e.g. 40.05 gives "05"; with
        // no '.' indexOf returns -1, so the whole string comes back. NumToDollarsFunction calls
        // this after setting scale 2, which gives exactly two fraction digits.
        return value.toPlainString().substring(
                    (value.toPlainString().indexOf('.') + 1));
    }

    /**
     * Reads a digit string one digit at a time, joining the words with single spaces, e.g. "105"
     * gives "one zero five".
     */
    public static String digitsToWords( final String digits )
    {
        final StringBuffer sb = new StringBuffer();
        final int len = digits.length();

        for( int i = 0; i < len; ++i )
        {
            if( sb.length() > 0 )
            {
                sb.append( ' ' );
            }
            sb.append( digitToWord( digits.charAt( i ) ) );
        }
        return sb.toString();
    }

    public static String digitToWord( final char digit )
    {
        // '0' needs its own word because UNITS[0] is empty; a non-digit character makes
        // Integer.valueOf throw NumberFormatException.
        if( digit == '0' )
        {
            return "zero";
        }
        return UNITS[ Integer.valueOf( digit + "").intValue() ];
    }

    /**
     * Handling of <code>and</code>'s location/occurrence when formatting for a wording value
     *
     * <p>
     * Implemented as anonymous classes of parent <code>AndFormat</code> to map the behaviour to a
     * registered format string listed below :
     *
     * <ol>
     * <li> andLast - add 'and' only before the final term that has a value (the default)</li>
     *
     * <li> andAlways - add 'and' before every term that is joined</li>
     *
     * <li> andNone - never add 'and'</li>
     * </ol>
     * </p>
     */
    abstract static class AndFormat
    {
        /**
         * Both fields must stay declared above the constants below: static fields initialize in
         * textual order, and each constant's constructor writes into them.
         */
        private static String FORMATS_STRING = "";
        private static Map REGISTRY = new HashMap();

        public static final AndFormat NONE = new AndFormat("andNone")
        {
              @Override
              protected void addAnd(StringBuffer addTo, boolean isLastTerm) {}
        };

        /**
         * Appends "and" with a leading space only when the buffer already holds words; the caller
         * adds the space that follows it.
         */
        public static final AndFormat ALWAYS = new AndFormat("andAlways")
        {
            @Override
            protected void addAnd(StringBuffer addTo, boolean isLastTerm)
            {
                if(addTo.length() > 0)
                {
                    addTo.append(' ');
                }
                addTo.append("and");
            }
        };

        /**
         * Delegates to ALWAYS only for the final term, so 123456 reads "one hundred twenty three
         * thousand four hundred and fifty six".
         */
        public static final AndFormat LAST_TERM_ONLY = new AndFormat("andLast")
        {
            @Override
            protected void addAnd(StringBuffer addTo, boolean isLastTerm)
            {
                if (isLastTerm)
                {
                    AndFormat.ALWAYS.addAnd(addTo, isLastTerm);
                }
            }
        };

        /**
         * Each instance registers itself by name and extends the comma-separated list, giving
         * "andNone, andAlways, andLast" after the three constants; a repeated name replaces the
         * earlier entry in REGISTRY and is listed twice.
         */
        public AndFormat(String name)
        {
            REGISTRY.put(name, this);

            if (FORMATS_STRING.length() > 0)
            {
                FORMATS_STRING = FORMATS_STRING + ", ";
            }
            FORMATS_STRING = FORMATS_STRING + name;
        }

        /**
         * isLastTerm tells whether the group being written is the lowest non-zero group of the
         * number.
         */
        protected abstract void addAnd(StringBuffer addTo, boolean isLastTerm);

        /**
        * Get the <code>AndFormat</code> instance registered under a name
        * @param format registered name as a string
        */
        public static AndFormat valueOf(String format)
        {
            // Returns null for an unregistered name, which execute reports as an invalid format.
            return (AndFormat) REGISTRY.get(format);
        }

        public static String getFormats()
        {
            return FORMATS_STRING;
        }
    }

    /**
     * Names of each group of three digits, from the lowest group upwards
     */
    private static final String [] UNIT_GROUP_TERMS = {"", "thousand", "million",
                                                       "billion", "trillion", "quadrillion",
                                                       "quintillion" };
    public static void main(String[] args)
    {
        long val = Long.MAX_VALUE;

        val = 999001;
        WordingFormat wordingFormat = WordingFormat.AS_ORDINAL;
        // Prints "[nine hundred and ninety nine thousand and first]" to standard error: 999001 as
        // an ordinal with andAlways.
        String result = format( new BigDecimal(val), wordingFormat, AndFormat.ALWAYS);
        System.err.println( "[" + result + "]" );
    }

    /**
     * Splits n into three-digit groups by repeated %1000 and /1000, lowest first, naming each by
     * its position in UNIT_GROUP_TERMS; seven names cover the nineteen digits of the largest long.
     * E.g. 1234567 gives 567, 234 thousand, 1 million.
     */
    private static java.util.List getUnitGroups( long n )
    {
        final java.util.List groups = new ArrayList();
        while( n > 0 )
        {
            final UnitGroup newGroup = new UnitGroup( (int) (n%1000), UNIT_GROUP_TERMS[groups.size()] );
            groups.add(newGroup);
            n = n/1000;
        }
        // the 'is final term' requires a bit of complexity to determine which term is the last
        boolean found = false;
        // The first non-zero group in this lowest-first order is the one written last, so it gets
        // the final-term flag that drives andLast; for 1000005 that is the group 5.
        for( Iterator it = groups.iterator(); it.hasNext(); )
        {
            final UnitGroup g = (UnitGroup) it.next();
            if( !g.isZero() )
            {
                found = true;
                g.setFinalTerm( true );
                break;
            }
        }
        if( !found )
        {
            // they are all zero, so just set th last one as the final term
            ((UnitGroup)groups.get(0)).setFinalTerm( true );
        }
        // reverse the list so it wites the values in the correct order
        Collections.reverse( groups );
        return groups;
    }

    // holds the units values, used by NumToTextFunction
    private static class UnitGroup
    {
        /**
         * Digits of one group from 0 to 999; groupUnitTerm is empty for the lowest group and
         * otherwise a name such as thousand.
         */
        public final int units;
        public final int tens;
        public final int hundreds;

        public final String groupUnitTerm;

        /**
         * Set by getUnitGroups on one group per number, the lowest non-zero one; it decides
         * whether andLast writes its "and".
         */
        public boolean isFinalTerm;

        public UnitGroup( int val, String groupUnitTerm )
        {
            // Values of 1000 or more are rejected; getUnitGroups passes n % 1000, e.g. 456 splits
            // into hundreds 4, tens 5, units 6.
            if( val >= 1000 )
            {
                throw new RuntimeException( "Unit Group must be smaller than 1000" );
            }
            this.hundreds = val / 100;
            val = val % 100;
            this.tens = val / 10;
            val = val % 10;
            this.units = val;
            this.groupUnitTerm = groupUnitTerm;
        }

        public void setFinalTerm( boolean isFinalTerm )
        {
            this.isFinalTerm = isFinalTerm;
        }

        /**
         * Builds this group's words in a local buffer and adds them to addTo, with a separating
         * space, only when the group produced words, so spaces never double. Ordinal words appear
         * only in the units group; format gives higher groups their "th".
         */
        public void writeGroupInWords( final StringBuffer addTo, final boolean asOrdinal, final AndFormat writeJoinerAnd )
        {
            final boolean isUnitsTerm = StringUtilities.isEmpty(groupUnitTerm);
            final StringBuffer sb = new StringBuffer();

            final boolean haveHundreds = (this.hundreds != 0);
            if( haveHundreds )
            {
                final String term = " hundred";

                sb.append( NumToTextFunction.UNITS[this.hundreds] );
                // An exact hundred in the units group takes the ordinal suffix here, e.g. 1100 as
                // ordinal gives "one thousand one hundredth".
                if( (this.tens == 0) && (this.units == 0) )
                {
                    sb.append( term ).append((isUnitsTerm && asOrdinal) ? "th" : "");
                }
                else
                {
                    sb.append( term );
                }
            }
            if( this.tens != 0 )
            {
                // idx is the last two digits; 10 to 19 have single words in UNITS, e.g. 115 gives
                // "one hundred and fifteen".
                final int idx = (this.tens * 10) + this.units;
                if( idx < 20 )
                {
                    // An "and" is considered only after this group's hundreds word, or before the
                    // final term when earlier groups already wrote words, so 5 alone is "five"
                    // while 1005 reads "one thousand and five".
                    if( haveHundreds || (this.isFinalTerm && (addTo.length() > 0)) )
                    {
                        writeJoinerAnd.addAnd(sb, this.isFinalTerm);
                    }
                    if( sb.length() > 0 )
                    {
                        sb.append( ' ' );
                    }
                    sb.append( (isUnitsTerm&&asOrdinal) ? NumToTextFunction.UNITS_ORDINAL[idx] : NumToTextFunction.UNITS[idx] );
                }
                else if( this.units == 0 )
                {
                    if( haveHundreds || (this.isFinalTerm && (addTo.length() > 0)) )
                    {
                        writeJoinerAnd.addAnd(sb, this.isFinalTerm);
                    }
                    if( sb.length() > 0 )
                    {
                        sb.append( ' ' );
                    }
                    // Whole tens from 20 to 90 use a single word, e.g. 40 gives "forty", or
                    // "fortieth" in an ordinal units group.
                    sb.append( (isUnitsTerm&&asOrdinal) ? NumToTextFunction.TENS_ORDINAL[this.tens] : NumToTextFunction.TENS[this.tens] );
                }
                else
                {
                    if( haveHundreds || (this.isFinalTerm && (addTo.length() > 0)) )
                    {
                        writeJoinerAnd.addAnd(sb, this.isFinalTerm);
                    }
                    if( sb.length() > 0 )
                    {
                        sb.append( ' ' );
                    }
                    // Compound tens write both words and only the units word turns ordinal, so 21
                    // as ordinal gives "twenty first".
                    sb.append( NumToTextFunction.TENS[this.tens] );
                    if( sb.length() > 0 )
                    {
                        sb.append( ' ' );
                    }
                    sb.append( (isUnitsTerm&&asOrdinal) ? NumToTextFunction.UNITS_ORDINAL[this.units] : NumToTextFunction.UNITS[this.units] );
                }
            }
            else if( this.units != 0 )
            {
                if( haveHundreds || (this.isFinalTerm && (addTo.length() > 0)) )
                {
                    writeJoinerAnd.addAnd(sb, this.isFinalTerm);
                }
                if( sb.length() > 0 )
                {
                    sb.append( ' ' );
                }
                sb.append( (isUnitsTerm&&asOrdinal) ? NumToTextFunction.UNITS_ORDINAL[this.units] : NumToTextFunction.UNITS[this.units] );
            }
            // The group name follows the digits, e.g. "one hundred twenty three thousand".
            if( !StringUtilities.isEmpty(groupUnitTerm) )
            {
                sb.append( ' ' ).append( this.groupUnitTerm );
            }
            if( sb.length() > 0 )
            {
                if( addTo.length() > 0 )
                {
                    addTo.append( ' ' );
                }
                addTo.append( sb );
            }
        }

        /**
         * A zero group writes nothing, so format skips it and it never becomes lastWrittenGroup.
         */
        public boolean isZero()
        {
            return (this.units == 0) && (this.tens == 0) && (this.hundreds == 0);
        }

        @Override
        public String toString()
        {
            // Shows the group's numeric value and name, e.g. "123 thousand", rather than its
            // words.
            return String.valueOf( (this.hundreds * 100) + (this.tens * 10) + this.units + (StringUtilities.isEmpty(this.groupUnitTerm) ? "" : " " + this.groupUnitTerm) );
        }

    }
}
