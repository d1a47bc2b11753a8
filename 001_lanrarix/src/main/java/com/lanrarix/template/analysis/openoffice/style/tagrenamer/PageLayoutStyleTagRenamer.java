/*
 * Records a rename for each page layout tag during collection. Its style:name value is mapped to
 * that same value with the uniquer token appended, so configured reference attributes can be
 * rewritten later.
 */
package com.lanrarix.template.analysis.openoffice.style.tagrenamer;

import com.lanrarix.template.analysis.openoffice.style.StyleRenameMapping;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

public class PageLayoutStyleTagRenamer extends BasicStylesRenamer
{

  public static final String TAG_PREFIX = "style:page-layout";

  private static final String ATTR_STYLE_NAME = "style:name";






  @Override
  public String getTagPrefix()
  {
    return TAG_PREFIX;
  }




  @Override
  public void collect( final WritableCharArray tag, final StyleRenameMapping mapping, final String uniquerToken ) throws IOException
  {
    createStyleNameMapping( TAG_PREFIX, ATTR_STYLE_NAME, tag, mapping, uniquerToken );
  }




  /**
   * Always true, so every non-empty name found is renamed.
   */
  @Override
  public boolean renameIsOk( final String styleName )
  {
    // no dependencies assumed...
    return true;
  }



  /**
   * False, so the handler adds no display name to page layout tags.
   */
  @Override
  public boolean supportsStyleDisplayNameAttribute()
  {
    return false;
  }

}
