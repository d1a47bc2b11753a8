package com.lanrarix.template.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Collects writable areas with add, then freezes them with finish into an array sorted by start
 * index. The lookup methods only work on that array. Only the finished array is serialized; the
 * pending list is transient and is null after deserialization.
 */
public class TextWritableSafeAreas implements Serializable
{

    /**
     * Pending areas in insertion order. finish empties this list.
     */
    private transient List safeAreas = new ArrayList();
    private ParagraphMapItem[] finalSafeAreas;

    public void add(long startIdx,
            long endIdx,
            boolean inSpan,
            boolean hasFrameAncestor,
            boolean hasShapeAncestor,
            boolean requiresArtificialParagraph)
    {
        ParagraphMapItem item = new ParagraphMapItem(startIdx,
                endIdx,
                inSpan,
                hasFrameAncestor,
                hasShapeAncestor,
                requiresArtificialParagraph);
        // A duplicate is an item equal in all six fields. The same range with different flags is
        // kept as a separate area. The check is a linear scan on every add.
        if (!safeAreas.contains(item))
        {
            safeAreas.add(item);
        }
    }

    public void finish()
    {
        // Collections.sort is stable, so areas that share a start index keep their insertion
        // order. That order decides which one the lookups return first.
        Collections.sort(safeAreas, new Comparator()
        {

            public int compare(Object o1, Object o2)
            {
                ParagraphMapItem p1 = (ParagraphMapItem) o1;
                ParagraphMapItem p2 = (ParagraphMapItem) o2;
                // Compares explicitly rather than subtracting, because a long difference cast to
                // int could overflow and flip the sign.
                if (p1.startIdx < p2.startIdx) return -1;
                if (p1.startIdx > p2.startIdx)
                    return 1;
                else return 0;
            }
        });
        finalSafeAreas = new ParagraphMapItem[safeAreas.size()];
        safeAreas.toArray(finalSafeAreas);
        // A later finish with no new adds replaces the array with an empty one.
        safeAreas.clear();
    }

    /**
     * Retrieves a location from the writable safe areas where the
     * passed index lies within this area.
     *
     * @param idx The idx to find a container for
     * @return a writable safe area indicating whether a container is
     *         available or not.
     *
     * @throws IllegalStateException if the writable safe areas have
     *                               not yet been finished.
     */
    public ParagraphMapItem getWritableLocation(long idx) throws IllegalStateException
    {
        if (finalSafeAreas == null)
        {
            throw new IllegalStateException("Writable Safe Areas not finished"); //$NON-NLS-1$
        } else
        {
            int len = finalSafeAreas.length;
            for (int i = 0; i < len; i++)
            {
                ParagraphMapItem item = finalSafeAreas[i];
                // Both ends are inclusive: an area from 10 to 20 matches both 10 and 20. With
                // overlapping areas, the one with the lowest start wins. Returns null when no area
                // contains idx.
                if (idx >= item.startIdx && idx <= item.endIdx)
                {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Looks for the next writable area after the given startIdx.
     *
     * @param startIdx The location to search from
     * @param endIdx   The end location to limit searching
     * @return null if no writable area is found between startIdx and endIdx
     *
     * @throws IllegalStateException if the writable safe areas have
     *                               not yet been finished.
     */
    public ParagraphMapItem getNextWritableLocation(long startIdx, long endIdx)
            throws IllegalStateException
    {
        // excludeFrames has no effect on the search, so this gives the same result as the
        // three-argument call.
        return getNextWritableLocation(startIdx, endIdx, false);
    }

    /**
     * Looks for the next writable area after the given startIdx.
     *
     * @param startIdx      The location to search from
     * @param endIdx        The end location to limit searching
     * @param excludeFrames not used by this search.
     * @return null if no writable area is found between startIdx and endIdx
     *
     * @throws IllegalStateException if the writable safe areas have
     *                               not yet been finished.
     */
    public ParagraphMapItem getNextWritableLocation(long startIdx,
            long endIdx,
            boolean excludeFrames)
            throws IllegalStateException
    {
        if (finalSafeAreas == null)
        {
            throw new IllegalStateException("Writable Safe Areas not finished"); //$NON-NLS-1$
        } else
        {
            int len = finalSafeAreas.length;
            for (int i = 0; i < len; i++)
            {
                ParagraphMapItem item = finalSafeAreas[i];
                // The array is in ascending start order, so the first area starting at or after
                // startIdx is the nearest one.
                if (item.startIdx >= startIdx)
                {
                    return item;
                } else if (endIdx != -1 && item.startIdx > endIdx)
                {
                    // Reached only for areas that start before startIdx. An endIdx of -1 turns
                    // this early stop off.
                    break;
                }
            }
            return null;
        }
    }

    /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality consider only the pending list, never the finished array. A null list,
        // as after deserialization, is handled.
        result = prime * result + ((safeAreas == null) ? 0 : safeAreas.hashCode());
        return result;
    }

    /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TextWritableSafeAreas other = (TextWritableSafeAreas) obj;
        if (safeAreas == null)
        {
            if (other.safeAreas != null) return false;
        } else if (!safeAreas.equals(other.safeAreas))
            return false;
        return true;
    }

    public String toString()
    {
        // Empty string until finish has run.
        if (finalSafeAreas == null)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append("writable safe areas=").append(finalSafeAreas.length).append("\n");
        for (int i = 0; i < finalSafeAreas.length; i++)
        {
            sb.append(i).append("=")
                    .append(finalSafeAreas[i].toString())
                    .append('\n');
        }

        return sb.toString();
    }

    /**
     * Immutable record of one paragraph range and its context flags. Equality over all six fields
     * drives the duplicate check in add.
     */
    public static class ParagraphMapItem implements Serializable
    {
        private final long startIdx;
        private final long endIdx;
        private final boolean inSpan;
        private final boolean hasFrameAncestor;
        private final boolean hasShapeAncestor;
        private final boolean requiresArtificialParagraph;

        /**
         * Create a new item.
         *
         * @param startIdx                   The starting character index within the flat
         *                                   xml document marking the start of this paragraph
         * @param endIdx                     The ending character index within the flat
         *                                   xml document marking the end of this paragraph
         * @param inSpan                     Whether or not the passed start and end indexes land inside an open
         *                                   span tag
         * @param hasFrameAncestor           If this paragraph is writable, then an ancestor frame or text writable
         *                                   drawing object indicates whether the writable area should
         *                                   be treated like a frame
         * @param hasShapeAncestor           indicates whether this writable area has a shape ancestor.
         * @param requiresArtificialParagraph indicates whether the enclosing item
         *                                   to this safearea requires an artificially provisioned paragraph.
         */
        public ParagraphMapItem(long startIdx,
                long endIdx,
                boolean inSpan,
                boolean hasFrameAncestor,
                boolean hasShapeAncestor,
                boolean requiresArtificialParagraph)
        {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.inSpan = inSpan;
            this.hasFrameAncestor = hasFrameAncestor;
            this.hasShapeAncestor = hasShapeAncestor;
            this.requiresArtificialParagraph = requiresArtificialParagraph;
        }

        public boolean isInSpan()
        {
            return inSpan;
        }

        public long getStartIdx()
        {
            return startIdx;
        }

        public long getEndIdx()
        {
            return endIdx;
        }

        public boolean hasFrameAncestor()
        {
            return hasFrameAncestor;
        }

        public boolean hasShapeAncestor()
        {
            return hasShapeAncestor;
        }

        public boolean requiresArtificialParagraph()
        {
            return requiresArtificialParagraph;
        }

        public String toString()
        {
            return " [startIdx=" + startIdx + ", endIdx=" + endIdx + ", inSpan=" + inSpan + ", hasFrameAncestor=" + hasFrameAncestor + ", hasShapeAncestor=" + hasShapeAncestor + ", requiresArtificialParagraph=" + requiresArtificialParagraph + "]";
        }


        /* (non-Javadoc)
                * @see java.lang.Object#hashCode()
                */
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Folds the high 32 bits into the low ones, so both halves of the long affect the
            // hash.
            result = prime * result + (int) (endIdx ^ (endIdx >>> 32));
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (hasFrameAncestor ? 1231 : 1237);
            result = prime * result + (hasShapeAncestor ? 1231 : 1237);
            result = prime * result + (inSpan ? 1231 : 1237);
            result = prime * result + (requiresArtificialParagraph ? 1231 : 1237);
            result = prime * result + (int) (startIdx ^ (startIdx >>> 32));
            return result;
        }

        /* (non-Javadoc)
                * @see java.lang.Object#equals(java.lang.Object)
                */
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ParagraphMapItem other = (ParagraphMapItem) obj;
            if (endIdx != other.endIdx)
                return false;
            if (hasFrameAncestor != other.hasFrameAncestor)
                return false;
            if (hasShapeAncestor != other.hasShapeAncestor)
                return false;
            if (inSpan != other.inSpan)
                return false;
            if (requiresArtificialParagraph != other.requiresArtificialParagraph)
                return false;
            if (startIdx != other.startIdx) return false;

            return true;
        }


    }
}
