package com.lanrarix.template.population;

/**
 * This is used by the {@link DataProviderKeyParser} to help manage and parse the data provider key calls.  It
 * represents one element in a data provider call
 */
public class DataProviderCall {

  private String element;
  private int index;
  private DataProviderCall child;

  /**
   * Constructs an object to represent one element in a data provider key call.
   *
   * @param element the name of the element.
   * @param index of the referenced element.
   */
  public DataProviderCall(String element, int index) {
    this.element = element;
    this.index = index;
  }

  /**
   * Retrieve the next {@link DataProviderCall} for this key call.
   * 
   * @return the child call instance.
   */
  public DataProviderCall getChild() {
    return child;
  }

  /**
   * Set the child that will succeed this call.  This is the next {@link DataProviderCall} for a given key call.
   *
   * @param child the next {@link DataProviderCall} on a given key call.
   */
  public void setChild(DataProviderCall child) {
    this.child = child;
  }

  /**
   * This retrieves the name of the fragment expected at the index {@link #getIndex() index} specified on this {@link DataProviderCall}.
   *
   * @return the name of the element or fragment to find at the index specified.
   */
  public String getElement() {
    return element;
  }

  /**
   * Sets the name of the element to select for this call.  Corresponds to {@link #getIndex() index} if data is mapped.
   * 
   * @param element the name of the element or fragment to find at the index specified.
   */
  public void setElement(String element) {
    this.element = element;
  }

  /**
   * This retrieves the index at which the named {@link #getElement() element} can be found within its mapped data nodes.
   *
   * @return the integer index at which the element can be found.
   */
  public int getIndex() {
    return index;
  }

  /**
   * This sets the index at which the named {@link #getElement() element} can be found within its mapped data nodes.
   *
   * @param index the integer index at which the element can be found.
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * This will create a string of this object for use in logs/reports.  Please note, the child will not be displayed here.  You will need to call the child itself
   * to display information about it.
   *
   * @return a string representation of this call.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("DataProviderCall: {");
    buffer.append("Element: ");
    buffer.append(element);
    buffer.append(", Index: ");
    buffer.append(index);
    if (child == null) {
      buffer.append(", No child}");
    } else {
      buffer.append(", Has child}");
    }
    return buffer.toString();
  }

  /**
   * This will produce a debug string of this call and all of its children, one element per line.
   *
   * @return a string representation of this call and its children.
   */
  public String toDebugString() {
    return toDebugString(true);
  }

  /**
   * Builds the debug string for this call and its children.
   *
   * @param initialCall whether this is the top level call, which adds a heading.
   * @return a debug string of this object and its children.
   */
  private String toDebugString(boolean initialCall) {
    StringBuffer buffer = new StringBuffer();
    if (initialCall) {
      buffer.append("DataProviderCall:");
    }
    buffer.append("\n");
    buffer.append("--> Element: ");
    buffer.append(element);
    buffer.append("[");
    buffer.append(index);
    buffer.append("]");
    if (child != null) {
      buffer.append(child.toDebugString(false));
    }
    return buffer.toString();
  }
}
