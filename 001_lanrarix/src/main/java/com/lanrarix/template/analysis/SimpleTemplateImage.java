/*
 * Records one image placeholder found in a template, together with where it sits. It keeps the
 * image path, lookup name, frame name, declared width and height, a scaling default, optional
 * barcode info and a static flag. It also keeps the start and end offsets of the whole tag and of
 * the path, frame-name, width and height elements inside it. The setters fill these values, and
 * the class always reports itself as populable. The two-argument equals compares the content
 * fields first, then the offsets unless position is ignored, and finally falls back on the
 * inherited comparison.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.util.Equivalence;

public class SimpleTemplateImage extends SimpleBookmarkedTemplateSection implements
    TemplateImage {

  /**
   * Sets the inherited container flag, so this image counts as a container wherever that flag is
   * checked, including equality and positioned child insertion.
   */
  public SimpleTemplateImage() {
    container = true;
  }

  private String imagePath;
  private String lookupName;
  private String frameName;
  // These indexes relate to the entire image tag from { to }
  private long imageTagStartIdx;
  private long imageTagEndIdx;
  // These idexes relate to the actual path element
  private long imagePathStartIdx;
  private long imagePathEndIdx;
  // These idexes relate to the actual frame name element
  private long frameNameStartIdx;
  private long frameNameEndIdx;
  /**
   * Width and height are plain floats and equals compares them with exact inequality, so 10.0 and
   * 10.0001 make two different images.
   */
  private float width;
  private long widthStartIdx;
  private long widthEndIdx;
  private float height;
  private long heightStartIdx;
  private long heightEndIdx;
  private String imageScalingDefault;
  /**
   * Stays null until setBarcodeInfo is called; equals compares it through Equivalence, the same
   * way as the string fields.
   */
  private BarcodeInfo barcodeInfo;
  private boolean staticImage;

  @Override
  public String getImagePath() {
    return this.imagePath;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public String getFrameName() {
    return this.frameName;
  }

  public void setFrameName(String frameName) {
    this.frameName = frameName;
  }

  public boolean isStaticImage() {
    return this.staticImage;
  }

  public void setStaticImage(boolean staticImage) {
    this.staticImage = staticImage;
  }

  @Override
  public long getImagePathEndIdx() {
    return this.imagePathEndIdx;
  }

  public void setImagePathEndIdx(long imagePathEndIdx) {
    this.imagePathEndIdx = imagePathEndIdx;
  }

  @Override
  public long getImagePathStartIdx() {
    return this.imagePathStartIdx;
  }

  public void setImagePathStartIdx(long imagePathStartIdx) {
    this.imagePathStartIdx = imagePathStartIdx;
  }

  public long getFrameNameStartIdx() {
    return this.frameNameStartIdx;
  }

  public void setFrameNameStartIdx(long frameNameStartIdx) {
    this.frameNameStartIdx = frameNameStartIdx;
  }

  public long getFrameNameEndIdx() {
    return this.frameNameEndIdx;
  }

  public void setFrameNameEndIdx(long frameNameEndIdx) {
    this.frameNameEndIdx = frameNameEndIdx;
  }

  public long getImageTagEndIdx() {
    return this.imageTagEndIdx;
  }

  public void setImageTagEndIdx(long imageTagEndIdx) {
    this.imageTagEndIdx = imageTagEndIdx;
  }

  public long getImageTagStartIdx() {
    return this.imageTagStartIdx;
  }

  @Override
  public float getWidth() {
    return this.width;
  }

  @Override
  public float getHeight() {
    return this.height;
  }

  public void setImageTagStartIdx(long imageTagStartIdx) {
    this.imageTagStartIdx = imageTagStartIdx;
  }

  @Override
  public String getLookupName() {
    return this.lookupName;
  }

  public void setLookupName(String lookupName) {
    this.lookupName = lookupName;
  }

  public void setWidth(float imageWidth) {
    this.width = imageWidth;
  }

  public void setHeight(float imageHeight) {
    this.height = imageHeight;
  }

  @Override
  public long getWidthStartIdx() {
    return this.widthStartIdx;
  }

  public void setWidthStartIdx(long widthStartIdx) {
    this.widthStartIdx = widthStartIdx;
  }

  @Override
  public long getWidthEndIdx() {
    return this.widthEndIdx;
  }

  public void setWidthEndIdx(long widthEndIdx) {
    this.widthEndIdx = widthEndIdx;
  }

  @Override
  public long getHeightStartIdx() {
    return this.heightStartIdx;
  }

  public void setHeightStartIdx(long heightStartIdx) {
    this.heightStartIdx = heightStartIdx;
  }

  @Override
  public long getHeightEndIdx() {
    return this.heightEndIdx;
  }

  public void setHeightEndIdx(long heightEndIdx) {
    this.heightEndIdx = heightEndIdx;
  }

  @Override
  public String getImageScalingDefault() {
    return this.imageScalingDefault;
  }

  public void setImageScalingDefault(String imageScalingDefault) {
    this.imageScalingDefault = imageScalingDefault;
  }

  @Override
  public boolean isPopulable() {
    return true; // even basic images (no lookup, no barcode) can be populated
  }

  public BarcodeInfo getBarcodeInfo() {
    return this.barcodeInfo;
  }

  public void setBarcodeInfo(BarcodeInfo barcodeInfo) {
    this.barcodeInfo = barcodeInfo;
  }

  /**
   * Fields are checked in a fixed order: path and lookup name, frame name, static flag, barcode,
   * then size and scaling. The first mismatch returns false without looking further.
   */
  @Override
  public boolean equals(Object other, boolean ignorePosition) {

    // instanceof is false for null, so null and any non-image object are rejected here before any
    // field is read.
    if (!(other instanceof SimpleTemplateImage)) {
      return false;
    }

    SimpleTemplateImage otherImage = (SimpleTemplateImage) other;

    if (!Equivalence.equivalentObjects(this.imagePath, otherImage.imagePath)
        || !Equivalence.equivalentObjects(this.lookupName, otherImage.lookupName)) {
      return false;
    }

    if (!Equivalence.equivalentObjects(this.frameName, otherImage.frameName)) {
      return false;
    }

    if (this.staticImage != otherImage.staticImage) {
      return false;
    }

    if (!Equivalence.equivalentObjects(this.barcodeInfo, otherImage.barcodeInfo)) {
      return false;
    }

    // Because != is used on floats, a NaN width or height never matches, not even against the same
    // value in another image.
    if ((this.width != otherImage.width) || (this.height != otherImage.height)
        || !Equivalence.equivalentObjects(this.imageScalingDefault, otherImage.imageScalingDefault)) {
      return false;
    }

    // Offsets take part only in a positional match; with ignorePosition true, two identical tags
    // at different places in the template compare equal here.
    if (!ignorePosition) {

      if ((this.imageTagStartIdx != otherImage.imageTagStartIdx)
          || (this.imageTagEndIdx != otherImage.imageTagEndIdx)
          || (this.imagePathStartIdx != otherImage.imagePathStartIdx)
          || (this.imagePathEndIdx != otherImage.imagePathEndIdx)
          || (this.widthStartIdx != otherImage.widthStartIdx)
          || (this.widthEndIdx != otherImage.widthEndIdx)
          || (this.heightStartIdx != otherImage.heightStartIdx)
          || (this.heightEndIdx != otherImage.heightEndIdx)
          || (this.frameNameStartIdx != otherImage.frameNameStartIdx) || (this.frameNameEndIdx != otherImage.frameNameEndIdx)) {
        return false;
      }

    }

    // ignorePosition is passed on so the inherited fields and any sub-sections are compared under
    // the same rule as this class's offsets.
    return super.equals(other, ignorePosition);
  }
}
