/*
 * Wraps a DataProvider so that keys which SplitField.splitIfNested reports as nested are resolved
 * through child data providers, one level per recursive call. Each public getter hands the key and
 * the delegate to a private static twin. The twin keeps splitting and descending until no split
 * remains, then asks the innermost provider directly. A missing child yields false, 0 or null
 * instead of an exception. Setters walk the same way over a MutableDataProvider but create missing
 * children through a MutableDataProviderFactory, while cleanup and the formatting setters forward
 * straight to the delegate.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.population.format.DataFormatter;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;

/**
 * Reads work with any DataProvider, but every mutating call needs the wrapped provider to be a
 * MutableDataProvider and otherwise throws IllegalStateException.
 */
public class NestingDataProvider implements MutableDataProvider, Cleanable {

  /**
   * Provider that all reads start from; it may be null, in which case every getter returns its
   * default and toDebugString prints <empty>.
   */
  final DataProvider delegate;
  private final boolean delegateIsMutable;
  /**
   * Same object as delegate, cast once in the constructor; it is null when the delegate is not
   * mutable, so it is only used after checking delegateIsMutable.
   */
  private final MutableDataProvider mutableDelegate;
  /**
   * Creates the empty child providers that setters insert when a nested key names a parent that
   * does not exist yet.
   */
  private final MutableDataProviderFactory dpFactory;

  public NestingDataProvider(final DataProvider delegate) {
    this(delegate, null);
  }

  public NestingDataProvider(final DataProvider delegate, final MutableDataProviderFactory dpFactory) {
    this.delegate = delegate;
    // A null factory falls back to MemoryDataProviderFactory, so the static setters never have to
    // check for a missing factory.
    this.dpFactory = dpFactory == null ? new MemoryDataProviderFactory() : dpFactory;
    this.delegateIsMutable = (delegate instanceof MutableDataProvider);
    this.mutableDelegate = this.delegateIsMutable ? (MutableDataProvider) delegate : null;
  }

  //----------------------------------------------------------------------------------------
  // DataProvider Methods
  //----------------------------------------------------------------------------------------

  public boolean getBoolean(final String key) {
    return getBoolean(key, delegate);
  }

  /**
   * Every getter twin follows the same steps: a null provider gives the default; a null key skips
   * splitting and goes straight to the provider; a split with no child provider gives the default;
   * otherwise it recurses on the child with the remaining field name. For a key split twice, the
   * first call descends into the first child, the second into its child, and the third finds no
   * split and reads the value there.
   */
  private static boolean getBoolean(final String key, final DataProvider dp) {
    if (dp == null)
      return false;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return false;
        } else {
          return getBoolean(split.fieldName, split.dp);
        }
      }
    }
    // Reached when the key is null or splitIfNested returns null, so the key is treated as a plain
    // field of this provider.
    return dp.getBoolean(key);
  }

  public DataProvider getDataProvider(final String key, final int index) {
    return getDataProvider(key, index, delegate);
  }

  /**
   * The index is passed through unchanged at every level and is only applied by the innermost
   * provider.
   */
  private static DataProvider getDataProvider(final String key, final int index, final DataProvider dp) {
    if (dp == null)
      return null;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return null;
        } else {
          return getDataProvider(split.fieldName, index, split.dp);
        }
      }
    }
    return dp.getDataProvider(key, index);
  }

  public int getDataProviderCount(final String key) {
    return getDataProviderCount(key, delegate);
  }

  /**
   * An unknown parent gives 0, so a caller looping up to the count sees no entries rather than an
   * exception.
   */
  private static int getDataProviderCount(final String key, final DataProvider dp) {
    if (dp == null)
      return 0;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return 0;
        } else {
          return getDataProviderCount(split.fieldName, split.dp);
        }
      }
    }
    return dp.getDataProviderCount(key);
  }

  public InputStream getImage(final String key) {
    return getImage(key, delegate);
  }
  
  private static InputStream getImage(final String key, final DataProvider dp) {
    if (dp == null)
      return null;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null)
          return null;
        return getImage(split.fieldName, split.dp);
      }
    }
    return dp.getImage(key);
  }

  public String getString(final String key) {
    return getString(key, delegate);
  }

  private static String getString(final String key, final DataProvider dp) {
    if (dp == null)
        return null;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return null;
        } else {
          return getString(split.fieldName, split.dp);
        }
      }
    }
    return dp.getString(key);
  }

  public boolean hasBooleanKey(final String key) {
    return hasBooleanKey(key, delegate);
  }
  
  /**
   * A false result covers both a missing parent and a missing field; the caller cannot tell which
   * one it was.
   */
  private static boolean hasBooleanKey(final String key, final DataProvider dp) {
    if (dp == null)
      return false;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return false;
        } else {
          return hasBooleanKey(split.fieldName, split.dp);
        }
      }
    }
    return dp.hasBooleanKey(key);
  }

  public boolean hasDataProviderKey(final String key) {
    return hasDataProviderKey(key, delegate);
  }
  
  private static boolean hasDataProviderKey(final String key, final DataProvider dp) {
    if (dp == null)
      return false;

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return false;
        } else {
          return hasDataProviderKey(split.fieldName, split.dp);
        }
      }
    }
    return dp.hasDataProviderKey(key);
  }

  public boolean hasImageKey(final String key) {
    return hasImageKey(key, delegate);
  }
  
  private static boolean hasImageKey(final String key, final DataProvider dp) {
    if (dp == null) {
      return false;
    }

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return false;
        } else {
          return hasImageKey(split.fieldName, split.dp);
        }
      }
    }
    return dp.hasImageKey(key);
  }

  public boolean hasStringKey(final String key) {
    return hasStringKey(key, delegate);
  }
  
  private static boolean hasStringKey(final String key, final DataProvider dp) {
    if (dp == null) {
      return false;
    }

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, dp);
      if (split != null) {
        if (split.dp == null) {
          return false;
        } else {
          return hasStringKey(split.fieldName, split.dp);
        }
      }
    }
    return dp.hasStringKey(key);
  }

  //----------------------------------------------------------------------------------------
  // MutableDataProvider methods
  //----------------------------------------------------------------------------------------

  public void addDataProvider(final String key, final DataProvider dataProvider) {
    // Checked before any splitting, so a read-only delegate rejects the call even for keys that
    // would only create new children.
    if (!this.delegateIsMutable) {
      throw new IllegalStateException();
    }
    addDataProvider(key, dataProvider, this.mutableDelegate, this.dpFactory);
  }

  /**
   * Public and static so nested structure can be built on any MutableDataProvider without wrapping
   * it. A null key does nothing at all. Missing intermediate children come from dpFactory, and an
   * existing child that is not mutable causes an IllegalStateException.
   */
  public static void addDataProvider(final String key, final DataProvider dp, final MutableDataProvider building,
                                     final MutableDataProviderFactory dpFactory) {

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, building);
      if (split != null) {

        if (split.dp == null) {
          // the parent does not exist, so we must create it first
          final MutableDataProvider mdp = dpFactory.create();
          // The new child is added to building before the recursion, so later keys with the same
          // parent can find it instead of creating another.
          building.addDataProvider(split.dpName, mdp);
          // now continue and add the field
          addDataProvider(split.fieldName, dp, mdp, dpFactory);

        } else {
          // parent exists
          if (!(split.dp instanceof MutableDataProvider)) {
            throw new IllegalStateException();
          }
          addDataProvider(split.fieldName, dp, (MutableDataProvider) split.dp, dpFactory);
        }
      } else {
        // no nesting
        building.addDataProvider(key, dp);
      }
    }
  }

  public void setBoolean(final String key, final boolean value) {
    if (!this.delegateIsMutable) {
      throw new IllegalStateException();
    } else
      setBoolean(key, value, this.mutableDelegate, this.dpFactory);
  }

  /**
   * Same walk as addDataProvider: a null key is ignored without error, missing parents are
   * created, and the value lands in the innermost provider.
   */
  private static void setBoolean(final String key, final boolean value, final MutableDataProvider building,
                                 final MutableDataProviderFactory dpFactory) {
    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, building);
      if (split != null) {
        if (split.dp == null) {
          // the parent does not exist, so we must create it first
          final MutableDataProvider mdp = dpFactory.create();
          building.addDataProvider(split.dpName, mdp);
          // now continue and add the field
          setBoolean(split.fieldName, value, mdp, dpFactory);
        } else {
          // parent exists
          if (!(split.dp instanceof MutableDataProvider)) {
            throw new IllegalStateException();
          }
          setBoolean(split.fieldName, value, (MutableDataProvider) split.dp, dpFactory);
        }
      } else {
        // no nesting
        building.setBoolean(key, value);
      }
    }
  }

  public void setImage(final String key, final File file) {
    if (!this.delegateIsMutable) {
      throw new IllegalStateException();
    }
    setImage(key, file, this.mutableDelegate, this.dpFactory);
  }

  /**
   * Same nesting walk as setString, with the File routed unchanged to the innermost provider's
   * setImage.
   */
  public static void setImage(final String key, final File file, final MutableDataProvider building,
                              final MutableDataProviderFactory dpFactory) {

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, building);
      if (split != null) {
        if (split.dp == null) {
          // the parent does not exist, so we must create it first
          final MutableDataProvider mdp = dpFactory.create();
          building.addDataProvider(split.dpName, mdp);
          // now continue and add the field.
          setImage(split.fieldName, file, mdp, dpFactory);
        } else {
          // parent exists
          if (!(split.dp instanceof MutableDataProvider)) {
            throw new IllegalStateException();
          }
          setImage(split.fieldName, file, (MutableDataProvider) split.dp, dpFactory);
        }
      } else {
        // no nesting
        building.setImage(key, file);
      }
    }
  }

  public void setImage(final String key, final InputStream inputStream) {
    if (!this.delegateIsMutable) {
      throw new IllegalStateException();
    }
    setImage(key, inputStream, this.mutableDelegate, this.dpFactory);
  }

  /**
   * This method neither reads nor closes the stream; it only routes it to the innermost provider's
   * setImage.
   */
  public static void setImage(final String key, final InputStream inputStream, final MutableDataProvider building,
                              final MutableDataProviderFactory dpFactory) {

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, building);
      if (split != null) {
        if (split.dp == null) {
          // the parent does not exist, so we must create it first
          final MutableDataProvider mdp = dpFactory.create();
          building.addDataProvider(split.dpName, mdp);
          // now continue and add the field.
          setImage(split.fieldName, inputStream, mdp, dpFactory);
        } else {
          // parent exists
          if (!(split.dp instanceof MutableDataProvider)) {
            throw new IllegalStateException();
          }
          setImage(split.fieldName, inputStream, (MutableDataProvider) split.dp, dpFactory);
        }
      } else {
        // no nesting
        building.setImage(key, inputStream);
      }
    }
  }

  public void setString(final String key, final String value) {
    if (!this.delegateIsMutable) {
      throw new IllegalStateException();
    }
    setString(key, value, this.mutableDelegate, this.dpFactory);
  }

  /**
   * Example: for a key split once into an absent parent, the factory creates an empty provider,
   * which is added to building under split.dpName. The recursive call then finds no further split
   * and stores value under split.fieldName inside it.
   */
  public static void setString(final String key, final String value, final MutableDataProvider building,
                               final MutableDataProviderFactory dpFactory) {

    if (key != null) {
      final SplitField split = SplitField.splitIfNested(key, building);
      if (split != null) {
        if (split.dp == null) {
          // the parent does not exist, so we must create it first
          final MutableDataProvider mdp = dpFactory.create();
          building.addDataProvider(split.dpName, mdp);
          // now continue and add the field
          setString(split.fieldName, value, mdp, dpFactory);
        } else {
          // parent exists
          if (!(split.dp instanceof MutableDataProvider)) {
            throw new IllegalStateException();
          }
          setString(split.fieldName, value, (MutableDataProvider) split.dp, dpFactory);
        }
      } else {
        // no nesting
        building.setString(key, value);
      }
    }
  }

  /**
   * setTrue and setFalse go through setBoolean, so they share its mutability check and its
   * nesting.
   */
  public void setTrue(final String key) {
    this.setBoolean(key, true);
  }

  public void setFalse(final String key) {
    this.setBoolean(key, false);
  }

  //----------------------------------------------------------------------------------------
  // Cleanup
  //----------------------------------------------------------------------------------------

  public void cleanup() {
    // Does nothing unless the delegate implements Cleanable.
    if (this.delegate instanceof Cleanable) {
      ((Cleanable) this.delegate).cleanup();
    }
  }

  //----------------------------------------------------------------------------------------
  // ReflectiveDataProvider methods
  //----------------------------------------------------------------------------------------

  public void setDataFormatter(final Class type, final DataFormatter formatter) {
    ((ReflectiveDataProvider) this.delegate).setDataFormatter(type, formatter);
  }

  /**
   * The formatting setters cast the delegate to ReflectiveDataProvider without a check, so any
   * other delegate type makes them throw ClassCastException.
   */
  public void setDateFormat(final String format) {
    ((ReflectiveDataProvider) this.delegate).setDateFormat(format);
  }

  public void setDateFormat(final SimpleDateFormat format) {
    ((ReflectiveDataProvider) this.delegate).setDateFormat(format);
  }

  public String toString() {
    return toDebugString(0);
  }

  /**
   * Starts with Object's identity text, then a newline, then the delegate's own text, or <empty>
   * when there is no delegate.
   */
  public String toDebugString(final int level) {
    final StringBuffer sb = new StringBuffer();
    sb.append(super.toString()).append('\n');
    if (delegate == null) {
      sb.append("<empty>");
    } else {
      sb.append(delegate.toString());
    }
    return sb.toString();
  }

  /**
   * Returns null rather than text when there is no delegate.
   */
  public String toStringPretty() {
    String dpToString = null;
    if (this.delegate != null) {
      dpToString = this.delegate.toStringPretty();
    }
    return dpToString;
  }

}
