/*
 * Extends the template analysis with a stream position for inserting pictures, which alone drives
 * equality and hashing and leads the debug output.
 */
package com.lanrarix.template.analysis.openoffice;

public class ODFManifestAnalysis extends ODFTemplateAnalysis {

    private long pictureInsertionPoint;

    /**
     * @return the pictureInsertionPoint
     */
    public long getPictureInsertionPoint() {
        return pictureInsertionPoint;
    }

    /**
     * @param pictureInsertionPoint the pictureInsertionPoint to set
     */
    public void setPictureInsertionPoint(long pictureInsertionPoint) {
        this.pictureInsertionPoint = pictureInsertionPoint;
    }
    
    
    public boolean equals(Object obj) {
        if (!(obj instanceof ODFManifestAnalysis)) {
            return false;
        }
        // State held by the superclass is not compared, so two analyses with the same insertion
        // point are equal.
        return ((ODFManifestAnalysis) obj).pictureInsertionPoint == this.pictureInsertionPoint;
    }

    
    
    public int hashCode() {
        // The cast keeps only the low 32 bits of the position; equal objects still get equal
        // hashes.
        return ((int) pictureInsertionPoint);
    }
    
    
    public String toDebugString(int level) {
        StringBuffer sb = new StringBuffer();
        sb.append('\n');
        // Two spaces per level, so level 2 indents the line by four spaces.
        for (int i=0;i<level;i++) {
            sb.append("  ");
        }
        sb.append("pictureInsertionPoint = ").append(pictureInsertionPoint);
        sb.append(super.toDebugString(level));
        return sb.toString();
    }

    
    
    
}
