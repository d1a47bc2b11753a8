/*
 * Records the ids of rendered lists in a set, and the last list section rendered at each nesting
 * level in a map keyed by the level's decimal text. A level stored with setMostRecentListAtLevel
 * is found again by getMostRecentlyListAtLevel with the same int.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.analysis.TemplateListSection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifies and tracks the rendered lists
 * 
 *
 */
public class RenderedListTracker {
    private final HashSet renderedIds = new HashSet();
    
    /**
     * Maps list level (String) to most recently rendered (TemplateListSection)
     */
    private final HashMap mostRecentListByLevel = new HashMap();
    
    public void addId(String id) {
        renderedIds.add(id);
    }
    
    public boolean containsId(String id) {
        return renderedIds.contains(id);
    }
    
    /**
     * Returns the live set rather than a copy, so callers see later additions.
     */
    public Set getIds() {
        return renderedIds;
    }    
    
    public void setMostRecentListAtLevel(int level, TemplateListSection list) {
        mostRecentListByLevel.put(String.valueOf(level), list);
    }
    
    public TemplateListSection getMostRecentlyListAtLevel(int level) {
        return (TemplateListSection)mostRecentListByLevel.get(String.valueOf(level));
    }    
    
}
