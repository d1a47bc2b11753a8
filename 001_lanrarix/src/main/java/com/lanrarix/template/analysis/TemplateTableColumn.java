package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.xml.XMLIndexedTag;

/**
 * Class marking a column of a table at this point in the parse. It holds
 * the {@link XMLIndexedTag} object representing the Column.
 */
public class TemplateTableColumn extends SimpleTemplateSection
{
    /**
     * Transient, so the tag is not serialized and a deserialized column has a null tag.
     */
    private transient XMLIndexedTag tag;

    public TemplateTableColumn(XMLIndexedTag tag)
    {
        this.tag = tag;
    }

    public XMLIndexedTag getTag()
    {
        return this.tag;
    }

    @Override
    public boolean equals(Object other, boolean ignorePosition)
    {
        if (!(other instanceof TemplateTableColumn))
        {
            return false;
        }
        // Tags are compared with Equivalence, and then the base state is compared, honouring
        // ignorePosition.
        return Equivalence.equivalentObjects(tag, ((TemplateTableColumn) other).tag)
                && super.equals(other, ignorePosition);
    }

}
