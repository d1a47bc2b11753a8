/*
 * Records a rename for each text list style tag during collection. Its style:name value is mapped
 * to that value plus the uniquer token, so configured reference attributes can be rewritten later.
 */
package com.lanrarix.template.analysis.openoffice.style.tagrenamer;

import com.lanrarix.template.analysis.openoffice.style.StyleRenameMapping;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

public class TextListStyleTagRenamer extends BasicStylesRenamer
{

  public static final String TAG_PREFIX = "text:list-style";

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
   * Returning true means every non-empty list style name found is renamed.
   */
  @Override
  public boolean renameIsOk( final String styleName )
  {
    // no dependencies assumed...
    return true;
  }

  /**
   * False keeps the handler from adding a display name to these tags.
   */
  @Override
  public boolean supportsStyleDisplayNameAttribute()
  {
    return false;
  }









}
