package com.lanrarix.template.analysis.openoffice.style.tagrenamer;

import com.lanrarix.template.analysis.openoffice.style.StyleRenameMapping;
import com.lanrarix.template.analysis.openoffice.style.TagStyleRenamer;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

/**
 * A no op for when no rename is possible.
 * Returns a null tag prefix
 *
 *
 */
public class NoOpTagProcessor implements TagStyleRenamer
{



  public void collect( final WritableCharArray tag, final StyleRenameMapping mapping, final String uniquerToken ) throws IOException
  {
    // ok, do nothing
  }

  public String getTagPrefix()
  {
    return null;
  }

  /**
   * false, so the apply phase never sets a display name through this processor.
   */
  public boolean supportsStyleDisplayNameAttribute()
  {
    return false;
  }

}
