package com.lanrarix.template.analysis;

import java.io.Serializable;

/**
 * Describes the images contained within the template
 * 
 *
 */
public class ImageAnalysis implements Serializable {
  
  /**
   * Describes the analysis of an image 
   * within the template
   */
  public static class ImageDetail implements Serializable {
    /**
     * Immutable snapshot of one template image; all values are fixed at construction.
     */
    private final String name;
    private final long size;
    private final int width;
    private final int height;
    private final int depth;
        
    /**
     * Construct a new image detail for the image
     * 
     * @param name name of the image
     * @param size size of image in the template
     * @param width of the image
     * @param height of the image
     * @param depth of the image (in bytes)
     */
    public ImageDetail(String name, long size, int width, int height, int depth) {
      this.name = name;
      this.size = size;
      this.width = width;
      this.height = height;
      this.depth = depth;
    }
    
    /**
     * Approximate memory size of the image
     */
    public long memSize() {
      // Product is width times height times depth bytes, e.g. 100 x 50 pixels at depth 4 gives
      // 20000.
      return (long) width * height * depth;
    }
    
    /**
     * Size of the image in the template
     */
    public long size() {
      return size;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
      return name;
    }

    /**
     * @return Returns the width.
     */
    public int getWidth() {
      return width;
    }

    /**
     * @return Returns the height.
     */
    public int getHeight() {
      return height;
    }

    /**
     * @return Returns the depth.
     */
    public int getDepth() {
      return depth;
    }
    
    
    // @see java.lang.Object#toString()
    public String toString() {
      // Output carries the identity hash so two details with equal values can still be told apart
      // in logs.
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName()).append('@').append(System.identityHashCode(this)).append(':');
      sb.append("name=[").append(name).append("] ")
        .append("size=").append(this.size).append(' ')
        .append("width=").append(this.width).append(' ')
        .append("height=").append(this.height).append(' ')
        .append("memSize=").append(String.valueOf(this.memSize()));
      return sb.toString();
    }
    
  }
  
  /**
   * May be null before setImages is called; every lookup below treats null as an empty list.
   */
  private ImageDetail[] images;

  /**
   * @param images The images to set.
   */
  public void setImages(ImageDetail[] images) {
    // The array is stored as given, not copied, so later changes by the caller show through here.
    this.images = images;
  }
 
  /**
   * @return Returns the images.
   */
  public ImageDetail[] getImages() {
    return this.images;
  }
 
  /**
   * Get the approximate memory size used for the named
   * image
   * 
   * @param imageName Name of image in question
   * 
   * @return approximate size in memory
   */
  public long getMemSize(String imageName) {
    // Returns 0 both when no image has this name and when there are no images. The caller cannot
    // tell that apart from a zero-sized image.
    long len = 0;
    for (int i=0; images != null && i < images.length; ++i) {
      // The first image with a matching name wins, so later duplicates are ignored. A null
      // imageName throws NullPointerException once any image is present.
      if (imageName.equals(images[i].getName())) {
        len = images[i].memSize();
        break;
      }
    }
    return len;
  }
  
  /**
   * Get the approximate memory size used for the named
   * image
   * 
   * @param analysis the image contained in the template source
   * @param imageName Name of image in question
   * 
   * @return approximate size in memory
   * @throws IllegalStateException if image not found
   */
  public static long getMemSize(ImageAnalysis analysis, String imageName) {
    // Unlike the instance method, a missing name is reported rather than returned as 0. The
    // analysis itself must not be null.
    long len = 0;
    ImageDetail[] images = analysis.getImages();
    boolean found = false;
    for (int i=0; images != null && i < images.length; ++i) {
      if (imageName.equals(images[i].getName())) {
        len = images[i].memSize();
        found = true;
        break;
      }
    }
    // Also reached when the image array is null or empty.
    if (!found)
      throw new IllegalStateException("Template Image Not Found:" + imageName);
    return len;
  }
  
  /**
   * Get approximate memory size if all the images
   * were loaded into memory
   */
  public long getCombinedMemSize() {
    // Sums every entry, so an image listed twice under the same name counts twice. A null array
    // gives 0.
    long size = 0;
    if (images != null) {
      for (int i = 0; i < images.length; ++i)
        size = size + images[i].memSize();
    }
    return size;
  }
}
