package com.lanrarix.template.store;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.StringUtilities;

/**
 * Class for the representation of the ID for a stored template. It consists of
 * two elements, the name of the template which is unique within the context in
 * which it is found and the context itself, which uniquely identifies the
 * context.
 * 
 * The important thing about this class is that it is immutable. This allows
 * hashing and storing in maps safely.
 * 
 * 
 */
public class TemplateIdentifier {

    /**
     * used to help construct temp file names - not tremendously important what
     * the value of this variable is, it just has to help keep things as unique
     * as reasonably possible within a rendering session
     */
    private volatile static short TEMP_FILENAME_COUNTER = 1;

    /**
     * Assigned only in the constructor. Together with context, this is what makes the class
     * immutable.
     */
    private String name;

    private TemplateContext context;

    /**
     * Constructs a new TemplateIdentifier consisting of the name provided and
     * no context.
     * 
     * @param name
     *            The name to be used for the base part of the identifier
     */
    public TemplateIdentifier(String name) {
        this(name, (TemplateContext) null);
    }

    /**
     * Constructs a new TemplateIdentifier consisting of the name and context
     * provided. If the context is blank it is ignored.
     * 
     * @param name
     *            The name to be used
     * @param context
     *            THe context, may be null or blank
     */
    public TemplateIdentifier(String name, String context) {
        // A null or empty context string is treated the same as no context.
        this(name, StringUtilities.isEmpty(context) ? null
                        : new TemplateContext(context));
    }

    /**
     * Constructs a new TemplateIdentifier consisting of the name and context
     * provided. The name must be non empty. If the context is null or the root
     * path it is ignored.
     * 
     * @param name
     *            The name to be used
     * @param context
     *            The context, may be null
     */
    public TemplateIdentifier(String name, TemplateContext context) {
        this.name = name;
        this.context = context;
        // A root context, "/" or "\", is collapsed to null. As a result, ids under the root
        // compare equal to ids with no context.
        if (this.context != null
                        && (this.context.getPath().equals("/") || this.context
                                        .getPath().equals("\\"))) {
            this.context = null;
        }
    }

    /**
     * Gets the name element of the identifier.
     * 
     * @return The name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Convenience Factory method that creates a TemplateIdentifier from a
     * filesystem path. This method is implemented leniently to allow for the
     * address of templates within arbitrary addresses / file systems including
     * zip and other forms of archive.
     * 
     * @param fullPath
     *            The path from which to create the identifier
     * @return The identifier
     */
    public static TemplateIdentifier fromPath(String fullPath) {

        if (StringUtilities.isEmpty(fullPath)) {
            throw new IllegalArgumentException(
                            "fullPath cannot be null or empty");
        }
        // Backslashes become forward slashes, so "a\b\c.doc" and "a/b/c.doc" produce the same id.
        fullPath = fullPath.trim().replace('\\', '/');

        // A path such as "dir/" has no name part and is rejected.
        if (fullPath.endsWith("/")) {
            throw new IllegalArgumentException(
                            "fullPath must end in a template name");
        }

        // The path is split at the last slash. "a/b/c.doc" gives context "a/b" and name "c.doc".
        // "/c.doc" gives an empty context, which the String constructor drops.
        int lastSlashIdx = fullPath.lastIndexOf('/');
        if (lastSlashIdx != -1) {
            return new TemplateIdentifier(
                            fullPath.substring(lastSlashIdx + 1),
                            fullPath.substring(0, lastSlashIdx));
        } else {
            return new TemplateIdentifier(fullPath);
        }

    }

    /**
     * Gets the context that has been used to form the id.
     * 
     * @return The context
     */
    public TemplateContext getContext() {
        return this.context;
    }

    /**
     * Gets a textual representation of the full path of the identifier, e.g. a
     * URL format containing the context the name.
     * 
     * @return The path
     */
    public String getFullPath() {
        if (this.context == null) {
            return this.name;
        }
        // Joins the context and name with "/", reversing the split done in fromPath.
        return this.context.getPath() + "/" + this.name;
    }

    /**
     * Tests the equality of this object by comparing all of the elements to
     * those of a provided object.
     * 
     * @param other
     *            The object to be compared to
     * @return True if the elements of the identifier match
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TemplateIdentifier)) {
            return false;
        }
        TemplateIdentifier otherTID = (TemplateIdentifier) other;
        // Both name and context take part in equality, and either may be null.
        return Equivalence.equivalentObjects(this.name, otherTID.name)
                        && Equivalence.equivalentObjects(this.context,
                                        otherTID.context);
    }

    /**
     * Calculates the hashcode of this identifier.
     * 
     * @return The hashcode
     */
    public int hashCode() {
        // Consistent with equals: null parts contribute nothing, and otherwise the two hashes are
        // summed.
        if (this.name == null && this.context == null) {
            return 0;
        } else if (this.name == null) {
            return this.context.hashCode();
        } else if (this.context == null) {
            return this.name.hashCode();
        } else {
            return this.name.hashCode() + this.context.hashCode();
        }
    }

    /**
     * Creates a string representation of this object.
     * 
     * @return The string representation
     */
    public String toString() {
        return this.getFullPath();
    }

    /**
     * Generates a TemplateIdentifier which should be unique in the bounds of
     * the templates being used in a single JVM instance. It is not guaranteed
     * unique across many JVMs.
     * 
     * @return a unique identifier - not for permanent storage
     */
    public static TemplateIdentifier createUniqueTempTemplateIdentifier() {
        StringBuffer sb = new StringBuffer();

        // The counter is a short, so after 32767 it wraps to a negative value and is reset to 1.
        TEMP_FILENAME_COUNTER++;
        if (TEMP_FILENAME_COUNTER < 1) {
            TEMP_FILENAME_COUNTER = 1;
        }

        // Produces something like "tmp/tmplt417.5.<millis>". The random part ranges from 0 to 999.
        sb.append("tmp/tmplt").append((int) (Math.random() * 1000)).append('.')
                        .append(TEMP_FILENAME_COUNTER).append('.')
                        .append(String.valueOf(System.currentTimeMillis()));

        // Going through fromPath gives context "tmp" and name "tmplt417.5.<millis>".
        return TemplateIdentifier.fromPath(sb.toString());
    }
}
