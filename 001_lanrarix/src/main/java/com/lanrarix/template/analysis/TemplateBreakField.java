/*
 * Marks a break in the template. It carries one mutable flag, ifNotLast, which takes part in
 * equality, and always reports itself as populable.
 */
package com.lanrarix.template.analysis;

/**
 * Class representing a page break
 */
public class TemplateBreakField extends SimpleTemplateSection
{
    private boolean ifNotLast;

    public TemplateBreakField(boolean ifNotLast)
    {
        this.ifNotLast = ifNotLast;
    }

    public boolean isIfNotLast()
    {
        return ifNotLast;
    }

    public void setIfNotLast(boolean ifNotLast)
    {
        this.ifNotLast = ifNotLast;
    }

    @Override
    public boolean isPopulable()
    {
        return true;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof TemplateBreakField))
        {
            return false;
        }

        TemplateBreakField otherBreakField = (TemplateBreakField) other;

        return (this.ifNotLast == otherBreakField.ifNotLast) && super.equals(other);
    }

    @Override
    public int hashCode()
    {
        // Adding one of two constants to the parent hash keeps equal objects, which share the
        // flag, on equal hash codes.
        return (ifNotLast ? 45121 : 45123) + super.hashCode();
    }
}
