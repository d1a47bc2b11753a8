package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.Equivalence;

import java.io.File;

/**
 * This class holds "details" about a template. Its
 * purpose is to cache certain oftern needed details without having to load the
 * template every time.   As well as the name and context, the size and
 * last modified values are cached which can be used as a simple cache comparator.
 */
public class TemplateDetails extends TemplateIdentifier {

  /**
   * All fields are final, so updated sizes or times need a new instance.
   */
  private final long origSize;
  private final long origLastModified;
  private final long workingSize;
  private final long workingLastModified;
  private final TemplateAnalysis analysis;
  private final File thumbnail;

  /**
   * Construct a TemplateDetails object
   * @param templateId can be null if neither context or name are known
   * @param origSize original size of the template if known otherwise zero
   * @param origLastModified last modified original value if known otherwise zero
   * @param workingSize working size the size of the working template if
   * available otherwise zero
   * @param workingLastModifed last modified working value if available
   * otherwise zero
   * @param analysis of the template. Can be null.
   */
  public TemplateDetails(
          TemplateIdentifier templateId,
          long origSize, long origLastModified,
          long workingSize, long workingLastModifed,
          TemplateAnalysis analysis,
          File thumbNail) {

    // A null templateId leaves both name and context null in the superclass.
    super((templateId != null) ? templateId.getName() : null,
          (templateId != null) ? templateId.getContext() : null);

    this.origSize = origSize;
    this.origLastModified = origLastModified;
    this.workingSize = workingSize;
    this.workingLastModified = workingLastModifed;
    this.analysis = analysis;
    this.thumbnail = thumbNail;
  }

  /**
   * @return the working size
   */
  public long getSize() {
    // Returns the working size, not the original size.
    return workingSize;
  }

  /**
   * @return the working last Modified
   */
  public long getLastModified() {
    return workingLastModified;
  }

  /**
   * @return the original size
   */
  public long getOriginalSize() {
    return origSize;
  }

  /**
   * @return the original last Modified
   */
  public long getOriginalLastModified() {
    return origLastModified;
  }

  /**
   * @see com.lanrarix.template.Template#getAnalysis()
   * @return the analysis
   */
  public TemplateAnalysis getAnalysis() {
    return analysis;
  }

  /**
   * @return the thumbnail file
   */
  public File getThumbnail() {
    return thumbnail;
  }

  @Override
  public String toString() {
    return super.toString() + " origSize=" + origSize
            + " origLastModified=" + origLastModified
            + " workingSize=" + workingSize
            + " workingLastModified=" + workingLastModified
            + " analysis=" + analysis
            + " thumbnail=" + thumbnail;
  }

  @Override
  public boolean equals(Object comparedObject) {
    if (this == comparedObject) {
      return true;
    }

    // The identifier part is checked by the superclass before the cached values.
    if (!super.equals(comparedObject)) {
      return false;
    }

    if (comparedObject == null || !(comparedObject instanceof TemplateDetails)) {
      return false;
    }

    TemplateDetails other = (TemplateDetails) comparedObject;

    // Any difference in a size or modification time makes the details unequal. This is what lets
    // them act as a cache comparator.
    return this.origSize == other.origSize
            && this.origLastModified == other.origLastModified
            && this.workingSize == other.workingSize
            && this.workingLastModified == other.workingLastModified
            && Equivalence.equivalentObjects(this.analysis, other.analysis)
            && Equivalence.equivalentObjects(this.thumbnail, other.thumbnail)
            ;
  }

  @SuppressWarnings("boxing")
  @Override
  public int hashCode() {
    // The four longs are summed and then narrowed to int. Example: origSize 100 and workingSize
    // 200 with zero times add 300.
    return super.hashCode()
            + (int) (origSize + origLastModified + workingSize + workingLastModified)
            + (analysis == null ? 0 : analysis.hashCode())
            + (thumbnail == null ? 0 : thumbnail.hashCode());
  }
}
