package com.lanrarix.template.analysis.openoffice.style.tagrenamer;

import com.lanrarix.template.analysis.openoffice.style.StyleRenameMapping;
import com.lanrarix.template.analysis.openoffice.style.TagStyleRenamer;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLUtilities;

public abstract class BasicStylesRenamer implements TagStyleRenamer
{


  /**
   * Maps the attribute value to itself plus the uniquer token, so "P1" with "_u7" becomes "P1_u7".
   * Empty values and names refused by renameIsOk get no mapping.
   */
  protected void createStyleNameMapping( final String tagPrefix, String attrName, final WritableCharArray tag,
      StyleRenameMapping mapping, final String uniquerToken )
  {
    // look for the string " <attrName>=\""
    String openSeq = " " + attrName + "=\"";
    int idx = tag.indexOf( openSeq );

    // CASE: found? the end
    if( idx != -1 ){
      idx += openSeq.length();

      // This only checks that a closing quote exists. The value is read separately by
      // XMLUtilities.
      idx = tag.indexOf( '"', idx );

      // CASE: found? present the end
      if( idx != -1 ){
        // we have the style name
        final String origStyleName = XMLUtilities.getAttributeValue( tag, attrName );

        // CASE: we have a style name
        if( !StringUtilities.isEmpty( origStyleName ) && renameIsOk( origStyleName ) ){
          mapping.put( origStyleName, origStyleName + uniquerToken );
        }
      }
    }
  }



  /**
   * @param styleName
   * @return true if the rename of the name is ok
   */
  public abstract boolean renameIsOk( String styleName );

}
