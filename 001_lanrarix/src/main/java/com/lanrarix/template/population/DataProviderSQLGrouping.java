/*
 * Names a group of result-set columns and, through a Discriminator, marks which of them decide
 * when a record starts a new grouped entry.
 */
package com.lanrarix.template.population;

public class DataProviderSQLGrouping implements DataProviderGrouping
{
  private String name;
  private Discriminator discriminator;
  private String[] otherFields;
  public DataProviderSQLGrouping(String name, String[] fields)
  {
    // With no other fields, getFields returns only the discriminator columns.
    this(name, new Discriminator(fields), null);
  }
  public DataProviderSQLGrouping(String name, Discriminator discriminator,
      String[] otherFields)
  {
    this.name = name;
    this.discriminator = discriminator;
    this.otherFields = otherFields;
  }
	public String getName() {
		return name;
	}
	public Discriminator getDiscriminator() {
		return discriminator;
	}
	public String[] getFields() {
		if (discriminator == null)
		  return otherFields;
		if (otherFields == null)
		  return discriminator.getColumns();
		// Discriminator columns come first, then the other fields, with no duplicate removal:
		// discriminator (astring) plus others (astring, adate) gives astring, astring, adate.
		String[] allFields = new String[otherFields.length + discriminator.getColumns().length];
		int index = 0;
		for (int i = 0; i < discriminator.getColumns().length; i++)
		{
			allFields[index++] = discriminator.getColumns()[i];
		}
		for (int i = 0; i < otherFields.length; i++)
		{
			allFields[index++] = otherFields[i];
		}
		return allFields;
	}
}
