package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.WritableCharArray;

import java.io.IOException;

/**
 * Receives XML markup as separate content chunks and tag chunks, each with its character offset
 * from the start of the XML. finish gets the total character count and whatever elements are still
 * open at the end. Both element lists passed to contentChunk and tag may be null, so
 * implementations must check before use.
 */
public interface XMLComponentHandler {
  /**
   * Handle a 'content' chunk of markup
   * 
   * @param chunk
   *          the buffer containing the content.
   * @param chunkPosition
   *          the position from the start of the XML where the chunk begins
   * @param openElementList
   *          the elements on the bufferedXML stack (can be null)
   * @param closedElementList
   *          the recently closed elements on the bufferedXML stack (can be
   *          null)
   * @throws IOException
   *           on encountering a problem
   * @throws TemplateParseException
   *           on encountering a problem
   */
  void contentChunk(WritableCharArray chunk, long chunkPosition, ODFContentAnalyzer.BufferedElementList openElementList,
      ODFContentAnalyzer.BufferedElementList closedElementList)
      throws IOException, TemplateParseException;

  /**
   * Handle a 'tag' chunk of markup
   * 
   * @param chunk
   *          the buffer containing a tag's open, XML attributes and close.
   * @param tagPosition
   *          the position from the start of the XML where the tag begins
   * @param openElementList
   *          the elements on the bufferedXML stack (can be null)
   * @param closedElementList
   *          the recently closed elements on the bufferedXML stack (can be
   *          null)
   * @throws IOException
   *           on encountering a problem
   * @throws TemplateParseException
   *           on encountering a problem
   */
  void tag(WritableCharArray chunk, long tagPosition, ODFContentAnalyzer.BufferedElementList openElementList,
      ODFContentAnalyzer.BufferedElementList closedElementList)
      throws IOException, TemplateParseException;

  /**
   * Any final cleanup calls etc.
   * 
   * @param totalDocLength
   *          the total number of XML characters in the document.
   * @param openElements
   *          a list of the XML elements still open at the end of the document
   * @throws IOException
   *           on encountering a problem
   * @throws TemplateParseException
   *           on encountering a problem
   */
  void finish(long totalDocLength, ODFContentAnalyzer.BufferedElementList openElements) throws IOException, TemplateParseException;

  /**
   * No Javadoc. The flag's effect depends entirely on the implementing class, and nothing here
   * sets a default.
   */
  void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation);

  /**
   * @return Returns the stylesToPromoteToStylesXml.
   */
  public WritableCharArray getStylesToPromoteToStylesXml();

  /**
   * @param stylesToPromoteToStylesXml
   *          The stylesToPromoteToStylesXml to set.
   */
  public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromoteToStylesXml);

  /**
   * @return Returns the listStylesOfInterest.
   */
  public ListStyles getListStylesOfInterest();

  /**
   * @param listStylesOfInterest
   *          The listStylesOfInterest to set.
   */
  public void setListStylesOfInterest(ListStyles listStylesOfInterest);

}
