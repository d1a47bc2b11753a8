/*
 * Builds the names of page-count and document-count stats that carry a render's tags. Each name is
 * the base stat plus "tags=" and the tags string.
 */
package com.lanrarix.web.service.rest.render.tags;

import com.lanrarix.service.stats.Stat;
import com.lanrarix.web.service.init.ServiceProperties;

public class RenderTagsConstants {

    public final static String TAGS_STAT_PREFIX = "tags=";
    
    public final static String TAGS_SPLIT_DELIMITER_REGEX = ";";
    
    /**
     * Made from the enum name, so this is "COUNT_PAGES:tags=".
     */
    public final static String COUNT_PAGES_TAGS_PREFIX = Stat.COUNT_PAGES.name() + ":" + TAGS_STAT_PREFIX;
    
    public final static String COUNT_DOCUMENTS_TAGS_PREFIX = Stat.COUNT_DOCUMENTS.name() + ":" + TAGS_STAT_PREFIX;

    /**
     * Maximum length of the tags value, so it can
     * be used as a stats data model map key
     */
    public static final int TAGS_MAX_LENGTH = ServiceProperties.getInt("render.tags.maxLen", 170);
    
    public static Stat getCountPagesStat(String tags) {
        // Tags "a;b" give the dynamic stat suffix "tags=a;b".
        return Stat.dynamicStat(Stat.COUNT_PAGES, TAGS_STAT_PREFIX + tags);
    }
    
    public static Stat getCountDocumentsStat(String tags) {
        return Stat.dynamicStat(Stat.COUNT_DOCUMENTS, TAGS_STAT_PREFIX + tags);
    }
}
