/*
 * Records a rename for each master page tag during collection, mapping its style:name to that name
 * plus the uniquer token. Unlike font faces, it also lets the handler add a readable display name.
 */
package com.lanrarix.template.analysis.openoffice.style.tagrenamer;

import com.lanrarix.template.analysis.openoffice.style.StyleRenameMapping;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

public class MasterPageStyleTagRenamer extends BasicStylesRenamer
{

  public static final String TAG_PREFIX = "style:master-page";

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




  @Override
  public boolean renameIsOk( final String styleName )
  {
    // no dependencies assumed...
    return true;
  }

  /**
   * True lets the handler, when its display-name option is on and the tag has no
   * style:display-name, add one equal to style:name minus the token. For example, Default_u
   * becomes Default.
   */
  @Override
  public boolean supportsStyleDisplayNameAttribute()
  {
    return true;
  }







}
