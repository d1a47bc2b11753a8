/*
 * Records a parent id for each child id and walks those links upward to find the nearest ancestor
 * in a given set. With the validateTree property true (the default), giving a child a second,
 * different parent raises IllegalStateException.
 */
package com.lanrarix.template.analysis.list;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ListTree implements Serializable {

    private final boolean checkIds = DMProperties.getBoolean(
            "lanrarix.analyzer.list.numbering.continueAnalysis.validateTree", true);
    
    private final Map childToParentIds;
    
    public ListTree() {
        super();
        childToParentIds = new HashMap();
    }

    public void addChild(String id, String parentId) {
        // The new parent is stored before the check, so when the exception is thrown the map
        // already holds it.
        String origParentId = (String) childToParentIds.put(id, parentId);
        // a child already registered must not be given a different parent
        if (checkIds && origParentId != null && !Equivalence.equivalentObjects(origParentId, parentId)) {
            throw new IllegalStateException(
                    "Attempt to move child to new parent.  Child " + id + " origParent="
                            + origParentId + ", newParent=" + parentId);
        }
    }
    
    /**
     * The starting id itself is never tested, only its ancestors. Example: with a->b, b->c and
     * acceptable {c}, find("a") passes b and returns c; with acceptable {x} it returns null once c
     * has no parent.
     */
    public String find(String startingId, Set acceptableIds) {
        String id = startingId;
        while (id != null) {
            id = (String) childToParentIds.get(id);
            if (id != null) {
                if (acceptableIds.contains(id)) {
                    break;
                }
            }
        }
        return id; //the first match or null if not found
    }
    
}
