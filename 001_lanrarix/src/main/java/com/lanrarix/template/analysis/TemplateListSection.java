/*
 * Describes one list in the template and writes the opening tag for a copy of it in three pieces.
 * getListTagStart gives the element name and xml:id, getListTagReferenceOtherListAttributes adds
 * at most one link to another list plus a style name, and getListTagClose ends the tag, so callers
 * must join them in that order. A ReferenceOtherListMode value chooses which link is written. Ids,
 * style, end position and level are fixed at construction, while the continue and reset directives
 * are set afterwards; all of them take part in equals and hashCode.
 */
package com.lanrarix.template.analysis;

public class TemplateListSection extends SimpleTemplateContainer
{
    /**
     * The start constant has no closing bracket because getListTagStart appends attributes after
     * it.
     */
    public static final String TAG_TEXT_LIST_START = "<text:list";
    public static final String TAG_TEXT_LIST_END = "</text:list";

    public static final String TAG_ATTRIBUTE_TEXT_CONTINUE_NUMBERING =
            "text:continue-numbering";

    public static final String TAG_ATTRIBUTE_TEXT_CONTINUE_LIST = "text:continue-list";
    public static final String TAG_ATTRIBUTE_TEXT_STYLE_NAME = "text:style-name";

    public static final String TAG_ATTRIBUTE_XML_ID = "xml:id";

    /**
     * The mode constants are private in the nested class, but the enclosing class can read them.
     * These public aliases are how other code reaches them.
     */
    public static final ReferenceOtherListMode USE_NO_LIST_REFERENCE_ATTRIBUTES =
            ReferenceOtherListMode.USE_NO_LIST_REFERENCE_ATTRIBUTES;

    public static final ReferenceOtherListMode USE_REFER_TO_SPECIFIED_LIST =
            ReferenceOtherListMode.USE_REFER_TO_SPECIFIED_LIST;

    public static final ReferenceOtherListMode USE_REFER_TO_PREVIOUS_LIST =
            ReferenceOtherListMode.USE_REFER_TO_PREVIOUS_LIST;

    public static final ReferenceOtherListMode USE_REFER_TO_ORIGINAL_LIST =
            ReferenceOtherListMode.USE_REFER_TO_ORIGINAL_LIST;

    public static final ReferenceOtherListMode USE_CONTINUE_NUMBERING =
            ReferenceOtherListMode.USE_CONTINUE_NUMBERING;

    /**
     * Fixed at construction. The reference modes write continueListId and previousListId exactly
     * as given.
     */
    private final String id;
    private final String continueListId;
    private final String previousListId;
    private final boolean continueListNumbering;
    private final String textStyleName;
    private final long listTagEndIndex;
    private final int level;

    // Signals that this list should continue the numbering established by a
    // previous list, which may be outside the current section.
    private boolean continueListDirective;

    // See comment on continueListDirective, its the same but inverted, =true
    // means that the list numbering should be reset for this list.
    private boolean resetListDirective;

    // ========================================================================
    // ************************************************************************
    // Constructors
    // ************************************************************************
    // ========================================================================

    public TemplateListSection(String id, String continueListId, String previousListId,
            boolean continueListNumbering, String textStyleName, long listTagEndIndex, int level)
    {
        this.id = id;
        this.continueListId = continueListId;
        this.previousListId = previousListId;
        this.continueListNumbering = continueListNumbering;
        this.textStyleName = textStyleName;
        this.listTagEndIndex = listTagEndIndex;
        this.level = level;
    }

    // ========================================================================
    // ************************************************************************
    // Public Methods
    // ************************************************************************
    // ========================================================================

    public String getListTagStart()
    {
        return getListTagStart(this.id);
    }

    public static String getListTagStart(String id)
    {
        // The result ends with a space and no closing bracket; id list1 gives <text:list
        // xml:id="list1" , ready for attributes and then getListTagClose.
        StringBuffer sb = new StringBuffer();
        sb.append(TemplateListSection.TAG_TEXT_LIST_START).append('\u0020');
        sb.append(TemplateListSection.TAG_ATTRIBUTE_XML_ID).append("=\"");
        sb.append(id).append("\" ");

        return sb.toString();
    }

    /**
     * A closed set of modes: the private constructor means only the five constants above exist.
     * Equality is by name.
     */
    public static class ReferenceOtherListMode
    {
        /**
         * Specifies that no list reference text:... attributes should be
         * included in a new list creation.
         */
        private static final ReferenceOtherListMode USE_NO_LIST_REFERENCE_ATTRIBUTES =
                new ReferenceOtherListMode("none");

        /**
         * Specifies that we should use
         * {@link TemplateListSection#TAG_ATTRIBUTE_TEXT_CONTINUE_LIST} BUT from
         * the list id passed in as 'specifiedListId'.
         */
        private static final ReferenceOtherListMode USE_REFER_TO_SPECIFIED_LIST =
                new ReferenceOtherListMode("specified");

        /**
         * Specifies that we should use
         * {@link TemplateListSection#TAG_ATTRIBUTE_TEXT_CONTINUE_LIST} but
         * based on the id of the previous list.
         */
        private static final ReferenceOtherListMode USE_REFER_TO_PREVIOUS_LIST =
                new ReferenceOtherListMode("previous");

        /**
         * Specifies that we should use
         * {@link TemplateListSection#TAG_ATTRIBUTE_TEXT_CONTINUE_LIST} based on
         * id of the original list.
         */
        private static final ReferenceOtherListMode USE_REFER_TO_ORIGINAL_LIST =
                new ReferenceOtherListMode("original");

        /**
         * Specifies that we should use
         * {@link TemplateListSection#TAG_ATTRIBUTE_TEXT_CONTINUE_NUMBERING} but
         * based on {@link TemplateListSection#isContinueListNumbering()}.
         */
        private static final ReferenceOtherListMode USE_CONTINUE_NUMBERING =
                new ReferenceOtherListMode("continueNumbering");

        private final String name;

        private ReferenceOtherListMode(String name)
        {
            this.name = name;
        }

        @Override
        public boolean equals(Object other)
        {
            // instanceof is false for null, so equals(null) returns false.
            return (other instanceof ReferenceOtherListMode)
                    && ((ReferenceOtherListMode) other).name.equals(this.name);
        }

    }

    public String getListTagReferenceOtherListAttributes(ReferenceOtherListMode mode,
            String specifiedListId, String setStyleName)
    {
        StringBuffer sb = new StringBuffer();
        // Each branch calls equals on a constant with mode as the argument. A null mode, or
        // USE_NO_LIST_REFERENCE_ATTRIBUTES, matches no branch and writes no reference attribute.
        if (USE_REFER_TO_ORIGINAL_LIST.equals(mode))
        {
            // The original list is the one named by continueListId.
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_CONTINUE_LIST).append("=\"");
            sb.append(this.continueListId).append("\" ");
        }
        else if (USE_REFER_TO_SPECIFIED_LIST.equals(mode))
        {
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_CONTINUE_LIST).append("=\"");
            sb.append(specifiedListId).append("\" ");
        }
        else if (USE_REFER_TO_PREVIOUS_LIST.equals(mode))
        {
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_CONTINUE_LIST).append("=\"");
            sb.append(this.previousListId).append("\" ");
        }
        else if (USE_CONTINUE_NUMBERING.equals(mode))
        {
            // The boolean is written as the text true or false.
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_CONTINUE_NUMBERING).append("=\"");
            sb.append(this.continueListNumbering).append("\" ");
        }

        // An explicit style name overrides the list's own, and with both null no style attribute
        // is written. USE_CONTINUE_NUMBERING with numbering true, setStyleName null and own style
        // L1 gives text:continue-numbering="true" text:style-name="L1" .
        if (setStyleName != null)
        {
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_STYLE_NAME).append("=\"");
            sb.append(setStyleName).append("\" ");
        }
        else if (this.textStyleName != null)
        {
            sb.append(TemplateListSection.TAG_ATTRIBUTE_TEXT_STYLE_NAME).append("=\"");
            sb.append(this.textStyleName).append("\" ");
        }

        return sb.toString();
    }

    public String getListTagClose()
    {
        // Ends the tag begun by getListTagStart; the attribute text already carries its trailing
        // space.
        return ">";
    }

    public String getId()
    {
        return this.id;
    }

    public String getContinueListId()
    {
        return this.continueListId;
    }

    public boolean isContinueListNumbering()
    {
        return this.continueListNumbering;
    }

    public String getPreviousListId()
    {
        return this.previousListId;
    }

    public boolean isContinueListSomeway()
    {
        // True when either kind of continuation is present: continued numbering or a continue-list
        // id.
        return this.continueListNumbering || this.continueListId != null;
    }

    public String getTextStyleName()
    {
        return this.textStyleName;
    }

    public long getListTagEndIndex()
    {
        return this.listTagEndIndex;
    }

    // ========================================================================
    // ************************************************************************
    // Other Methods
    // ************************************************************************
    // ========================================================================

    @Override
    public boolean isPopulable()
    {
        return true;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isContinueListDirective()
    {
        return continueListDirective;
    }

    public void setContinueListDirective(boolean continueListDirective)
    {
        // Unlike the constructor fields, both directives can change after construction. Because
        // they feed hashCode, changing one alters the hash of an instance already held in a
        // hash-based collection.
        this.continueListDirective = continueListDirective;
    }

    public boolean isResetListDirective()
    {
        return resetListDirective;
    }

    public void setResetListDirective(boolean resetListDirective)
    {
        this.resetListDirective = resetListDirective;
    }

    @Override
    public int hashCode()
    {
        // Uses the 31-multiplier pattern over exactly the fields equals compares. Booleans map to
        // 1231 or 1237, and the long end index is folded by xor of its upper and lower 32 bits.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (continueListDirective ? 1231 : 1237);
        result = prime * result + ((continueListId == null) ? 0 : continueListId.hashCode());
        result = prime * result + (continueListNumbering ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + level;
        result = prime * result + (int) (listTagEndIndex ^ (listTagEndIndex >>> 32));
        result = prime * result + ((previousListId == null) ? 0 : previousListId.hashCode());
        result = prime * result + (resetListDirective ? 1231 : 1237);
        result = prime * result + ((textStyleName == null) ? 0 : textStyleName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The parent's fields are checked before any of this class's own.
        if (!super.equals(obj))
        {
            return false;
        }
        // The exact-class test means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        TemplateListSection other = (TemplateListSection) obj;
        if (continueListDirective != other.continueListDirective)
        {
            return false;
        }
        // A null string field equals only null; otherwise String.equals decides. The same pattern
        // repeats for the other string fields.
        if (continueListId == null)
        {
            if (other.continueListId != null)
            {
                return false;
            }
        }
        else if (!continueListId.equals(other.continueListId))
        {
            return false;
        }
        if (continueListNumbering != other.continueListNumbering)
        {
            return false;
        }
        if (id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        }
        else if (!id.equals(other.id))
        {
            return false;
        }
        if (level != other.level)
        {
            return false;
        }
        if (listTagEndIndex != other.listTagEndIndex)
        {
            return false;
        }
        if (previousListId == null)
        {
            if (other.previousListId != null)
            {
                return false;
            }
        }
        else if (!previousListId.equals(other.previousListId))
        {
            return false;
        }
        if (resetListDirective != other.resetListDirective)
        {
            return false;
        }
        if (textStyleName == null)
        {
            if (other.textStyleName != null)
            {
                return false;
            }
        }
        else if (!textStyleName.equals(other.textStyleName))
        {
            return false;
        }
        return true;
    }

}
