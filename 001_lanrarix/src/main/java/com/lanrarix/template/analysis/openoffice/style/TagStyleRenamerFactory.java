package com.lanrarix.template.analysis.openoffice.style;

import com.lanrarix.template.analysis.openoffice.style.tagrenamer.FontFaceStyleTagRenamer;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.MasterPageStyleTagRenamer;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.NoOpTagProcessor;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.PageLayoutStyleTagRenamer;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.StyleStyleTagRenamer;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.TextListStyleTagRenamer;
import com.lanrarix.template.analysis.openoffice.style.tagrenamer.TextOutlineStyleTagRenamer;
import com.lanrarix.util.WritableCharArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Obtains a suitable TagStyleRenamer instance for a particular tag.
 */
public class TagStyleRenamerFactory
{
    private static final TagStyleRenamer NO_OP_TAG_PROCESSOR =
        new NoOpTagProcessor();
    /**
     * Keyed by each renamer's getTagPrefix(), but lookups use the exact text between '<' and the
     * first space, so a prefix only matches when it equals that whole element name.
     */
    private static final  Map PROCESSOR_MAP;


    // build the processor map
    static
    {
        PROCESSOR_MAP = new HashMap();

        // register all the processors...
        register(new TextListStyleTagRenamer());
        // Each register call rejects a prefix already taken, so two renamers sharing a prefix make
        // this class fail to initialise.
        register(new StyleStyleTagRenamer());
        register(new MasterPageStyleTagRenamer());
        register(new PageLayoutStyleTagRenamer());
        register(new FontFaceStyleTagRenamer());
        register(new TextOutlineStyleTagRenamer());
    }


    /**
     * Obtain the processor for a tag, 'no-op' if one is not available.
     *
     * @param tag the tag
     *
     * @return the processor for the tag
     */
    public TagStyleRenamer getProcessor(WritableCharArray tag)
    {
        return getProcessorByName(getTagName(tag));
    }


    /**
     * String overload of other method
     *
     * @param tag the tag
     *
     * @return the processor for the tag
     */
    public TagStyleRenamer getProcessor(String tag)
    {
        return getProcessorByName(getTagName(tag));
    }


    // given the tag-name, get the processor
    private TagStyleRenamer getProcessorByName(String tagName)
    {
        TagStyleRenamer processor = (TagStyleRenamer)PROCESSOR_MAP.get(tagName);
        // Unknown tags, and tags with no space, fall back to the shared no-op renamer, so callers
        // never get null.
        if (processor == null)
            processor = NO_OP_TAG_PROCESSOR;

        return processor;
    }


    // register a processor
    private static void register(TagStyleRenamer p)
    {
        // Duplicates fail loudly rather than one renamer silently replacing another.
        if (PROCESSOR_MAP.containsKey(p.getTagPrefix()))
            throw new IllegalStateException("Processor already exists " +
                                            "for prefix \"" +
                                            p.getTagPrefix() + "\"");

        PROCESSOR_MAP.put(p.getTagPrefix(), p);
    }


    // get the tag-name from a tag
    private String getTagName(WritableCharArray tag)
    {
        String tagName = null;

        // For "<style:style style:name=...>" the name is "style:style": substring starts at 1 to
        // skip '<'. A tag with no space, such as "<text:p>", gives null, and HashMap returns null
        // for it.
        int idx = tag.indexOf(' ');
        if (idx != - 1)
            tagName = tag.substring(1, idx).trim();

        return tagName;
    }


    // get the tag-name from a tag
    private String getTagName(String tag)
    {
        String tagName = null;

        int idx = tag.indexOf(' ');
        if (idx != - 1)
            tagName = tag.substring(1, idx).trim();

        return tagName;
    }
}
