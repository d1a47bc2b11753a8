package com.lanrarix.template.analysis.openoffice.style;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.XMLComponentHandler;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import com.lanrarix.util.xml.XMLUtilities;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * This is a normal XMLComponent handler which will parse template XML.
 *
 * If runs in 2 phases.
 *
 * The first phase visits the styles:
 * . when reaching an element with a style in an attribute, save the mapping of
 * style to new style
 *
 * The second phase 2 modifies the known styles declared in 1).
 * . for each out Element parsed, rename the style references held in the configured attributes
 *
 * *** NOTES ***
 * For the phase 1 style collection.
 * . The mapping of style to new style name is added in the processor implementations in the {@link com.lanrarix.template.analysis.openoffice.style.tagrenamer}
 *
 * For the phase 2 application of the renames.
 * . the attributes that reference styles are read from the property
 *   lanrarix.analyzer.preprocessor.attributes.general.updateReferences (separated by ";")
 *
 *  . the name of the rename to the replaced style is the original style name with the uniquer token appended
 *
 *
 *
 */
public class TemplatePreProcessorStyleRenamerXMLHandler
implements XMLComponentHandler
{
  private static final String PROP_PRE_PROCESSOR_ATTRIBUTES_GENERAL_UPDATE_REFERENCES = "lanrarix.analyzer.preprocessor.attributes.general.updateReferences";
  private static final String PROP_PRE_PROCESSOR_ATTRIBUTES_SET_NICE_DISPLAY_NAMES = "lanrarix.analyzer.preprocessor.attributes.general.niceDisplayNames";


  /**
   * Built once at class load. A duplicate entry in the property throws from a static initializer,
   * so the class fails to initialise.
   */
  private static final Set ATTRIBUTES_TO_RENAME_REFERENCES = getAttributesToRename();

  /** The mapping of global styles to new names */
  protected final StyleRenameMapping mapping;

  protected final String uniquerToken;

  protected final TagStyleRenamerFactory tagFactory;

  protected Writer writer;

  /** in which phase to execute */
  private StyleRenamerPhase renamePhase;

  /** allow options to set style display names */
  private boolean setStyleNiceDisplayNames;



  /**
   * The nice-display-name option defaults to true. The phase is not set here, so setRenamePhase
   * must be called before tag().
   */
  public TemplatePreProcessorStyleRenamerXMLHandler( final StyleRenameMapping mapping, final String uniquerToken, final TagStyleRenamerFactory factory )
  {
    // get options
     this.setStyleNiceDisplayNames = DMProperties.getBoolean( PROP_PRE_PROCESSOR_ATTRIBUTES_SET_NICE_DISPLAY_NAMES, true );

    this.mapping = mapping;
    this.uniquerToken = uniquerToken;
    this.tagFactory = factory;
  }

  public void setWriter( final Writer out )
  {
    writer = out;
  }

  /**
   * Text between tags is copied through unchanged in both phases. With no writer it is dropped,
   * which lets the collect phase run without output.
   */
  public void contentChunk( final WritableCharArray chunk, final long idx, final ODFContentAnalyzer.BufferedElementList history, final ODFContentAnalyzer.BufferedElementList future )
  throws IOException,
  TemplateParseException
  {
    if( writer != null ){
      chunk.writeTo( writer );
    }
  }

  public void tag( final WritableCharArray wtag, final long idx, final ODFContentAnalyzer.BufferedElementList history, final ODFContentAnalyzer.BufferedElementList future ) throws IOException, TemplateParseException
  {
    // Any phase other than COLLECT is treated as the apply phase. In the collect phase nothing is
    // written.
    final TagStyleRenamer processor = tagFactory.getProcessor( wtag );

    // CASES
    // if phase 1, then run style mapping collection, will add mapping of original styles to new renamed styles
    // if phase 2, then rename known styles
    if( renamePhase.equals( StyleRenamerPhase.COLLECT ) ){
      processor.collect( wtag, mapping, uniquerToken );
    }else{
      // The apply phase writes every tag, renamed or not, so it needs a writer.
      writer.write( applyRenamedStyles( wtag.toString() ) );
    }
  }

  public void finish( final long idx, final ODFContentAnalyzer.BufferedElementList history ) throws IOException, TemplateParseException
  {
    // nop
  }

  public void setSkipFinalAnalysisValidation( final boolean skipFinalAnalysisValidation )
  {}

  public WritableCharArray getStylesToPromoteToStylesXml()
  {
    // nop
    return null;
  }

  public void setStylesToPromoteToStylesXml( final WritableCharArray stylesToPromote )
  {
    // nop
  }

  public ListStyles getListStylesOfInterest()
  {
    // nop
    return null;
  }

  public void setListStylesOfInterest( final ListStyles listStylesOfInterest )
  {
    // nop
  }




  public StyleRenamerPhase getRenamePhase()
  {
    return renamePhase;
  }

  public void setRenamePhase( final StyleRenamerPhase phase )
  {
    this.renamePhase = phase;
  }







  /*
   * Reads the ";" separated list of attribute names whose style references are renamed.
   * A duplicate entry is rejected.
   */
  private static Set getAttributesToRename(){
    final Set set = new HashSet();
    final String[] attributeUpdateList = DMProperties.getStringArray( PROP_PRE_PROCESSOR_ATTRIBUTES_GENERAL_UPDATE_REFERENCES, ";" );

    // A missing property gives a null array, which leaves the set empty, so no references are
    // renamed.
    for( int i = 0;  attributeUpdateList != null && i < attributeUpdateList.length;  i++ ){
      final String attribute = attributeUpdateList[i];

      if( set.contains( attribute ) ){
        throw new IllegalStateException( attribute + " is already mapped" );
      }

      set.add( attribute );
    }

    return set;
  }




  /**
   * Will check all attributes in the parsed tag and will rename the known attributes.
   * Optionally sets a style display name derived from the renamed style name.
   *
   * @param tag the tag to process
   * @return the tag with the renamed styles applied
   * @throws TemplateParseException
   */
  protected String applyRenamedStyles( String tag ) throws TemplateParseException
  {
    // for each known style in ATTRIBUTES_TO_RENAME_REFERENCES, will replace:
    // * take the value of the attribute
    // * look up if there is a new style name for the attribute value
    // * if there is, add specify the replacement
    final String[] attrs = XMLUtilities.getAttributeNames( tag );
    String styleDisplayName = null;

    // Each rename works on the already-updated tag. The display name is read after earlier
    // attributes in the list have been rewritten.
    for( int i = 0;  attrs != null && i < attrs.length;  i++ ){
      if( ATTRIBUTES_TO_RENAME_REFERENCES.contains( attrs[i] ) ){
        // we have an attribute to check, then do so
        tag = applyRenamedStyles( attrs[i], tag );
      }

      // CASE: calculate style:display-name
      if( setStyleNiceDisplayNames && "style:display-name".equals( attrs[i] ) ){
        // extract it
        styleDisplayName = XMLUtilities.getAttributeValue( tag, "style:display-name" );
      }
    }


    // CASE: not style display name found ?
    if( setStyleNiceDisplayNames && StringUtilities.isEmpty( styleDisplayName ) ){
      // put it in
      final TagStyleRenamer renamer = tagFactory.getProcessor( tag );

      // Only renamers that declare support get a display name. The renamer is looked up again from
      // the rewritten tag.
      if( renamer.supportsStyleDisplayNameAttribute() ){
        tag = setStyleDisplayNameAttribute( tag );
      }
    }

    return tag;
  }


  /**
   * Strips the uniquer token from style:name to form the display name. For example, "Body_u7" with
   * token "_u7" gives "Body". Names without the token leave the tag unchanged. Parse failures
   * become TemplateParseException.
   */
  private String setStyleDisplayNameAttribute( final String tag ) throws TemplateParseException
  {
    try{
      final XMLIndexedTag iTag = XMLIndexedTagParser.parse( new WritableCharArray( tag ), 0L );
      final String styleName = iTag.getAttribute( "style:name" ).getValue();

      if( styleName.endsWith( uniquerToken ) ){
        final String newDisplayName = styleName.substring( 0, ( styleName.length() - uniquerToken.length() ) );
        // now put in the attribute
        return iTag.getTagReplacingAttribute( "style:display-name", newDisplayName );
      }

      // else give up
      return tag;
    }catch( final XMLIndexedTagParser.ParseException e ){
      throw new TemplateParseException( "Unable to set style display name", e );
    }
  }



  /**
   * Only the first " attrName=\"" is considered. It must be preceded by a space and use double
   * quotes. The closing quote only confirms the value ends; the value itself is read by
   * XMLUtilities.
   */
  private String applyRenamedStyles( final String attrName, final String tag )
  {
    String result = null;
    String openSeq = " " + attrName + "=\"";
    int idx = tag.indexOf( openSeq );

    // CASE: found the attr, alter the style-name
    if( idx != -1 ){
      // we have the start, move to the locating the end
      idx += openSeq.length();
      int attrValStartIdx = idx;
      idx = tag.indexOf( '"', idx );

      // CASE: found? present the end
      if( idx != -1 ){
        // we have the style name
        final String origStyleName = XMLUtilities.getAttributeValue( tag, attrName );


        // CASE: we have a style name
        if( !StringUtilities.isEmpty( origStyleName ) ){
          // check if there is a replacement
          final String replacementStyleName = mapping.get( origStyleName );

          // CASE: have a replacement name?
          if( replacementStyleName != null ){
            // add it to the tag and return the new xml
            final StringBuffer sb = new StringBuffer();
            // Splices the replacement between the quotes. With P1 mapped to "P1_u7",
            // style:name="P1" becomes style:name="P1_u7".
            sb.append( tag.substring( 0, attrValStartIdx ) );
            sb.append( replacementStyleName );
            sb.append( tag.substring( idx, tag.length() ) );

            result = sb.toString();
          }
        }
      }
    }

    // CASE: no change? then set the result to the tag
    if( result == null ){
      // The tag is returned as is when the attribute is absent, unterminated or empty, or when
      // there is no mapping.
      result = tag;
    }

    return result;
  }
}
