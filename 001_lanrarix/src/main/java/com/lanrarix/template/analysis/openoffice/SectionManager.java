package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the parsing of section fields "open" and "close",
 * so that they can match each other.
 */
class SectionManager
{
  /**
   * The first section started while none is current becomes the root and stays the root for the
   * life of this manager.
   */
  private SimpleTemplateSection rootSection;
  private SimpleTemplateSection currentSection;
  private boolean hasErrors;

  private static final String SUGGESTION_OPEN_OFFICE_POST_TABLE_FIELD_STRIP_BUG =
          "There is an OpenOffice bug that removes fields directly after a table " +
                  "which is inside another table (word templates only). " +
                  " Insert dummy section fields on a line by itself after the " +
                  "table like this: <<cs_false>><<es_>>. " +
                  " If OpenOffice strips it, no harm done (Lanrarix will strip it otherwise).";

  /**
   * Start a new section.  Reparents the section to the current section
   *
   * @param section the section to start
   */
  public void startSection(SimpleTemplateSection section)
  {
    startSection(section, false, false);
  }

  /**
   * Start a new section.  Reparents the section to the current section
   *
   * @param section the section to start
   */
  public void startSection(SimpleTemplateSection section, boolean ownOverlappedChildren, boolean position)
  {
    // Only a container section can take children. Starting a section inside a non-container throws
    // instead of silently attaching it elsewhere.
    if (currentSection != null)
    {
      if (currentSection.isContainer())
      {
        // in case we revise ownership of content between nested sections that overlap
        if (position)
          currentSection.addSectionPositioned(section, ownOverlappedChildren, position);
        else
          currentSection.addSection(section);
        currentSection = section;
      }
      else // cannot add to current section
      {
        throw new IllegalStateException("Cannot add a section to the current section:" +
                currentSection.getClass().getName());
      }

    }
    else // no current section
    {
      // A section started after the root has closed becomes current, but the root is not replaced.
      if (rootSection == null)
      {
        // make this the root section
        rootSection = section;
      }
      currentSection = section;
    }
  }

  /**
   * Ends the current section
   *
   * @param sectionEndClass The section class to end
   * @param endIdx          The index in the flat file where the field ends.
   * @throws TemplateParseException if there is a parsing problem
   */
  public TemplateSection endSection(Class sectionEndClass, long endIdx, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException
  {
    return endSection(sectionEndClass, endIdx, false, history);
  }

  /**
   * Ends the current section
   *
   * @param sectionEndClass     The section class to end
   * @param endIdx              The index in the flat file where the field ends.
   * @param includePlainContent if true, will not remove empty sections
   * @return the ended section if found valid
   * @throws TemplateParseException if there is a parsing problem
   */
  public TemplateSection endSection(Class sectionEndClass, long endIdx, boolean includePlainContent, ODFContentAnalyzer.BufferedElementList history)
          throws TemplateParseException
  {
    TemplateSection endedSection = currentSection;
    if (currentSection != null)
    {
      // A null end class skips the type check. addSection relies on this.
      if (sectionEndClass != null && currentSection.getClass() != sectionEndClass)
      {
        long nearestParaCloseInsertPoint = 0;
        if (history != null)
        {
          // The error location is taken from the first open-paragraph tag in history. It points
          // just past that tag. If there is no such tag, 0 is used and the error is flagged as
          // outside a paragraph.
          for (int i = 0; i < history.size(); i++)
          {
            ODFContentAnalyzer.BufferedElement item = history.get(i);
            if (item.isTag && ODFHandlerObfImpl.isOpenParaTag(item.data))
            {
              nearestParaCloseInsertPoint = item.endIdx + 1;
              break;
            }
          }
        }
        boolean outsidePara = nearestParaCloseInsertPoint == 0;
        // name of the current section, if it has one
        String currentSectionName = null;
        if (currentSection instanceof TemplateNamedSection)
        {
          currentSectionName = ((TemplateNamedSection) currentSection).getSectionName();
        }

        // Only a cell end throws here. A row end falls through and closes the repeating section as
        // if it matched.
        if (currentSection.getClass().equals(SimpleTemplateRepeatableSection.class)
                && (sectionEndClass.equals(SimpleTemplateTableCell.class)
                || sectionEndClass.equals(SimpleTemplateTableRow.class)))
        {
          if (!sectionEndClass.equals(SimpleTemplateTableRow.class))
          {
            // The suggestion rebuilds the field as a row start with the same name, if the section
            // has one.
            String meant = FieldParser.DM_REPEATING_ROW_START_PREFIX;
            if (currentSectionName != null)
            {
              meant += currentSectionName;
              currentSectionName = FieldParser.DM_REPEATING_SECTION_START_PREFIX + currentSectionName;
            }
            if (currentSectionName == null)
            {
              currentSectionName = "Repeating Section";
            }

            throw new TemplateParseException("\"" + currentSectionName + "\" field is not matched.",
                    new String[]{
                            "Close the section using the matching close tag",
                            "Did you mean to use \"" + meant + "\"?",
                            SUGGESTION_OPEN_OFFICE_POST_TABLE_FIELD_STRIP_BUG},
                    nearestParaCloseInsertPoint, outsidePara);
          }
        }
        else if (currentSection.getClass().equals(SimpleTemplateConditionalSection.class)
                && (sectionEndClass.equals(SimpleTemplateTableCell.class)
                || sectionEndClass.equals(SimpleTemplateTableRow.class)))
        {
          // Same rule as for repeating sections: a row end closes the conditional section without
          // error.
          if (!sectionEndClass.equals(SimpleTemplateTableRow.class))
          {
            String meant = FieldParser.DM_CONDITIONAL_ROW_START_PREFIX;
            if (currentSectionName != null)
            {
              meant += currentSectionName;
              currentSectionName = FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX + currentSectionName;
            }
            if (currentSectionName == null)
            {
              currentSectionName = "Conditional Section";
            }

            throw new TemplateParseException("\"" + currentSectionName + "\" field is not matched.",
                    new String[]{
                            "Close the section using the matching close tag",
                            "Did you mean to use \"" + meant + "\"?",
                            SUGGESTION_OPEN_OFFICE_POST_TABLE_FIELD_STRIP_BUG},
                    nearestParaCloseInsertPoint, outsidePara);
          }
        }
        else if (sectionEndClass.equals(TemplateListSection.class)
                && (currentSection instanceof SimpleTemplateConditionalSection
                || currentSection instanceof SimpleTemplateRepeatableSection))
        {
          if (currentSectionName == null)
          {
            currentSectionName = "Conditional Section";
          }
          throw new TemplateParseException(
                  "\"" + currentSectionName + "\" end could not be matched.",
                  new String[]{"Make sure your start and end tags are not numbered" + " or " +
                          "bullet styled"},
                  nearestParaCloseInsertPoint, outsidePara);
        }
        else
        {
          // at a loss of what to do - so generate the default message
          String message = "Attempt to end a section of different type (current = " +
                  StringUtilities.getShortPeriodSepName(currentSection.getClass().getName()) +
                  ", ending = " +
                  StringUtilities.getShortPeriodSepName(sectionEndClass.getName()) + ")";

          if (SimpleTemplateTableCell.class.equals(sectionEndClass))
          {
            String[] suggestions = {SUGGESTION_OPEN_OFFICE_POST_TABLE_FIELD_STRIP_BUG};
            throw new TemplateParseException(message, suggestions, nearestParaCloseInsertPoint, outsidePara);
          }
          else
          {
            throw new TemplateParseException(message, null, nearestParaCloseInsertPoint, outsidePara);
          }
        }
      }
      // The end index is set before any removal, so a returned section always carries it.
      currentSection.setEndIndex(endIdx);

      // don't remove the root section, populable sections or skip sections
      if (includePlainContent || currentSection == rootSection || currentSection.isPopulable()
              || currentSection.isSkipSection())
      {
        // keep the section
      }
      else
      {
        // remove the section that has nothing to populate
        currentSection.getParentSection().removeSection(currentSection);
        endedSection = null;
      }
      // Closing always moves current up to the parent, including when the section was removed.
      currentSection = currentSection.getParentSection();
    }
    else // no current section
    {
      throw new TemplateParseException(
              "Attempt to end a section when none open (class = " +
                      sectionEndClass + ")", null, 0, true);
    }
    return endedSection;
  }

  /**
   * Adds a section.
   *
   * @param section the section to start
   * @param endIdx  The index in the flat file where the field ends.
   * @throws TemplateParseException if there is a parsing problem
   */
  public void addSection(SimpleTemplateSection section, long endIdx, ODFContentAnalyzer.BufferedElementList history)
          throws TemplateParseException
  {
    addSection(section, endIdx, false, history);
  }

  /**
   * Adds a section.
   *
   * @param section             the section to start
   * @param endIdx              The index in the flat file where the field ends.
   * @param includePlainContent if a section has no contents or children then by default it is removed. this overrides this
   * @throws TemplateParseException if there is a parsing problem
   */
  public void addSection(SimpleTemplateSection section,
                         long endIdx, boolean includePlainContent, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException
  {
    // Start and immediate end with no type check. The section survives only if it is populable, is
    // a skip section, or includePlainContent is set.
    startSection(section);
    endSection(null, endIdx, includePlainContent, history);
  }

  /**
   * Adds a skip section.
   *
   * @param endIdx The index in the flat file where the field ends.
   * @throws IllegalStateException - if no appropriate parent section can be found for the skip section
   */
  public SimpleTemplateSkipSection addSkipSection(long startIdx, long endIdx) throws IllegalStateException
  {
    SimpleTemplateSkipSection ss = new SimpleTemplateSkipSection();
    ss.setStartIndex(startIdx);
    ss.setEndIndex(endIdx);

    // add skip section to appropriate parent (sub)section
    // i.e. current section or parent if this is not appropriate.
    SimpleTemplateSection candidateParent = currentSection;

    if (candidateParent != null)
    {
      boolean addedToSubSection = false;

      // check if this can be added to any sub section preferentially
      TemplateSection[] subSections = currentSection.getSubSections();
      if (subSections != null && subSections.length > 0)
      {
        for (int i = 0; i < subSections.length; i++)
        {
          if (isAppropriateForSection(startIdx, endIdx, subSections[i]))
          {
            // An existing skip section that already covers the range makes a new one unnecessary.
            // ss is still returned, but it is not attached.
            if (subSections[i] instanceof SimpleTemplateSkipSection
                    && ((SimpleTemplateSkipSection) subSections[i]).getStartIndex() <= startIdx
                    && ((SimpleTemplateSkipSection) subSections[i]).getEndIndex() >= endIdx)
            {
              // required section is already there so do nothing
              addedToSubSection = true;
            }
            else if (subSections[i] instanceof SimpleTemplateSection)
            {
              // Inside a covering subsection, ss is added only if no skip section nested anywhere
              // below already masks it.
              if (!isMaskedBySkipSection(startIdx, endIdx, subSections[i].getSubSections()))
              {
                ((SimpleTemplateSection) subSections[i]).addSectionPositioned(ss);
              }
              addedToSubSection = true;
            }
          }
        }
      }

      if (!addedToSubSection)
      {
        // if current section is not appropriate, try higher up the tree
        while (candidateParent != null && !isAppropriateForSection(startIdx, endIdx, candidateParent))
        {
          candidateParent = candidateParent.getParentSection();
          if (candidateParent != null && candidateParent.getSubSections() != null)
          {
            TemplateSection[] peers = candidateParent.getSubSections();
            for (int i = 0; i < peers.length; i++)
            {
              // This assumes every subsection is a SimpleTemplateSection.
              SimpleTemplateSection candidatePeer = (SimpleTemplateSection) peers[i];
              if (isAppropriateForSection(startIdx, endIdx, candidatePeer))
              {
                candidateParent = candidatePeer;
                break;
              }
            }
          }
        }

        if (candidateParent != null)
        {
          if (!isMaskedBySkipSection(ss.getStartIndex(), ss.getEndIndex(),
                  candidateParent.getSubSections()))
          {
            candidateParent.addSectionPositioned(ss);

            // drop skip sections that are enclosed by another skip section
            TemplateSection[] sections = candidateParent.getSubSections();
            ArrayList sectionsToRemove = new ArrayList();
            for (int i = 0; i < sections.length; i++)
            {
              if (sections[i].isSkipSection() && sections[i] instanceof SimpleTemplateSection)
              {
                if (sections[i].getStartIndex() > ss.getStartIndex()
                        && sections[i].getEndIndex() < ss.getEndIndex())
                {
                  sectionsToRemove.add(sections[i]);
                }
                else if (sections[i].getStartIndex() < ss.getStartIndex()
                        && sections[i].getEndIndex() > ss.getEndIndex())
                {
                  // ss lies inside an existing skip section, so it is detached again even though
                  // it is returned.
                  sectionsToRemove.add(ss);
                }
              }
            }
            for (Iterator iterator = sectionsToRemove.iterator(); iterator.hasNext(); )
            {
              candidateParent.removeSection((SimpleTemplateSection) iterator.next());
            }
          }
        }
        else
        {
          throw new IllegalStateException("Cannot add a skip section.  No parent sections appropriate to add it to.");
        }
      }
    }
    else // current section == null;
    {
      // With no open section, skip sections go straight to the root.
      if (rootSection != null)
      {
        rootSection.addSectionPositioned(ss);
      }
      else
      {
        throw new IllegalStateException("Cannot add a skip section.  No parent sections appropriate to add it to.");
      }
    }
    return ss;
  }

  /**
   * Bounds are inclusive. Nested subsections are searched depth first, at any depth.
   */
  private boolean isMaskedBySkipSection(long startIdx, long pos, TemplateSection[] sectionsToScan)
  {
    if (sectionsToScan == null || sectionsToScan.length == 0)
    {
      return false;
    }
    // check each section for high level skip section bounding entire startidx, pos
    for (int i = 0; i < sectionsToScan.length; i++)
    {
      TemplateSection candidate = sectionsToScan[i];
      if (candidate instanceof SimpleTemplateSkipSection
              && candidate.getStartIndex() <= startIdx
              && candidate.getEndIndex() >= pos)
      {
        return true;
      }
    }
    // it is not masked by presence of high level skip section
    // check if there is a high level skip section in one of the subsections that masks us (recursive)
    for (int i = 0; i < sectionsToScan.length; i++)
    {
      if (isMaskedBySkipSection(startIdx, pos, sectionsToScan[i].getSubSections()))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isAppropriateForSection(long startIdx, long pos, TemplateSection section)
  {
    if (section instanceof SimpleTemplateRoot)
    {
      return true;
    }
    else
    {
      // An end index of 0 means the section has not been closed yet. Example: a section starting
      // at 100 and still open accepts any range starting at 100 or later.
      return (startIdx >= section.getStartIndex())
              && (pos <= section.getEndIndex() || section.getEndIndex() == 0);
    }
  }


  /**
   * Adds an error section.
   *
   * @param section the error section to add to the root section
   */
  public void addErrorSection(TemplateErrorSection section)
  {
    // This requires a root section to exist.
    rootSection.addSection(section);
    hasErrors = true;
  }

  public boolean hasErrors()
  {
    return hasErrors;
  }

  /**
   * Get the current section
   */
  public SimpleTemplateSection getCurrentSection()
  {
    return currentSection;
  }

  public static SimpleTemplateSection getPreviousSiblingSection(SimpleTemplateSection section)
  {
    SimpleTemplateSection result = null;
    if (section != null && section.getParentSection() != null)
    {
      // try to get the previous peer section in the parent
      TemplateSection[] kids = section.getParentSection().getSubSections();
      for (int i = 0; i < kids.length; i++)
      {
        // Matching is by identity. The result is null for a first child, for a section not in its
        // parent's list, or for a section with no parent.
        if (kids[i] == section)
        {
          if (i > 0)
          {
            result = (SimpleTemplateSection) kids[i - 1];
          }
          break;
        }
      }
    }
    return result;
  }

  /**
   * @return the top level section
   */
  public SimpleTemplateSection getRootSection()
  {
    return rootSection;
  }
}
