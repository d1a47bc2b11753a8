/*
 * Extends a template section with a replaceable image's path, lookup name, scaling default as a
 * string and size, plus start and end index pairs for the path, width and height.
 */
package com.lanrarix.template.analysis;

/**
 * A replaceable image in a template.
 */
public interface TemplateImage extends TemplateSection {

  String getImagePath();

  String getLookupName();

  String getImageScalingDefault();

  float getWidth();

  float getHeight();

  long getImagePathStartIdx();

  long getImagePathEndIdx();

  long getWidthStartIdx();

  long getWidthEndIdx();

  long getHeightStartIdx();

  long getHeightEndIdx();
}
