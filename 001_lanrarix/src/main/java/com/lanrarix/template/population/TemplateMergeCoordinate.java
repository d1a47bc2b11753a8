package com.lanrarix.template.population;

import com.lanrarix.template.store.TemplateIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the role of a placeholder identifying exactly which "step" in the rendering process a given data provider is used on.
 */
public class TemplateMergeCoordinate {
    private final TemplateIdentifier templateId;
    /**
     * The root is (0,0). A child's y is its depth. Its x is its order among all nodes at that
     * depth across the whole tree, counted at creation time.
     */
    private final int xCoord;
    private final int yCoord;

    /**
     * Whether there is allowed to be a preceding blank paragraph injected when it is time to do a DataContainerSplit
     */
    private boolean injectPrecedingBlankParaAllowed = true;

    
    /**
     * whether this template is "co-ordinating" other templates.
     * Template a coordinates template b if  x in (tag dp(b,y)) appears in a.
     * @see #isCoordinatorTemplate()
     */
    private boolean isCoordinatorTemplate;

    private TemplateMergeCoordinate parent;
    private List children;

    /**
     * Creates a merge coordinate
     * @param templateId
     */
    public TemplateMergeCoordinate(TemplateIdentifier templateId) {
        this(templateId, 0,0);
    }
    
    private TemplateMergeCoordinate(TemplateIdentifier template, int x, int y) {
        this.templateId = template;
        this.xCoord = x;
        this.yCoord = y;
    }

    /**
     * Ordered from the parent up to the root, excluding this node. Returns null for the root, not
     * an empty list.
     */
    public List getLineage() {
        List lineage = null;

        if (parent != null) {
            lineage = new ArrayList();
            TemplateMergeCoordinate walker = parent;
            while (walker != null) {
                lineage.add(walker.templateId);
                walker = walker.parent;
            }
        }

        return lineage;
    }


    /**
     * Null until the first stepInto. This is the live list.
     */
    public List getChildren() { return children; }

    public int getYCoord() {
        return yCoord;
    }

    public int getXCoord() {
        return xCoord;
    }


    public TemplateIdentifier getTemplate() {
        return templateId;
    }
    
    public boolean isInjectPrecedingBlankParaAllowed() {
        return injectPrecedingBlankParaAllowed;
    }

    public void setInjectPrecedingBlankParaAllowed(boolean injectPrecedingBlankParaAllowed) {
        this.injectPrecedingBlankParaAllowed = injectPrecedingBlankParaAllowed;
    }

    /**
     * Step into a template. An existing child coordinate with the same template identifier
     * is reused; otherwise a new child coordinate is created and added below this one.
     * @param subTemplate
     * @return coordinate for this referenced subtemplate
     */
    public TemplateMergeCoordinate stepInto(TemplateIdentifier subTemplate) {
        // Reusing a child with an equal identifier means each subtemplate gets one coordinate per
        // parent. The same subtemplate under different parents gets separate coordinates.
        TemplateMergeCoordinate childCoord = null;

        if (children != null) {
            for (Iterator it = children.iterator(); it.hasNext();) {
                TemplateMergeCoordinate child = (TemplateMergeCoordinate) it.next();
                if (child.templateId.equals(subTemplate)) {
                    childCoord = child;
                    break;
                }
            }
        }

        if (childCoord == null) {
            if (children == null) children = new ArrayList();
            // Depth is 1 plus the number of ancestors. For example, a child of the root gets 1,
            // and a child of that child gets 2.
            int yCoord = 1;

            // walk up to the root to compute ycoord
            if (parent != null) {
                TemplateMergeCoordinate walker = parent;
                while (walker != null) {
                    ++yCoord;
                    walker = walker.parent;
                }
            }

            // navigate to the root, then count the nodes at the new depth to get xcoord
            TemplateMergeCoordinate root = getRoot(this);
            // Counted before the new node is added, so x starts at 0. Numbering is shared across
            // all branches. For example, if depth 2 already holds one node under A, B's first
            // child there gets x=1.
            int xCoord = countChildrenAtDepth(root, yCoord);

            childCoord = new TemplateMergeCoordinate(subTemplate, xCoord, yCoord);
            children.add(childCoord);
            // The parent is set after the count. The count walks only downward through children,
            // so it does not depend on this link.
            childCoord.parent = this;
        }
        return childCoord;
    }
    
    private static TemplateMergeCoordinate getRoot(TemplateMergeCoordinate node) {
        TemplateMergeCoordinate walker = node;
        while (walker.parent != null) walker = walker.parent;
        return walker;
    }

    private static int countChildrenAtDepth(TemplateMergeCoordinate node, int depth) {
         // Reaching the target depth counts the node itself as one.
         if (depth <= 0) return 1;
         if (node.children == null) return 0;
        int total = 0;
         for (Iterator it = node.children.iterator(); it.hasNext();)
            total += countChildrenAtDepth((TemplateMergeCoordinate) it.next(), depth - 1);
         return total;
      }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Always prints the whole tree from the root, whichever node it is called on.
        TemplateMergeCoordinate root = this;
        while (root.parent != null) root = root.parent;

        sb.append("(" + root.xCoord + "," + root.yCoord + "):" + root.getTemplate().getFullPath()).append("\n");
        toStringChildren(sb, "  ", root);
        return sb.toString();
    }

    /**
     * This tells whether this template is "co-ordinating" other templates.
     * Template a coordinates template b if  x in (tag dp(b,y)) appears in a.
     * @return whether this template is a coordinator
     */
    public boolean isCoordinatorTemplate() {
        return isCoordinatorTemplate;
    }
    
    public boolean hasCoordinatorAncestor(){
        boolean has = false;
        TemplateMergeCoordinate walker = parent;
        while(walker != null) {
            // Checks every ancestor. isBeingCoordinated checks only the immediate parent.
            if(walker.isCoordinatorTemplate){
                has = true;
                break;
            }
            walker = walker.parent;
        }
        return has;
    }
    
    public void setCoordinatorTemplate(boolean isCoordinatorTemplate) {
        this.isCoordinatorTemplate = isCoordinatorTemplate;
    }
    
    /**
     * This tells whether this template is being co-ordinated by another template.
     * Template a coordinates template b if  x in (tag dp(b,y)) appears in a.
     * @see #isCoordinatorTemplate()
     * @return whether this node's parent is a coordinator.
     */
    public boolean isBeingCoordinated() {
        return parent != null && parent.isCoordinatorTemplate;
    }
    
    /**
     * Writes children in insertion order, each level indented two more spaces.
     */
    private void toStringChildren(StringBuilder appendTo, String indent, TemplateMergeCoordinate node) {
        if (node.children == null) return;
        for (int i = 0; i < node.children.size(); i++) {
            TemplateMergeCoordinate child = (TemplateMergeCoordinate) node.children.get(i);
            appendTo.append(indent + "(" + child.xCoord + "," + child.yCoord + "):" + child.getTemplate().getFullPath()).append("\n");
            toStringChildren(appendTo, indent + "  ", child);
        }
    }
}
