/*
 * Splits the XML lines of one table-cell style into four pieces: the text before the style name,
 * the name itself, the text up to the opening of its table-cell-properties tag, and a remainder.
 * The background colour and the four border attributes are lifted out as separate values. The
 * constructor runs breakup once; breakup scans the lines, calls ripout for each attribute, and
 * keeps the result in a CellStyleBreakup that copies share. setAlternatingBackgroundColours and
 * setBorderStyles then add per-row choices on top, and each recomputes whether rows need different
 * output. Border choices live in a RepeatingRowTopAndBottomBorderStyles that prebuilds the
 * top/bottom attribute text for first, middle, last and single rows.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.xml.XMLUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * Stores and manipulates Text Cell Styles in the context of a Table.
 */
public class TableCellStyle implements Serializable
{
    // ========================================================================
    // ************************************************************************
    // Static Data
    // ************************************************************************
    // ========================================================================

    private static final String STYLE_TABLE_CELL_PROPERTIES_START = "<style:table-cell-properties";

    private static final String ATTRIBUTE_BACKGROUND_COLOUR = "fo:background-color";
    public static final char[] ATTRIBUTE_BACKGROUND_COLOUR_CHARS =
            ATTRIBUTE_BACKGROUND_COLOUR.toCharArray();

    public static final String ATTRIBUTE_BORDER_STYLE_TOP = "fo:border-top";
    public static final String ATTRIBUTE_BORDER_STYLE_BOTTOM = "fo:border-bottom";
    public static final String ATTRIBUTE_BORDER_STYLE_LEFT = "fo:border-left";
    public static final String ATTRIBUTE_BORDER_STYLE_RIGHT = "fo:border-right";
    /**
     * Shorthand for all four sides. breakup removes it after the per-side attributes and, when it
     * has a value, lets it replace whatever top, bottom, left and right values were found. Because
     * ripout searches for the name followed by "=", this key does not match inside the longer
     * per-side names.
     */
    public static final String ATTRIBUTE_BORDER_STYLE = "fo:border";

    // ========================================================================
    // ************************************************************************
    // Member Data
    // ************************************************************************
    // ========================================================================

    private final String baseStyleName;

    /**
     * Parsed pieces of the source XML. This class only reads it after construction, and the copy
     * constructor shares it by reference.
     */
    private final CellStyleBreakup styleBreakup;

    /**
     * Both colours stay null until setAlternatingBackgroundColours is called. On its own, only a
     * non-null odd colour can switch on dynamic styling.
     */
    private String bgColourOdd;
    private String bgColourEven;

    /**
     * Derived flag, false by default, recomputed by both setters through calculateDynamicStyling.
     */
    private boolean dynamicStylingApplies;

    /**
     * Null until setBorderStyles is called. borderStylesVary and calculateDynamicStyling both
     * treat null as no variation.
     */
    private RepeatingRowTopAndBottomBorderStyles borderStyles;

    // ========================================================================
    // ************************************************************************
    // Constructors
    // ************************************************************************
    // ========================================================================

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------
    public TableCellStyle(List styleXML)
    {
        // breakup throws IllegalArgumentException when the first line lacks style:name or a quoted
        // value, and an empty list fails at get(0). Construction therefore needs at least the
        // style:style line.
        this.styleBreakup = breakup(styleXML);
        this.baseStyleName = this.styleBreakup.styleName;
    }

    // ------------------------------------------------------------------------
    // Copy Constructor
    // ------------------------------------------------------------------------
    public TableCellStyle(TableCellStyle copyFrom)
    {
        // Copies share the breakup and the border-styles object by reference instead of
        // re-parsing. Calling a setter on the copy replaces only the copy's own fields and leaves
        // the source untouched.
        this.baseStyleName = copyFrom.baseStyleName;
        this.styleBreakup = copyFrom.styleBreakup;

        this.bgColourEven = copyFrom.bgColourEven;
        this.bgColourOdd = copyFrom.bgColourOdd;

        this.borderStyles = copyFrom.borderStyles;

        // Copied rather than recomputed, since it already matches the copied colours and border
        // styles.
        this.dynamicStylingApplies = copyFrom.dynamicStylingApplies;
    }

    // ========================================================================
    // ************************************************************************
    // Public Methods
    // ************************************************************************
    // ========================================================================

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------

    public void setBorderStyles(String borderStyleFirstTop, String borderStyleLastBottom)
    {
        // The caller supplies the first row's top border and the last row's bottom border, while
        // the cell's own parsed top and bottom become the intermediate values. For example, first
        // top "none", parsed top "none", parsed bottom "none" and last bottom "0.05cm solid" make
        // the styles vary.
        this.borderStyles = new RepeatingRowTopAndBottomBorderStyles(borderStyleFirstTop,
                this.styleBreakup.borderStyleTop, this.styleBreakup.borderStyleBottom,
                borderStyleLastBottom);
        // Must run after borderStyles is assigned, because the recalculation reads the new object.
        calculateDynamicStyling();
    }

    public boolean borderStylesVary()
    {
        return (this.borderStyles != null && this.borderStyles.stylesVary());
    }

    private void calculateDynamicStyling()
    {
        // True when the odd colour is set and differs from the even one (a null even colour counts
        // as different), or when the border strings vary. Even "#ffffff" with odd "#eeeeee" gives
        // true; both "#ffffff" with non-varying borders gives false.
        if ((this.bgColourOdd != null && !this.bgColourOdd.equals(this.bgColourEven))
                || (this.borderStyles != null && this.borderStyles.stylesVary()))
        {
            this.dynamicStylingApplies = true;
        }
        else
        {
            this.dynamicStylingApplies = false;
        }
    }

    public boolean dynamicStylingApplies()
    {
        return this.dynamicStylingApplies;
    }

    /**
     * Parameters come even first, then odd. The flag is recomputed at once, so
     * dynamicStylingApplies reflects the new pair.
     */
    public void setAlternatingBackgroundColours(String bgColourEven, String bgColourOdd)
    {
        this.bgColourEven = bgColourEven;
        this.bgColourOdd = bgColourOdd;
        calculateDynamicStyling();
    }

    /**
     * Returns the breakup's own array, not a copy, so changes to it are seen by every
     * TableCellStyle sharing that breakup.
     */
    public char[] getPreStyleName()
    {
        return this.styleBreakup.preStyleName;
    }

    public char[] getPostStyleName()
    {
        return this.styleBreakup.postStyleName;
    }

    public char[] getRemainder()
    {
        return this.styleBreakup.remainder;
    }

    public String getBaseStyleName()
    {
        return this.baseStyleName;
    }

    public String getBgColourEven()
    {
        return this.bgColourEven;
    }

    public String getBgColourOdd()
    {
        return this.bgColourOdd;
    }

    public RepeatingRowTopAndBottomBorderStyles getBorderStyles()
    {
        return this.borderStyles;
    }

    /**
     * Null when the properties tag had no fo:background-color; unlike the borders, no default is
     * substituted.
     */
    public String getOrigBgColour()
    {
        return this.styleBreakup.backgroundColour;
    }

    /**
     * Top, bottom, left and right each read "none" when neither that side nor the fo:border
     * shorthand was present.
     */
    public String getOrigTopBorder()
    {
        return this.styleBreakup.borderStyleTop;
    }

    public String getOrigBottomBorder()
    {
        return this.styleBreakup.borderStyleBottom;
    }

    /**
     * The parsed top and bottom borders, already formatted as two attributes with surrounding
     * spaces.
     */
    public String getOriginalTopBottomBorder()
    {
        return this.styleBreakup.originalTopBottomBorderStyleString;
    }

    public String getOriginalLeftBorder()
    {
        return styleBreakup.borderStyleLeft;
    }

    public String getOriginalRightBorder()
    {
        return styleBreakup.borderStyleRight;
    }

    // ========================================================================
    // ************************************************************************
    // Private Methods
    // ************************************************************************
    // ========================================================================

    static CellStyleBreakup breakup(final List styleXML)
    {
        // -- Get the style name from the xml tag: <style:style
        // style:name="Table1_A.59" style:family="table-cell"
        // style:parent-style-name="Excel_20_Default_20_Style">
        String line1 = (String) styleXML.get(0);
        // Only the first line is searched for the name. The value is taken between the first two
        // double quotes after the attribute, so a single-quoted value fails the checks below.
        int styleNameIdx = line1.indexOf("style:name");
        if (styleNameIdx == -1)
        {
            throw new IllegalArgumentException("XML Error. Attribute [style:name]"
                    + " not found int style:style tag");
        }

        int firstQuote = line1.indexOf('"', styleNameIdx);
        if (firstQuote == -1)
        {
            throw new IllegalArgumentException("XML Error. Attribute [style:name]"
                    + " not followed by value in quotes");
        }
        int secondQuote = line1.indexOf('"', firstQuote + 1);
        if (secondQuote == -1)
        {
            throw new IllegalArgumentException("XML Error. Attribute [style:name]"
                    + " not followed by value in quotes");
        }

        // preStyleName keeps everything up to and including the opening quote, and the buffer
        // starts at the closing quote, so pre, then any name, then post reproduces the tag. For
        // example, the tag <style:style style:name="Table1_A.59" style:family="table-cell"> gives
        // pre <style:style style:name=" and a buffer beginning " style:family="table-cell">.
        String preStyleName = line1.substring(0, firstQuote + 1);
        String styleName = line1.substring(firstQuote + 1, secondQuote);
        // Stays empty when no table-cell-properties line appears; everything after the name then
        // lands in the remainder.
        String postStyleName = "";

        StringBuffer sb = new StringBuffer();
        sb.append(line1.substring(secondQuote));

        String backgroundColour = null;
        String borderStyleTop = null;
        String borderStyleBottom = null;
        String borderStyleLeft = null;
        String borderStyleRight = null;

        // line 0 is assumed to be the style:style tag

        for (int i = 1; i < styleXML.size(); i++)
        {
            String tag = (String) styleXML.get(i);

            if (tag.startsWith(STYLE_TABLE_CELL_PROPERTIES_START))
            {
                // postStyleName ends with the properties tag opening plus a space, so the lifted
                // attributes can be written straight after it. The buffer is then cleared to
                // collect the remainder.
                sb.append(STYLE_TABLE_CELL_PROPERTIES_START).append('\u0020');
                postStyleName = sb.toString();
                sb.setLength(0);
                // Only the attribute part of the properties tag is searched from here on.
                tag = tag.substring(STYLE_TABLE_CELL_PROPERTIES_START.length());

                // Each ripout call receives the tag already stripped by the previous one. An
                // absent attribute leaves the value null and the tag unchanged.
                String[] split = ripout(ATTRIBUTE_BACKGROUND_COLOUR, tag);
                backgroundColour = split[0];
                tag = split[1];

                split = ripout(ATTRIBUTE_BORDER_STYLE_TOP, tag);
                borderStyleTop = split[0];
                tag = split[1];

                split = ripout(ATTRIBUTE_BORDER_STYLE_BOTTOM, tag);
                borderStyleBottom = split[0];
                tag = split[1];

                split = ripout(ATTRIBUTE_BORDER_STYLE_LEFT, tag);
                borderStyleLeft = split[0];
                tag = split[1];

                split = ripout(ATTRIBUTE_BORDER_STYLE_RIGHT, tag);
                borderStyleRight = split[0];
                tag = split[1];

                // Runs last, after the per-side attributes are gone. split[1] is not applied yet,
                // which is why getAttributeValue below still finds fo:border in tag.
                split = ripout(ATTRIBUTE_BORDER_STYLE, tag);

                if (!StringUtilities.isEmpty(split[0]))
                {
                    String value = XMLUtilities.getAttributeValue(tag, ATTRIBUTE_BORDER_STYLE);

                    // The shorthand overrides any per-side values found earlier in the same tag.
                    borderStyleTop = value;
                    borderStyleBottom = value;
                    borderStyleLeft = value;
                    borderStyleRight = value;
                    tag = split[1];
                }

                // The rest of the properties tag, with the lifted attributes removed, starts the
                // remainder; later lines are appended after it unchanged.
                sb.append(tag);
            }
            else
            {
                sb.append(tag);
            }
        }

        // Missing borders default to "none" so every border string holds a value, while a missing
        // background colour stays null.
        return new CellStyleBreakup(preStyleName, styleName, postStyleName, backgroundColour,
                ((borderStyleTop == null) ? "none" : borderStyleTop),
                ((borderStyleBottom == null) ? "none" : borderStyleBottom),
                ((borderStyleLeft == null) ? "none" : borderStyleLeft),
                ((borderStyleRight == null) ? "none" : borderStyleRight), sb.toString());
    }

    /**
     * Holder for breakup's result. The three text pieces are kept as char arrays; the name, colour
     * and borders are kept as strings.
     */
    static class CellStyleBreakup implements Serializable
    {
        String styleName;

        String backgroundColour;

        String borderStyleTop;

        String borderStyleBottom;

        String borderStyleLeft;

        String borderStyleRight;

        String originalTopBottomBorderStyleString;

        char[] preStyleName;

        char[] postStyleName;

        char[] remainder;

        public CellStyleBreakup(String preStyleName, String styleName, String postStyleName,
                String backgroundColour, String borderStyleTop, String borderStyleBottom,
                String borderStyleLeft, String borderStyleRight, String remainder)
        {
            this.preStyleName = preStyleName.toCharArray();

            this.styleName = styleName;
            this.postStyleName = postStyleName.toCharArray();

            this.backgroundColour = backgroundColour;

            this.borderStyleTop = borderStyleTop;
            this.borderStyleBottom = borderStyleBottom;
            this.borderStyleLeft = borderStyleLeft;
            this.borderStyleRight = borderStyleRight;
            this.remainder = remainder.toCharArray();

            // Used to make it easier to swap the top and bottom styles.
            StringBuffer sb = new StringBuffer();
            // Format is a leading space, then top and bottom, each quoted value followed by a
            // space. Top "none" with bottom "0.002cm solid #000000" gives  fo:border-top="none"
            // fo:border-bottom="0.002cm solid #000000" .
            sb.append(" ").append(ATTRIBUTE_BORDER_STYLE_TOP).append("=\"");
            sb.append(borderStyleTop);
            sb.append("\" ");

            sb.append(ATTRIBUTE_BORDER_STYLE_BOTTOM).append("=\"");
            sb.append(borderStyleBottom);
            sb.append("\" ");

            this.originalTopBottomBorderStyleString = sb.toString();
        }
    }

    // ========================================================================
    // ************************************************************************
    // Static Utilities
    // ************************************************************************
    // ========================================================================

    /**
     * Searches the specified <code>source</code> {@link String} for an XML
     * attribute named <code>attribute</code> and removes it from the string.
     * The value of the attribute and the <code>source</code> with the attribute
     * removed is returned to the calling method.
     * 
     * @param attribute
     *        the name of the attribute
     * @param source
     *        the string to search
     * @return a 2 element String array. The first element is the attribute
     *         value and the second element is the source string with the
     *         attribute removed from it.
     */
    static String[] ripout(String attribute, String source)
    {
        String value = null;

        // value stays null and source unchanged unless the name, an equals sign and two double
        // quotes are all found.
        int attributeStart = source.indexOf(attribute + "=");
        if (attributeStart != -1)
        {
            int firstQuote = source.indexOf('"', attributeStart);
            if (firstQuote != -1)
            {
                int secondQuote = source.indexOf('"', firstQuote + 1);
                if (secondQuote != -1)
                {
                    value = source.substring(firstQuote + 1, secondQuote);
                    // Cuts from the attribute name through its closing quote and keeps the spaces
                    // around it. A source of  fo:border-top="none" x="1"/> yields value none and
                    // source  x="1"/> with two leading spaces.
                    source =
                            source.substring(0, attributeStart) + source.substring(secondQuote + 1);
                }
            }
        }

        return new String[] {value, source};
    }

    /**
     * Stores the top and bottom border styles for a set of border styles. Used
     * to determine at the end of any given row (in the context of a repeating
     * region section) what the top or bottom of the border should be
     * dynamically.
     * <p>
     * Lets assume we have this table:
     * 
     * <pre>
     *     Col1    Col2
     *     =====================
     * 1.  Data1   Data2
     * 2.  Data3   Data4
     *     =====================
     * </pre>
     * 
     * You can see that the output of rows 1 and 2 must differ. Row 1 is the
     * border around the header row and row 2 is the border at the bottom of the
     * table. When this is repeated we do not want row 1 to have the top of the
     * header row for ever more.
     */
    public static class RepeatingRowTopAndBottomBorderStyles implements Serializable
    {

        // ====================================================================
        // ********************************************************************
        // Member Fields
        // ********************************************************************
        // ====================================================================

        private final boolean stylesVary;

        /**
         * Slots hold the first-row, intermediate-row, last-row and only-row attribute strings, in
         * the order the four getters read them.
         */
        private final String[] styles = new String[4];

        // ====================================================================
        // ********************************************************************
        // Constructors
        // ********************************************************************
        // ====================================================================

        public RepeatingRowTopAndBottomBorderStyles(String topBorderFirst,
                String topBorderIntermediate, String bottomBorderIntermediate,
                String bottomBorderFinal)
        {
            // Slot 0 pairs the first row's top with the intermediate bottom.
            StringBuffer sb = new StringBuffer();
            sb.append(" ").append(ATTRIBUTE_BORDER_STYLE_TOP).append("=\"");
            sb.append(topBorderFirst);
            sb.append("\" ");

            sb.append(ATTRIBUTE_BORDER_STYLE_BOTTOM).append("=\"");
            sb.append(bottomBorderIntermediate);
            sb.append("\" ");

            styles[0] = sb.toString();
            sb.setLength(0);

            // Slot 1 uses the intermediate top and bottom, for rows in the middle.
            sb.append(" ").append(ATTRIBUTE_BORDER_STYLE_TOP).append("=\"");
            sb.append(topBorderIntermediate);
            sb.append("\" ");

            sb.append(ATTRIBUTE_BORDER_STYLE_BOTTOM).append("=\"");
            sb.append(bottomBorderIntermediate);
            sb.append("\" ");

            styles[1] = sb.toString();
            sb.setLength(0);

            // Slot 2 pairs the intermediate top with the final bottom.
            sb.append(" ").append(ATTRIBUTE_BORDER_STYLE_TOP).append("=\"");
            sb.append(topBorderIntermediate);
            sb.append("\" ");

            sb.append(ATTRIBUTE_BORDER_STYLE_BOTTOM).append("=\"");
            sb.append(bottomBorderFinal);
            sb.append("\" ");

            styles[2] = sb.toString();
            sb.setLength(0);

            // Slot 3 is for a row that is both first and last, so it pairs the first top with the
            // final bottom.
            sb.append(" ").append(ATTRIBUTE_BORDER_STYLE_TOP).append("=\"");
            sb.append(topBorderFirst);
            sb.append("\" ");

            sb.append(ATTRIBUTE_BORDER_STYLE_BOTTOM).append("=\"");
            sb.append(bottomBorderFinal);
            sb.append("\" ");
            styles[3] = sb.toString();

            // Comparing whole strings amounts to checking first top against intermediate top, and
            // intermediate bottom against final bottom. All four values "none" gives false; a
            // final bottom of "0.05cm solid" alone makes slots 2 and 3 differ and gives true.
            this.stylesVary =
                    !styles[0].equals(styles[1]) || !styles[0].equals(styles[2])
                            || !styles[0].equals(styles[3]);

            // With no variation, every slot refers to the same string object as slot 0.
            if (!this.stylesVary)
            {
                styles[1] = styles[0];
                styles[2] = styles[0];
                styles[3] = styles[0];
            }
        }

        // ====================================================================
        // ********************************************************************
        // Methods
        // ********************************************************************
        // ====================================================================

        public String getFirstRowStyle()
        {
            return this.styles[0];
        }

        public String getIntermediateRowStyle()
        {
            return this.styles[1];
        }

        public String getLastRowStyle()
        {
            return this.styles[2];
        }

        public String getOnlyRowStyle()
        {
            return this.styles[3];
        }

        public boolean stylesVary()
        {
            return this.stylesVary;
        }

    }

}
