package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects plain text fields from a buffer of preprocessed characters from XML content.
 * A field is delimited by the prefix and suffix markers; the text is collected
 * without interpretation.
 */
public class PlainTextFieldCollector
{
  private static final String PROPERTY_NAME_MAX_PLAIN_FIELD_LEN = "lanrarix.analyzer.field.plainText.maxLen";
  /**
   * Read once when the class loads, with a default of 150 characters. Changing the property later
   * has no effect on this limit.
   */
  private static final int PROPERTY_MAX_PLAIN_FIELD_LEN = DMProperties.getInt(PROPERTY_NAME_MAX_PLAIN_FIELD_LEN, 150);

  // list of CollectingPlainTextField found
  private List fields = new ArrayList();

  // partial field collected from the last call to process()
  // if it is finished it is added to fields
  private CollectingPlainTextField partialField;

  private final String prefix;
  private final String suffix;

  private boolean plainContentFound; // set to true when content outside a field is found
  /**
   * Recorded on every process() call and read by plainContentFound(). clear() does not reset it.
   */
  private boolean lastProcessFirstFutureIsChunk;

  public PlainTextFieldCollector(String prefix, String suffix)
  {
    this.prefix = prefix;
    this.suffix = suffix;
  }

  /**
   * Resets the collector for reuse. lastProcessFirstFutureIsChunk is left as it is and is
   * overwritten by the next process() call.
   */
  void clear()
  {
    fields.clear();
    partialField = null;
    plainContentFound = false;
  }

  /**
   * True only while a field is still open and that field has been recognised as a comment.
   */
  boolean inComment()
  {
    return partialField != null && partialField.isComment();
  }

  // gets the next ready field, if there is one
  CollectingPlainTextField next()
  {
    CollectingPlainTextField readyField = null;
    if (!fields.isEmpty())
    {
      readyField = (CollectingPlainTextField) fields.remove(0);
    }
    return readyField;
  }

  CollectingPlainTextField getPartialField()
  {
    return partialField;
  }

  // buffer: cleaned and buffered content
  // streamEndIdx: index in the stream of the last character in the buffer
  // xmlContext: the current context as provided by the ODF handler.
  // history: the past tags as provided by the ODF content analyzer
  // future:  the 'next' elements as buffered and provided by the ODF content analyzer
  void process(WritableCharArray buffer, long streamEndIdx, ODFHandlerObfImpl.XMLContext xmlContext,
                      ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future)
          throws TemplateParseException
  {
    // start index of this buffer wrt xml
    long streamStartIdx = streamEndIdx - buffer.length() + 1;
    // remember whether the first future element is a chunk rather than a tag
    lastProcessFirstFutureIsChunk = (future.size() > 0 && !future.get(0).isTag);

    // lastPieceStartIdx and lastPieceEndIdx are stream positions of the text taken into the open
    // field during this call. They become a skip section if the field is still open when the call
    // ends.
    int bufferLen = buffer.length();
    int idx = 0;
    long lastPieceStartIdx = -1;
    long lastPieceEndIdx = -1;

    while (idx < bufferLen)
    {
      if (partialField == null)
      { // looking for the start tag
        int startIdx = buffer.indexOf(prefix, idx);
        if (startIdx != -1)
        {
          // start tag found
          partialField = new CollectingPlainTextField(prefix, suffix, streamStartIdx + startIdx, xmlContext, history, future);
          partialField.addText(prefix);
          if (idx != startIdx)
          {
            plainContentFound = true;
          }
          // Keep the earliest piece start seen in this call. A field that completes resets it to
          // -1, so the next field starts a fresh range.
          lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + startIdx;
          idx = startIdx + prefix.length();
          lastPieceEndIdx = streamStartIdx + idx - 1;
        }
        else // startIdx == -1, start tag not found
        {
          // set idx to buffer end and end scan loop
          // BUT then have to worry about a partial start tag at end of buffer
          // in case the start tag straddles bufferload boundaries

          boolean startFound = false;
          // check each subsequent consistent substring of prefix to see if
          // it matches an end substring of buffer
          for (int i = 1; i < prefix.length(); i++)
          {
            // Tries the longest proper prefix of the prefix first, so the largest possible partial
            // start tag is the one kept. A one-character prefix never enters this loop.
            String subPrefix = prefix.substring(0, prefix.length() - i);
            if (buffer.endsWith(subPrefix))
            {
              // add the 'partial' prefix to the field of interest and
              // stop looking for prefix
              int fieldStartInBufferIdx = buffer.length() - subPrefix.length();
              partialField = new CollectingPlainTextField(prefix, suffix, streamStartIdx + fieldStartInBufferIdx, xmlContext, history, future);
              partialField.addText(subPrefix);
              // The rest of the start tag is expected at the beginning of the next buffer.
              partialField.partialStart = true;
              partialField.partialStartTag = subPrefix;
              if (idx != fieldStartInBufferIdx)
              {
                plainContentFound = true;
              }
              lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + fieldStartInBufferIdx;
              // This points at the buffer end, so the loop exits after this.
              idx = fieldStartInBufferIdx + subPrefix.length();
              lastPieceEndIdx = streamStartIdx + idx - 1;
              startFound = true;
              break;
            }
          }
          if (!startFound)
          {
            idx = buffer.length();
            plainContentFound = true;
          }
        }
      }
      else // partialField != null
      { // collect field text up to the end tag
        if (partialField.partialStart)
        {
          String remainderOfStartTag = prefix.substring(partialField.partialStartTag.length());
          // This matches at buffer offset 0, which is where a tag split across buffers continues.
          if (buffer.startsWith(remainderOfStartTag))
          {
            String fieldText = buffer.getString(0, remainderOfStartTag.length());
            partialField.addText(fieldText);
            partialField.partialStart = false;
            lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + idx;
            idx += fieldText.length();
            lastPieceEndIdx = streamStartIdx + idx - 1;
            // field start now complete
          }
          else
          { // has buffer broken up partial field?
            char nextRequiredStartTagChar = remainderOfStartTag.charAt(0);
            // The buffer may be shorter than the remaining tag. In that case, match one character
            // at a time and grow partialStartTag until the prefix is complete.
            if (buffer.charAt(idx) == nextRequiredStartTagChar)
            {
              // yes - add the char and keep looking
              partialField.addText(String.valueOf(nextRequiredStartTagChar));
              partialField.partialStartTag += nextRequiredStartTagChar;
              lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + idx;
              idx++;
              lastPieceEndIdx = streamStartIdx + idx - 1;
            }
            else if (partialField.isComment())
            {
              partialField.partialEnd = false;
              partialField.partialEndTag = null;
            }
            else  // field collected is not what we thought it was
            {
              // time to give up
              partialField = null;
            }
          }
        }
        else if (partialField.partialEnd)
        {
          String remainderOfEndTag = suffix.substring(partialField.partialEndTag.length());
          if (buffer.startsWith(remainderOfEndTag))
          {
            // If nothing of the field was taken in this call before now, the field began in an
            // earlier buffer. Its range then starts at this buffer's first character.
            partialField.startIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx;
            // This is the stream index of the last suffix character. Example: streamStartIdx 100
            // with a 2-character remainder gives 101.
            partialField.endIdx = streamStartIdx + remainderOfEndTag.length() - 1;
            String fieldText = buffer.getString(0, remainderOfEndTag.length());
            partialField.addText(fieldText);

            // a comment is only complete once it is properly terminated
            boolean fieldCompleted = false;
            // A comment that has reached a suffix but is not yet terminated stays open and keeps
            // collecting.
            if (partialField.isComment())
            {
              if (partialField.commentComplete())
              {
                fieldCompleted = true;
              }
            }
            else // not a comment
            {
              fieldCompleted = true;
            }
            if (fieldCompleted)
            {
              partialField.setComplete(history);
              fields.add(partialField);
              partialField = null;
              lastPieceStartIdx = -1;
              lastPieceEndIdx = -1;
            }
            else
            {
              partialField.partialEnd = false;
              partialField.partialEndTag = null;
              lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx;
              lastPieceEndIdx = partialField.endIdx;
            }
            // Advance past the consumed text even when a comment stays open.
            idx += fieldText.length();
          }
          else
          { // has buffer broken up partial end tag?
            char nextRequiredEndTagChar = remainderOfEndTag.charAt(0);
            if (buffer.charAt(idx) == nextRequiredEndTagChar)
            {
              // yes - add the char and keep looking
              partialField.addText(String.valueOf(nextRequiredEndTagChar));
              partialField.partialEndTag += nextRequiredEndTagChar;
              lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + idx;
              idx++;
              lastPieceEndIdx = streamStartIdx + idx - 1;
            }
            else if (partialField.isComment())
            { // continue comment search if separate end tag does not match
              partialField.partialEnd = false;
              partialField.partialEndTag = null;
            }
            else
            { // not an end tag after all - keep collecting the field
              partialField.partialEnd = false;
              partialField.partialEndTag = null;
            }
          }
        }
        else // partial already handled
        {
          int endIdx = buffer.indexOf(suffix, idx);
          if (endIdx != -1)
          {
            partialField.startIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx;
            // Example: streamStartIdx 100, suffix found at offset 5, suffix length 2. The field
            // ends at stream index 106.
            partialField.endIdx = streamStartIdx + endIdx + suffix.length() - 1;
            // The length runs from idx through the last suffix character, so the suffix is
            // included in the field text.
            String fieldText = buffer.getString(idx, (endIdx + suffix.length() - idx));
            partialField.addText(fieldText);

            // a comment is only complete once it is properly terminated
            boolean fieldCompleted = false;
            if (partialField.isComment())
            {
              if (partialField.commentComplete())
              {
                fieldCompleted = true;
              }
            }
            else // not a comment
            {
              fieldCompleted = true;
            }

            if (fieldCompleted)
            {
              partialField.setComplete(history);
              fields.add(partialField);
              partialField = null;
              lastPieceStartIdx = -1;
              lastPieceEndIdx = -1;
            }
            idx += fieldText.length();
          }
          else // (endIdx == -1) no end tag in the rest of this buffer
          {
            // field is not finished but could have a partial end tag
            boolean endFound = false;
            for (int i = 1; i < suffix.length(); i++)
            {
              String subSuffix = suffix.substring(0, suffix.length() - i);
              if (buffer.endsWith(subSuffix))
              {
                // found "subsuffix" at end of buffer
                // add the 'partial' end to the field text and keep the state
                String fieldText = buffer.getString(idx, buffer.length() - idx);
                partialField.addText(fieldText);
                partialField.partialEnd = true;
                partialField.partialEndTag = subSuffix;
                endFound = true;
                lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + idx;
                idx += fieldText.length();
                lastPieceEndIdx = streamStartIdx + idx - 1;
                break;
              }
            }
            if (!endFound)
            {
              String fieldText = buffer.getString(idx, buffer.length() - idx);
              partialField.addText(fieldText);
              lastPieceStartIdx = (lastPieceStartIdx != -1) ? lastPieceStartIdx : streamStartIdx + idx;
              idx += fieldText.length();
              lastPieceEndIdx = streamStartIdx + idx - 1;
            }
            // Only non-comment fields are checked, and only while no suffix has been found yet.
            // Comments can be any length.
            if (partialField.fieldText != null && !partialField.isComment())
            {
              // The total collected length across all buffers is compared against the limit, not
              // just this buffer's part.
              if (partialField.fieldText.length() > PROPERTY_MAX_PLAIN_FIELD_LEN)
              {
                // generate an error as this is likely to be a missing closing field suffix
                throw new TemplateParseException("Field is too long (max is "
                        + PROPERTY_MAX_PLAIN_FIELD_LEN + ").  You can set \""
                        + PROPERTY_NAME_MAX_PLAIN_FIELD_LEN + "\" to a higher value to "
                        + "allow this type of field to be processed.");
              }
            }
          }
        }
      }
    }

    // The part of an unfinished field seen in this buffer is recorded as a skip section, so the
    // caller can treat it apart from plain content.
    if (partialField != null && !partialField.isComplete())
    {
      partialField.addSkipSection(lastPieceStartIdx, lastPieceEndIdx);
    }
  }

  public boolean plainContentFound()
  {
    // An open field counts as plain content unless the next buffered element is a text chunk
    // rather than a tag.
    if (partialField != null && !lastProcessFirstFutureIsChunk)
    {
      // a partial field is open so plain content has been found.
      return true;
    }
    return plainContentFound;
  }
}
