package com.lanrarix.template.population;

import com.lanrarix.util.Equivalence;

/** The 'key' used to identify when a record brings in a new item or value of
 * an already existing item when table records are grouped by. For example, in the
 * example below:
 * <pre>
 * +------------------------------------+
 * | datap.list[].astring | datap.list[].anumber | datap.list[].astring |
 * +----------------------+----------------------+----------------------+
 * | 1,2,3    | 1,2,3    | A,A,B    | B,B,A    | 1,2,3    | A,B,A    |
 * +----------+----------+----------+----------+----------+----------+
 * </pre>
 * The discriminator would be either (astring), (anumber) or (astring, anumber).
 * Remember, in the example above, the discriminator columns are part of the
 * same grouping.
 *
 */
public class Discriminator
{
  private String[] columns;
  
  /**
   * A null or empty column name is rejected, so every stored column is non-empty.
   */
  public Discriminator(String column)
    throws IllegalArgumentException
  {
    if (column == null || column.equals(""))
      throw new IllegalArgumentException("Discriminator cannot have a null/empty column");
    columns = new String[]{column};
  }
  
  /**
   * The array is stored by reference, not copied. Later changes to it by the caller alter this
   * discriminator and its hash.
   */
  public Discriminator(String[] columns)
    throws IllegalArgumentException
  {
    if (columns == null || columns.length == 0)
      throw new IllegalArgumentException("Discriminator must have at least one column");
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i] == null || columns[i].equals(""))
        throw new IllegalArgumentException(
          "Discriminator cannot have any null/empty columns");
    }
    this.columns = columns;
  }
  
  public boolean equals(Object other)
  {
    if(other == null)
    {
      return false;
    }
    if(other == this)
    {
      return true;
    }
    if(!(other instanceof Discriminator))
    {
      return false;
    }
    return Equivalence.equivalentStringArrays(((Discriminator)other).columns, columns);
  }
  
  /**
   * Summing the hashes makes the result independent of column order. For example, ("a","b") and
   * ("b","a") hash the same.
   */
  public int hashCode()
  {
    int val = 0;
    if (columns != null)
    {
      for (int i = 0; i < columns.length; i++)
      {
        val += columns[i] == null ? 0 : columns[i].hashCode();
      }
    }
    return val;
  }
  
  /**
   * Returns the internal array, which callers must not modify.
   */
  protected String[] getColumns()
  {
    return columns;
  }
  
  /**
   * For example, columns astring and anumber give "Discriminator: {astring, anumber}".
   */
  public String toString()
  {
	  StringBuffer buffer = new StringBuffer();
	  buffer.append("Discriminator: {");
	  if (columns != null && columns.length > 0)
	  {
		  buffer.append(columns[0]);
		  for (int i = 1; i < columns.length; i++)
		  {
			  buffer.append(", ");
			  buffer.append(columns[i]);
		  }
	  }
	  buffer.append("}");
	  return buffer.toString();
  }
}
