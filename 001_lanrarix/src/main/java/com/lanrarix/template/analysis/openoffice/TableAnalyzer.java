/*
 * Restructures a parsed table template in place so that marker fields in its rows and first-row
 * cells become real sections. Column analysis of the first row finds conditional-column markers,
 * hides them in skip sections and yields one entry per spanned column. That result drives both the
 * rewrite of the column definitions and the wrapping of matching cells in artificial conditional
 * sections. Header rows and non-header rows are then walked separately by a recursive pass that
 * turns start and end marker rows into nested repeatable or conditional sections, and that sets
 * alternating backgrounds and borders for repeated rows. Last come variable-setting fields for the
 * generated column conditions, per-cell and per-row border flags, and a full pass that rebuilds
 * the parent links changed by the rewrapping.
 */
package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.xml.XMLIndexedAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; apart from the logger, the only static state is the counter inside
 * ConditionalColumnContainer, whose increments are synchronized.
 */
public class TableAnalyzer {

  private static final Logger                log          = LogManager.getLogger(TableAnalyzer.class);
  /**
   * Stands in for a missing background colour, so a null colour and an explicit white compare as
   * equal when deciding whether repeated rows alternate.
   */
  private static final String                COLOUR_WHITE = "#ffffff";

  /**
   * Mutates the given table and returns that same instance. Parent links are rebuilt only after
   * all restructuring, because the analysis moves rows, cells and column definitions into newly
   * created wrapper sections. Throws TemplateParseException for unmatched or clashing row markers,
   * or for a conditioned column that some rows span.
   */
  public static SimpleTemplateTable analyze( SimpleTemplateTable table, 
                                             Map tableCellStyles, 
                                             boolean tableAlternatingDisabled )
      throws TemplateParseException {
    doMarkedUpTableAnalysis( table, tableAlternatingDisabled );
    resetParents( table.getSubSections(), table );
    return table;
  }

  /**
   * Walks the section tree depth-first, pointing each section at the given parent and recursing
   * into containers with that section as the new parent. Every entry must be a
   * SimpleTemplateSection or the cast fails. Sections directly inside a cell also learn their
   * containing cell: fields themselves, and for list sections only a first child that is a field.
   * A field nested deeper, such as inside a conditional inside a cell, is reached with a non-cell
   * parent and gets no containing cell here.
   */
  private static void resetParents( TemplateSection[] sections, SimpleTemplateSection parent ) {
    for ( int i = 0; sections != null && i < sections.length; i++ ) {
      SimpleTemplateSection section = (SimpleTemplateSection) sections[i];
      section.setParentSection( parent );
      if ( sections[i].isContainer() ) {
        resetParents( sections[i].getSubSections(), section );
      }
      if ( parent instanceof SimpleTemplateTableCell ) {
        if ( sections[i] instanceof SimpleTemplateField ) {
          ((SimpleTemplateField) sections[i]).setContainingCell( (SimpleTemplateTableCell) parent );
        } else if ( sections[i] instanceof TemplateListSection ) {
          if ( sections[i].getSubSections() != null && sections[i].getSubSections().length > 0 ) {
            if ( sections[i].getSubSections()[0] instanceof SimpleTemplateField ) {
              ((SimpleTemplateField) sections[i].getSubSections()[0]).setContainingCell( (SimpleTemplateTableCell) parent );
            }
          }
        }
      }
    }
  }

  /**
   * Look at the tags above the TABLE level in the containers for special information about
   * horizontal repeat and conditional columns, or looping section around certain rows (DMRS/DMRE)
   */
  private static void doMarkedUpTableAnalysis( SimpleTemplateTable table, 
                                               boolean tableAlternatingDisabled )
      throws TemplateParseException {
    // Must run before the row walk: it replaces the first row's conditional-column markers with
    // skip sections and produces the per-column conditions that the column breakdown and the cell
    // wrapping below both index by absolute column.
    ColumnAnalysis columnAnalysis = doColumnAnalysis( table );
    if ( columnAnalysis.hasConditionalColumns() ) {
      breakdownTableColumnDefinitions( table, columnAnalysis );
    }
    // Do a "look-ahead" for flagging if alternating rows are disabled in the table...
    int depth = 0;
    for ( int i = 0; i < table.getAllRows().length; i++ ) {
      SimpleTemplateTableRow currentRow = (SimpleTemplateTableRow) table.getAllRows()[i];
      RowInfo rowInfo = getRowInfo( currentRow );
      if ( rowInfo.isRowConditionalStart || rowInfo.isRowRepeatStart ) {
        depth++;
      } else if ( rowInfo.isRowRepeatOrConditionalEnd ) {
        depth--;
      } else if ( depth == 0 ) {
        // Check this outermost node for ND fields
        if ( lookAheadForAlternateDisabled( currentRow.getSubSections() ) ) {
          // Only this local copy changes; from here it turns off the background colours for every
          // repeating section in both the header and the non-header rows.
          tableAlternatingDisabled = true;
          break;
        }
      }
    }

    // Analyze all the rows of the table, pull out any ${DMC} commands from the table
    // and perform conditional column sections inside the table
    SimpleTemplateContainer processedRows = new SimpleTemplateContainer();
    // Header rows and non-header rows go through separate walks with separate result containers,
    // so a start marker in one group can never be closed by an end marker in the other; such a
    // pair throws because the walk runs out of rows.
    if ( table.getHeaderRows() != null ) {
      doMarkedUpRepeatingOrConditionalRowAnalysis( table, 
                                                   table.getHeaderRows(), 
                                                   0, 
                                                   processedRows, 
                                                   null, 
                                                   columnAnalysis,
                                                   tableAlternatingDisabled );
      // The walk's output holds plain rows plus the new repeatable and conditional sections;
      // marker start and end rows are not added and appear only as the index ranges of those
      // sections.
      table.replaceHeaderRows( processedRows.getSubSections() );
    }
    // A fresh container is required here; reusing the header container would carry the header rows
    // into the non-header replacement as well.
    processedRows = new SimpleTemplateContainer();
    if ( table.getNonHeaderRows() != null ) {
      doMarkedUpRepeatingOrConditionalRowAnalysis( table,
                                                   table.getNonHeaderRows(), 
                                                   0, 
                                                   processedRows, 
                                                   null, 
                                                   columnAnalysis,
                                                   tableAlternatingDisabled );
      table.replaceNonHeaderRows( processedRows.getSubSections() );
    }

    // Finally, if we have any conditional columns, do a few more things
    if ( columnAnalysis.hasConditionalColumns() ) {
      // Save the generated conditionals back into the table
      for ( int i = 0; i < columnAnalysis.getColumnCount(); i++ ) {
        // Each absolute column with a condition gets its own artificial field that assigns the
        // marker's text to the column's generated variable. If the marker text without its prefix
        // is E and the name is $DM_4_812_1000, the field name is $DM_4_812_1000=E. A cell spanning
        // two marked columns therefore yields two such fields with the same E under different
        // names.
        String conditionName = columnAnalysis.getConditionName( i );
        if ( conditionName != null ) {
          SimpleTemplateField setVarField = new SimpleTemplateField();
          setVarField.setFieldName( conditionName + "=" + columnAnalysis.getConditionField( i ).getParsedFieldDetails().getOriginalFieldTextSansPrefix() );
          // Start and end index 0 give the artificial field an empty range at index 0.
          setVarField.setStartIndex( 0 );
          setVarField.setEndIndex( 0 );
          setVarField.setArtificial( true );
          setVarField.setParsedFieldDetails( FieldParser.parse( setVarField.getFieldName() ) );
          table.addSectionPositioned( setVarField );
        }
      }

      // Mark each cell with whether all the cells to its left, and all the cells to its
      // right, are conditional
      TemplateSection[] rows = table.getAllRows();
      if ( rows != null ) {
        for ( int rowIdx = 0; rowIdx < rows.length; rowIdx++ ) {
          TemplateSection row = rows[rowIdx];
          TemplateSection[] cells = row.getSubSections();
          if ( cells != null ) {
            for ( int cellIdx = 0; cellIdx < cells.length; cellIdx++ ) {
              TemplateSection cellSection = cells[cellIdx];
              if ( cellSection instanceof SimpleTemplateConditionalSection ) {
                cellSection = cellSection.getSubSections() != null
                              && cellSection.getSubSections().length > 0
                              ? cellSection.getSubSections()[0] : null;
              }
              if ( cellSection instanceof SimpleTemplateTableCell ) {
                SimpleTemplateTableCell cell = (SimpleTemplateTableCell) cellSection;
                cell.setAllColumnsLeftConditional( areAllColumnsLeftConditional( cells, cellIdx ) );
                cell.setAllColumnsRightConditional( areAllColumnsRightConditional( cells, cellIdx ) );
              }
            }
          }
        }
      }

      // Record each row's outer left and right borders from its first and last cells
      rows = table.getAllRows();
      // Only entries that are SimpleTemplateTableRow are handled. The first and last entries may
      // be conditional wrappers and are unwrapped once, as in the previous pass. A row with one
      // entry takes both borders from that cell.
      if ( rows != null ) {
        for ( int rowIdx = 0; rowIdx < rows.length; rowIdx++ ) {
          if ( rows[rowIdx] instanceof SimpleTemplateTableRow ) {
            SimpleTemplateTableRow row = (SimpleTemplateTableRow) rows[rowIdx];
            TemplateSection[] cells = row.getSubSections();
            if ( cells != null && cells.length > 0 ) {
              TemplateSection cellSection = cells[0];
              if ( cellSection instanceof SimpleTemplateConditionalSection ) {
                cellSection = cellSection.getSubSections() != null
                              && cellSection.getSubSections().length > 0 ? cellSection.getSubSections()[0] : null;
              }
              if ( cellSection instanceof SimpleTemplateTableCell ) {
                row.setLeftBorderStyle( ((SimpleTemplateTableCell) cellSection).getStyle().getOriginalLeftBorder() );
              }
              // same thing happens on the last borders (if they're also conditional)
              cellSection = cells[cells.length - 1];
              if ( cellSection instanceof SimpleTemplateConditionalSection ) {
                cellSection = cellSection.getSubSections() != null
                              && cellSection.getSubSections().length > 0 ? cellSection.getSubSections()[0] : null;
              }
              if ( cellSection instanceof SimpleTemplateTableCell ) {
                row.setRightBorderStyle( ((SimpleTemplateTableCell) cellSection).getStyle().getOriginalRightBorder() );
              }
            }
          }
        }
      }
    }
  }

  /**
   * True only when idx is inside the array, is not the first position, and every entry before it
   * is a conditional section. With entries [C, C, X] the result is true for idx 2 and false for
   * idx 0, because an empty left side does not count.
   */
  private static boolean areAllColumnsLeftConditional( TemplateSection[] cells, int idx ) {
    if ( cells == null || idx == 0 || idx > cells.length - 1 ) {
      return false;
    }
    boolean allConditional = true;
    for ( int i = 0; i < idx; i++ ) {
      TemplateSection cell = cells[i];
      if ( !(cell instanceof SimpleTemplateConditionalSection) ) {
        allConditional = false;
        break;
      }
    }
    return allConditional;
  }

  /**
   * Mirror of the left-hand check: false for the last position or beyond, otherwise true when
   * every later entry is conditional. With [X, C, C], idx 0 gives true and idx 2 gives false.
   */
  private static boolean areAllColumnsRightConditional( TemplateSection[] cells, int idx ) {
    if ( cells == null || idx >= cells.length - 1 ) {
      return false;
    }
    boolean allConditional = true;
    for ( int i = idx + 1; i < cells.length; i++ ) {
      TemplateSection cell = cells[i];
      if ( !(cell instanceof SimpleTemplateConditionalSection) ) {
        allConditional = false;
        break;
      }
    }
    return allConditional;
  }

  /**
   * Only the first row decides which columns are conditional. Each cell adds one entry per column
   * it spans, so entries line up with absolute column positions. First-row cells A (span 1, no
   * marker) and B (span 2, marker M) give [none, M, M], each M in its own container with its own
   * generated name.
   */
  private static ColumnAnalysis doColumnAnalysis( SimpleTemplateTable table )
      throws TemplateParseException {
    ColumnAnalysis analysis = new ColumnAnalysis();
    if ( table.getSubSections() != null ) {
      TemplateSection[] rows = table.getAllRows();
      if ( rows != null ) {
        SimpleTemplateTableRow firstRow = (SimpleTemplateTableRow) rows[0];
        TemplateSection[] cells = firstRow.getSubSections();
        for ( int cell = 0; cells != null && cell < cells.length; cell++ ) {
          TemplateSection[] cellContents = cells[cell].getSubSections();
          // A non-cell entry is only logged and adds no entry at all.
          if ( !(cells[cell] instanceof SimpleTemplateTableCell) ) {
            log.warn( "Expected cell, but got a " + cells[cell].getClass().getName() );
          } else {
            TemplateField conditionalField = doColumnAnalysis( cellContents );
            int columnsSpanned = ((SimpleTemplateTableCell) cells[cell]).getColumnsSpanned();
            for ( int i = 0; i < columnsSpanned; i++ ) {
              analysis.add( conditionalField );
            }
          }
        }
      }
    }

    return analysis;
  }

  /**
   * Returns the first conditional-column marker in depth-first order, or null. Every marker among
   * the direct entries is swapped, in the given array, for a skip section holding the marker, so
   * it is not rendered. Markers inside list sections are swapped by the recursive call on that
   * list's children. If a list section holding a marker comes before a direct marker, the list's
   * marker wins.
   */
  private static TemplateField doColumnAnalysis( TemplateSection[] cellContents ) {
    TemplateField conditionalField = null;

    for ( int cellContentIdx = 0; cellContents != null && cellContentIdx < cellContents.length; cellContentIdx++ ) {
      if ( cellContents[cellContentIdx] instanceof TemplateField ) {
        TemplateField field = (TemplateField) cellContents[cellContentIdx];
        ParsedField parsedField = field.getParsedFieldDetails();
        if ( parsedField.isConditionalColumn() ) {
          if ( conditionalField == null ) {
            conditionalField = field;
          }
          // Replace the conditional column indicator with skip so as not to render it!
          SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
          skip.setStartIndex( field.getStartIndex() );
          skip.setEndIndex( field.getEndIndex() );
          skip.setSubSections( new TemplateSection[] { field } );
          cellContents[cellContentIdx] = skip;
        }
      } else if ( cellContents[cellContentIdx] instanceof TemplateListSection ) {
        TemplateField nestedField = doColumnAnalysis( cellContents[cellContentIdx].getSubSections() );
        if ( conditionalField == null ) {
          conditionalField = nestedField;
        }
      }
    }

    return conditionalField;
  }

  /*
   * Rework the table's column definitions so that each definition occupies exactly one column:
   * definitions carrying a repeat count are expanded into individual definitions, and the
   * definitions of conditional columns are wrapped in artificial conditional sections.
   */
  @SuppressWarnings( "unchecked" )
  private static void breakdownTableColumnDefinitions( SimpleTemplateTable table,
                                                       ColumnAnalysis columnAnalysis )
      throws TemplateParseException {
    // Collects the rewritten definitions in order; columnIdx counts absolute columns, advancing
    // once per materialized column so it lines up with the ColumnAnalysis entries.
    ArrayList newColumnDefinitions = new ArrayList();
    // Change the column definitions to reflect the repeated columns/conditional
    TemplateSection[] columns = table.getColumns();
    int columnIdx = 0;
    for ( int i = 0; i < columns.length; i++ ) {
      TemplateTableColumn column = (TemplateTableColumn) columns[i];
      // Repeated column definition?
      XMLIndexedAttribute repeatAtt = column.getTag().getAttribute( "table:number-columns-repeated" );
      if ( repeatAtt != null ) {
        // The original repeated definition stays in place wrapped in a skip section, and the
        // expanded copies follow it, each an empty-range plain-text section at the end of the
        // original tag.
        SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
        skip.setStartIndex( column.getStartIndex() );
        skip.setEndIndex( column.getEndIndex() );
        skip.setSubSections( new TemplateSection[] { column } );
        newColumnDefinitions.add( skip );
        // Repeating column!
        String tagWithoutRepeat = column.getTag().getTagWithoutAttribute( "table:number-columns-repeated" );
        // Materialize one definition per repeated column, conditional where needed
        int rptCount = Integer.parseInt( repeatAtt.getValue() );
        while (rptCount-- > 0) {
          SimpleTemplatePlainTextSection newGroupSection = new SimpleTemplatePlainTextSection( tagWithoutRepeat );
          newGroupSection.setStartIndex( column.getTag().getEndIdx() );
          newGroupSection.setEndIndex( column.getTag().getEndIdx() );
          // The wrapper is named by the column's generated variable and gets parsed details built
          // from the conditional-section start prefix plus that name, so later stages see it as a
          // conditional section marked artificial.
          if ( columnAnalysis.isConditional( columnIdx ) ) {
            SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
            cs.addSection( newGroupSection );
            cs.setStartIndex( column.getTag().getEndIdx() );
            cs.setEndIndex( column.getTag().getEndIdx() );
            cs.setSectionName( columnAnalysis.getConditionName( columnIdx ) );
            cs.setArtificial( true );
            ParsedField parsedField = FieldParser.parse( FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX 
                                                         + cs.getSectionName() );
            cs.setParsedFieldDetails( parsedField );
            newColumnDefinitions.add( cs );
          } else {
            newColumnDefinitions.add( newGroupSection );
          }
          columnIdx++;
        }
      } else {
        // A single definition is either wrapped over its own tag's range or kept unchanged.
        if ( columnAnalysis.isConditional( columnIdx ) ) {
          SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
          cs.addSection( column );
          cs.setStartIndex( column.getTag().getStartIdx() );
          cs.setEndIndex( column.getTag().getEndIdx() );
          cs.setSectionName( columnAnalysis.getConditionName( columnIdx ) );
          cs.setArtificial( true );
          ParsedField parsedField = FieldParser.parse( FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX 
                                                       + cs.getSectionName() );
          cs.setParsedFieldDetails( parsedField );
          newColumnDefinitions.add( cs );
        } else {
          newColumnDefinitions.add( column );
        }
        columnIdx++;
      }
    }
    // Unchanged column definitions are not carried into the replacement
    Iterator it = newColumnDefinitions.iterator();
    while (it.hasNext()) {
      if ( it.next() instanceof TemplateTableColumn ) {
        it.remove();
      }
    }
    // When every definition was left unchanged the list is now empty, and the table's columns are
    // not replaced.
    if ( newColumnDefinitions.size() > 0 ) {
      SimpleTemplateSection[] replacement = new SimpleTemplateSection[newColumnDefinitions.size()];
      newColumnDefinitions.toArray( replacement );
      table.replaceColumns( replacement );
    }
  }
  
  /**
   * Recursive walk over one row group: rows from curRowIdx are appended to analyzedRowStructure
   * until an end-marker row closes it. A start row opens a nested section, the recursive call
   * fills it and returns the index of its end row, and the loop's increment steps past that row.
   * Returns the end row's index, or tableRows.length when the rows run out. rrStyleInfo describes
   * the start row of the innermost repeatable section; it is null at top level and inside
   * conditional sections, where the closing code never reads it.
   */
  private static int doMarkedUpRepeatingOrConditionalRowAnalysis( SimpleTemplateTable table,
                                                                  TemplateSection[] tableRows,
                                                                  int curRowIdx,
                                                                  SimpleTemplateContainer analyzedRowStructure,
                                                                  RRStyleInfo rrStyleInfo,
                                                                  ColumnAnalysis columnAnalysis,
                                                                  boolean enableAlternatingRowFound )
      throws TemplateParseException {
    // An empty remainder returns at once; for a nested call this index equals the length, which
    // the caller reports as a missing end row.
    if ( curRowIdx >= tableRows.length ) {
      return curRowIdx;
    }
    for ( int i = curRowIdx; i < tableRows.length; i++ ) {
      SimpleTemplateTableRow currentRow = (SimpleTemplateTableRow) tableRows[i];
      RowInfo rowInfo = getRowInfo( currentRow );
      if ( rowInfo.isRowRepeatStart ) {
        SimpleTemplateRepeatableSection rs = new SimpleTemplateRepeatableSection();
        rs.setSectionName( rowInfo.sectionName );
        rs.setStartIndex( currentRow.getStartIndex() );
        // The start row's range becomes the section's start and preamble end; the row itself is
        // not kept as a child.
        rs.setPreAmbleEndIdx( currentRow.getEndIndex() );
        rs.setSkipPreAndPostAmble( true );
        rs.setDerivedFromRepeatingTableRow( true );
        ParsedField parsedField = FieldParser.parse( FieldParser.DM_REPEATING_SECTION_START_PREFIX 
                                                     + rs.getSectionName() );
        rs.setParsedFieldDetails( parsedField );
        // getRowInfo has already turned an unspecified step of -1 into 1.
        rs.setStepSize( rowInfo.repeatStepSize  );
        rs.setStepDown( rowInfo.repeatStepDown );
        analyzedRowStructure.addSection( rs );
        // The section is attached to its parent first, and its children are set from the start
        // row's directives before the recursive call. The directives must be in place before the
        // body rows are appended to this same section by that call, so they come first, ahead of
        // the body rows.
        rs.setSubSections( extractHeaderRowDirectivesToKeep( currentRow ) );
        // A new RRStyleInfo snapshot of this start row supplies the first body row's top borders
        // and the alternate colours when the matching end row is reached.
        i = doMarkedUpRepeatingOrConditionalRowAnalysis( table, 
                                                         tableRows, 
                                                         i + 1, 
                                                         rs, 
                                                         new RRStyleInfo( currentRow ), 
                                                         columnAnalysis,
                                                         enableAlternatingRowFound );
        // we should now be pointing at the end of the repeating section (exclusive)
        // But if we're not, there's a problem
        if ( i >= tableRows.length ) {
          throw new TemplateParseException( "Cannot find end repeat row for repeating row \""
                                            + rowInfo.sectionName + "\" ", 
                                            new String[] { "Check that your repeating or conditional row markers match",
                                                          "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template."
                                            }, 
                                            rowInfo.relevantErrorInsertIndex );
        }
        // The end row info may simply have a bogus ${DMRE} section flag
        RowInfo endRowInfo = getRowInfo( (SimpleTemplateTableRow) tableRows[i] );
        // An end row with an empty name closes any section; any other name must equal the start
        // row's. For a start named items, an end named items or an empty end closes it, while an
        // end named other throws.
        if ( !"".equals( endRowInfo.sectionName ) && !rowInfo.sectionName.equals( endRowInfo.sectionName ) ) {
          throw new TemplateParseException( "Found  \""
                                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                            + endRowInfo.sectionName
                                            + "\" instead of \""
                                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                            + rowInfo.sectionName
                                            + "\"", endRowInfo.relevantErrorInsertIndex );
        }

      } else if ( rowInfo.isRowConditionalStart ) {
        // Built like the repeatable case but without step settings or the row-derived flag; the
        // recursive call gets no RRStyleInfo because only repeatable sections read it when
        // closing.
        SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
        cs.setSectionName( rowInfo.sectionName );
        cs.setStartIndex( currentRow.getStartIndex() );
        cs.setPreAmbleEndIdx( currentRow.getEndIndex() );
        cs.setSkipPreAndPostAmble( true );
        ParsedField parsedField = FieldParser.parse( FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX 
                                                     + cs.getSectionName() );
        cs.setParsedFieldDetails( parsedField );
        analyzedRowStructure.addSection( cs );
        cs.setSubSections( extractHeaderRowDirectivesToKeep( currentRow ) );
        i = doMarkedUpRepeatingOrConditionalRowAnalysis( table, 
                                                         tableRows, 
                                                         i + 1, 
                                                         cs, 
                                                         null, 
                                                         columnAnalysis,
                                                         enableAlternatingRowFound );
        // we should now be pointing at the end of the conditional row section (exclusive)
        // But if we're not, there's a problem
        if ( i >= tableRows.length ) {
          throw new TemplateParseException( "Cannot find end row for conditional row \""
                                            + rowInfo.sectionName + "\" ", 
                                            new String[] { "Check that your repeating or conditional row markers match",
                                                          "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template."
                                            }, 
                                            rowInfo.relevantErrorInsertIndex );
        }
        // The end row info may simply have a bogus ${DMRE} section flag
        RowInfo endRowInfo = getRowInfo( (SimpleTemplateTableRow) tableRows[i] );
        if ( !"".equals( endRowInfo.sectionName ) && !rowInfo.sectionName.equals( endRowInfo.sectionName ) ) {
          throw new TemplateParseException( "Found  \""
                                            + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX
                                            + endRowInfo.sectionName
                                            + "\" with no starting repeating or conditional row", 
                                            endRowInfo.relevantErrorInsertIndex );
        }
      } else if ( rowInfo.isRowRepeatOrConditionalEnd ) {
        // At this point, we're supposed to be in the middle of processing a
        // repeating or conditional section
        boolean endingRepeatingRow = analyzedRowStructure instanceof SimpleTemplateRepeatableSection;
        boolean endingConditionalRow = analyzedRowStructure instanceof SimpleTemplateConditionalSection;
        // An end row reached while still at the top level of the group has nothing to close and
        // throws.
        if ( !endingRepeatingRow && !endingConditionalRow ){
          RowInfo endRowInfo = getRowInfo( currentRow );
          throw new TemplateParseException( "Found unexpected end sequence in table for conditional/repeating rows named \""
                                            + endRowInfo.sectionName + "\"", 
                                            new String[] { "Check that your repeating or conditional row markers match",
                                                          "Make sure any repeating or conditional rows are ALL heading rows or ALL NOT heading rows in the table properties in your template."
                                            }, 
                                            endRowInfo.relevantErrorInsertIndex );
        }
        // save the end row bits
        analyzedRowStructure.setPostAmbleStartIdx( currentRow.getStartIndex() );
        analyzedRowStructure.setEndIndex( currentRow.getEndIndex() );
        // Perform the alternating backgrounds action for repeating sections
        // (requires header row background colours and cell borders + the end
        // row borders) If alternating rows are disabled, these are never
        // painted in and instead flow down the table on their own
        if ( endingRepeatingRow ) {
          TemplateSection[] rows = analyzedRowStructure.getSubSections();
          // have another look for alternating disabled just in this row
          boolean endRowContainsAlternateDisabled = currentRow == null ? 
              false : 
              lookAheadForAlternateDisabled( currentRow.getSubSections() );
          // Alternation is also off when a no-alternate field appears in this end row or anywhere
          // in the section's children, which include the directives copied from the start row;
          // nested tables and row-derived repeatable sections are not searched.
          boolean lookAheadFoundnding = endRowContainsAlternateDisabled || lookAheadForAlternateDisabled( rows );
          for ( int row = 0; rows != null && row < rows.length; row++ ) {
            TemplateSection currentRepeatingRow = rows[row];
            // strip off conditional container sections to reach the row itself
            while (currentRepeatingRow instanceof SimpleTemplateConditionalSection 
                   && currentRepeatingRow.getSubSections() != null 
                   && currentRepeatingRow.getSubSections().length > 0) {
              currentRepeatingRow = currentRepeatingRow.getSubSections()[0];
            }
            TemplateSection[] cells = currentRepeatingRow.getSubSections();
            // cell is the position within the row, not the absolute column, and is the index into
            // the start-row and end-row snapshots; a position past their length reads their last
            // entry.
            for ( int cell = 0; cells != null && cell < cells.length; cell++ ) {
              SimpleTemplateTableCell theCell = null;
              if ( cells[cell] instanceof SimpleTemplateTableCell ) {
                theCell = (SimpleTemplateTableCell) cells[cell];
              } else if ( cells[cell] instanceof SimpleTemplateConditionalSection ) {
                // Peek into the conditions
                if ( cells[cell].getSubSections() != null
                     && cells[cell].getSubSections().length > 0
                     && cells[cell].getSubSections()[0] instanceof SimpleTemplateTableCell ) {
                  theCell = (SimpleTemplateTableCell) cells[cell].getSubSections()[0];
                }
              }
              if ( theCell != null ) {
                TableCellStyle theCellStyle = theCell.getStyle();
                if ( theCellStyle != null ) {
                  // Do we need to do background colours?
                  if ( !enableAlternatingRowFound && !lookAheadFoundnding ) {
                    // With alternation on, a body cell whose colour differs from the start row's
                    // cell at the same position gets both colours. A start cell of #eeeeee and a
                    // body cell with no colour (read as #ffffff) yield the pair #eeeeee then
                    // #ffffff and mark the table as dynamically styled; equal colours leave the
                    // cell alone.
                    String rrCellColour = rrStyleInfo.getBGColour( cell );
                    String currentCellColour = theCellStyle.getOrigBgColour();
                    // Treat null and white as the same
                    rrCellColour = rrCellColour == null ? COLOUR_WHITE : rrCellColour;
                    currentCellColour = currentCellColour == null ? COLOUR_WHITE : currentCellColour;
                    if ( !Equivalence.equivalentObjects( rrCellColour, currentCellColour ) ) {
                      theCellStyle.setAlternatingBackgroundColours( rrCellColour, currentCellColour );
                      table.setHasDynamicStyling( true );
                    }
                  }
                  // If it's the first or last row, also need to adjust borders
                  boolean deriveNewCellStyle = false;
                  String topBorder;
                  // Only the first child takes its top border from the start row, and only the
                  // last child its bottom border from the end row; other rows keep their own. A
                  // one-row body takes both from the marker rows.
                  if ( row == 0 ) {
                    topBorder = rrStyleInfo.getTopBorder( cell );
                    deriveNewCellStyle = true;
                  } else {
                    topBorder = theCellStyle.getOrigTopBorder();
                  }
                  String bottomBorder;
                  if ( row == rows.length - 1 ) {
                    // A fresh ERStyleInfo of the end row is built for each cell of the last entry.
                    bottomBorder = new ERStyleInfo( currentRow ).getBottomBorder( cell );
                    deriveNewCellStyle = true;
                  } else {
                    bottomBorder = theCellStyle.getOrigBottomBorder();
                  }
                  // When a border comes from a marker row, the cell gets a new TableCellStyle made
                  // from its current one, and the borders are set on that new object instead of
                  // the one the cell held before.
                  if ( deriveNewCellStyle ) {
                    theCellStyle = new TableCellStyle( theCellStyle );
                    theCell.setStyle( theCellStyle );
                  }
                  theCellStyle.setBorderStyles( topBorder, bottomBorder );
                  if ( theCellStyle.borderStylesVary() ) {
                    table.setHasDynamicStyling( true );
                  }
                }
              }
            }
          }
        }
        return i;
      } else {
        // Do we need to wrap in conditions?
        TemplateSection[] cells = currentRow.getSubSections();
        int absCellIdx = 0; // abs cell idx isn't trivially calculated due to cell spanning
        for ( int cell = 0; cells != null && cell < cells.length; cell++ ) {
          if ( cells[cell] instanceof SimpleTemplateTableCell ) {
            SimpleTemplateTableCell theCell = (SimpleTemplateTableCell) cells[cell];
            int colsSpanned = theCell.getColumnsSpanned();
            // Only cell entries advance absCellIdx, by their span: spans [2, 1] put the cells at
            // absolute columns 0 and 2.
            if ( columnAnalysis.isConditional( absCellIdx ) ) {
              // check syntax for sanity first
              boolean isConsistentlyConditioned = true;
              // A cell spanning several columns is wrapped only when every spanned column is
              // conditioned by a marker with the same field name. A spanned column with no
              // condition throws, and differing names leave the cell unwrapped. A cell over
              // columns 1 and 2 both marked M is wrapped using column 1's generated variable.
              String firstConditionFieldName = columnAnalysis.getConditionField( absCellIdx ).getFieldName();
              for ( int spannedColIdx = 1; spannedColIdx < colsSpanned; spannedColIdx++ ) {
                TemplateField conditionField = columnAnalysis.getConditionField( absCellIdx + spannedColIdx );
                if ( conditionField == null ) {
                  throw new TemplateParseException( "This column can't be conditioned because there are columns " +
                                                    "spanning this column in some rows of the table.", 
                                                    columnAnalysis.getConditionField( absCellIdx ).getStartIndex() );
                }
                String newCondFieldName = conditionField.getFieldName();
                if ( !firstConditionFieldName.equals( newCondFieldName ) ) {
                  isConsistentlyConditioned = false;
                  break;
                }
              }
              if ( isConsistentlyConditioned ) {
                SimpleTemplateConditionalSection cs = new SimpleTemplateConditionalSection();
                cs.setStartIndex( theCell.getStartIndex() );
                cs.setEndIndex( theCell.getEndIndex() );
                cs.setSectionName( columnAnalysis.getConditionName( absCellIdx ) );
                cs.setSubSections( new TemplateSection[] { theCell } );
                cs.setArtificial( true );
                ParsedField parsedField = FieldParser.parse( FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX 
                                                             + cs.getSectionName() );
                cs.setParsedFieldDetails( parsedField );
                // The wrapper replaces the cell inside the row's own children array, so the row
                // added below carries it.
                cells[cell] = cs;
              }
            }
            absCellIdx += colsSpanned;
          }
        }
        analyzedRowStructure.addSection( currentRow );
      }
    }
    // ran out and didn't find the end marker
    return tableRows.length;
  }

  /**
   * True when any entry, searched depth-first, is a no-alternate field; a null array gives false.
   */
  private static boolean lookAheadForAlternateDisabled( TemplateSection[] section ) {
    for ( int i = 0; section != null && i < section.length; i++ ) {
      if ( lookAheadForAlternateDisabled2( section[i] ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * A nested table, or a repeatable section made from table rows, counts as having none, so its
   * own markers do not affect the level being checked. Any other section is searched through all
   * of its children, skip sections included.
   */
  private static boolean lookAheadForAlternateDisabled2( TemplateSection section ) {
    // Recurse deeply but don't look into tables and don't look into RRs from
    // within a table
    if ( section instanceof SimpleTemplateTable || 
        (section instanceof SimpleTemplateRepeatableSection 
         && ((SimpleTemplateRepeatableSection) section).isDerivedFromRepeatingTableRow()) ) {
      return false;
    }
    if ( section instanceof TemplateNoTableRowAlternateField ) {
      return true;
    }
    TemplateSection[] kids = section.getSubSections();
    for ( int i = 0; kids != null && i < kids.length; i++ ) {
      if ( lookAheadForAlternateDisabled2( kids[i] ) ) {
        return true;
      }
    }
    return false;
  }

  /*
   * grab any header row directives that set variables or disable row alternation, keeping any
   * conditional or repeating sections that enclose them
   */
  static TemplateSection[] extractHeaderRowDirectivesToKeep( SimpleTemplateTableRow row ) {
    // Scans the contents of every cell in the row and returns null rather than an empty array when
    // nothing qualifies; that null becomes the new section's initial children.
    TemplateSection[] cells = row.getSubSections();
    List collect = new ArrayList();
    for ( int i = 0; cells != null && i < cells.length; i++ ) {
      TemplateSection[] filtered = collectDirectives( cells[i].getSubSections() );
      if ( filtered != null ) {
        for ( int j = 0; j < filtered.length; j++ ) {
          collect.add( filtered[j] );
        }
      }
    }
    if ( collect.isEmpty() ) {
      return null;
    }
    TemplateSection[] result = new TemplateSection[collect.size()];
    collect.toArray( result );
    return result;
  }

  private static TemplateSection[] collectDirectives( TemplateSection[] sections ) {
    // Wraps the list-filling overload, turning an empty result into null so callers can drop
    // containers that hold no directives.
    TemplateSection[] result = null;
    if ( sections != null ) {
      List collected = new ArrayList();
      collectDirectives( sections, collected );
      if ( collected.size() > 0 ) {
        result = new TemplateSection[collected.size()];
        collected.toArray( result );
      }
    }
    return result;
  }

  private static void collectDirectives( TemplateSection[] sections, List collector ) {
    // Keeps set-variable fields as they are and lifts a no-alternate field out of a skip section
    // whose first child it is. A conditional or repeatable section is kept as a shallow copy
    // holding only its directive children, so a directive keeps the conditions around it, and is
    // dropped when it holds none. List sections are flattened: their directives go straight into
    // the same collector without the list itself.
    if ( sections != null ) {
      for ( int i = 0; i < sections.length; i++ ) {
        if ( sections[i] instanceof SimpleTemplateConditionalSection ) {
          TemplateSection[] newItems = collectDirectives( sections[i].getSubSections() );
          if ( newItems != null ) {
            SimpleTemplateConditionalSection copy = ((SimpleTemplateConditionalSection) sections[i]).newShallowCopy();
            copy.setSubSections( newItems );
            collector.add( copy );
          }
        } else if ( sections[i] instanceof SimpleTemplateRepeatableSection ) {
          TemplateSection[] newItems = collectDirectives( sections[i].getSubSections() );
          if ( newItems != null ) {
            SimpleTemplateRepeatableSection copy = ((SimpleTemplateRepeatableSection) sections[i]).newShallowCopy();
            copy.setSubSections( newItems );
            collector.add( copy );
          }
        } else if ( sections[i] instanceof TemplateField ) {
          ParsedField parsedField = ((TemplateField) sections[i]).getParsedFieldDetails();
          if ( parsedField.isSetVariable() ) {
            collector.add( sections[i] );
          }
        } else if ( sections[i] instanceof SimpleTemplateSkipSection
                    && sections[i].getSubSections() != null && sections[i].getSubSections().length > 0
                    && sections[i].getSubSections()[0] instanceof TemplateNoTableRowAlternateField ) {
          collector.add( sections[i].getSubSections()[0] );
        } else if ( sections[i] instanceof TemplateListSection ) {
          collectDirectives( sections[i].getSubSections(), collector );
        }
      }
    }
  }

  /**
   * Marker information for one row; each instance sets at most one of the three marker flags.
   * sectionName is the marker text after its prefix and is null for a row without markers.
   * relevantErrorInsertIndex is the marker's start index, or 0 for a row without markers, and
   * locates parse errors.
   */
  private static class RowInfo {

    boolean        isRowRepeatStart;
    int            repeatStepSize;
    boolean        repeatStepDown;
    boolean        isRowRepeatOrConditionalEnd;
    boolean        isRowConditionalStart;
    String         sectionName;
    final long     relevantErrorInsertIndex;

    public RowInfo( long errorInsertIndex ) {
      this.relevantErrorInsertIndex = errorInsertIndex;
    }

  }

  private static RowInfo getRowInfo( SimpleTemplateTableRow row )
      throws TemplateParseException {
    // Cells are scanned in order with the result threaded through, so a marker among a later
    // cell's direct fields throws if an earlier cell already had one. A row without markers yields
    // RowInfo(0) with every flag false, never null.
    TemplateSection[] cells = row.getSubSections();
    // check each cell for DM repeat/conditional start/end commands
    RowInfo rowInfo = null;
    for ( int i = 0; cells != null && i < cells.length; i++ ) {
      TemplateSection[] fields = cells[i].getSubSections();
      rowInfo = getRowInfo( fields, rowInfo );

    }
    if ( rowInfo == null ) {
      rowInfo = new RowInfo( 0 );
    }
    return rowInfo;
  }

  private static RowInfo getRowInfo( TemplateSection[] fields, RowInfo rowInfo )
      throws TemplateParseException {
    // Direct fields are checked first, and each of the three marker kinds throws if a marker is
    // already known for the row. Only when nothing has been found, here or in earlier cells, are
    // list sections searched, and the first one that contains a marker returns it. A step size of
    // -1 from the marker's last term is stored as 1.
    if ( fields == null ) {
      return rowInfo;
    }

    for ( int j = 0; j < fields.length; j++ ) {
      if ( fields[j] instanceof TemplateField ) {
        TemplateField field = (TemplateField) fields[j];
        ParsedField parsedField = field.getParsedFieldDetails();
        if ( parsedField.isRepeatingTableRowStart() ) {
          if ( rowInfo != null ) {
            throw new TemplateParseException( "Tag \""
                                              + field.getFieldName()
                                              + "\" can't exist in the same table row "
                                              + "as another \""
                                              + (FieldParser.DM_REPEATING_ROW_START_PREFIX 
                                                 + "xxx\", \""
                                                 + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX 
                                                 + "xxx\" or \""
                                                 + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX 
                                                 + "xxx\" tag." ), 
                                              field.getStartIndex() );
          }
          rowInfo = new RowInfo( field.getStartIndex() );
          rowInfo.isRowRepeatStart = true;
          rowInfo.sectionName = parsedField.getOriginalFieldTextSansPrefix();
          int stepSize = parsedField.getLastTerm().getStepSize();
          rowInfo.repeatStepSize =  (stepSize == -1) ? 1 : stepSize;
          rowInfo.repeatStepDown =  parsedField.getLastTerm().getStepDown();
        } else if ( parsedField.isConditionalTableRowStart() ) {
          if ( rowInfo != null ) {
            throw new TemplateParseException( "Tag \""
                                              + field.getFieldName()
                                              + "\" can't exist in the same table row "
                                              + "as another \""
                                              + (FieldParser.DM_REPEATING_ROW_START_PREFIX 
                                                 + "xxx\", \""
                                                 + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX 
                                                 + "xxx\" or \""
                                                 + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX 
                                                 + "xxx\" tag." ), 
                                              field.getStartIndex() );
          }
          rowInfo = new RowInfo( field.getStartIndex() );
          rowInfo.isRowConditionalStart = true;
          rowInfo.sectionName = parsedField.getOriginalFieldTextSansPrefix();
        } else if ( parsedField.isRepeatingOrConditionalTableRowEnd() ) {
          if ( rowInfo != null ) {
            throw new TemplateParseException( "Tag \""
                                              + field.getFieldName()
                                              + "\" can't exist in the same table row "
                                              + "as another \""
                                              + (FieldParser.DM_REPEATING_ROW_START_PREFIX 
                                                 + "xxx\", \""
                                                 + FieldParser.DM_CONDITIONAL_ROW_START_PREFIX 
                                                 + "xxx\" or \""
                                                 + FieldParser.DM_REPEATING_OR_CONDITIONAL_ROW_END_PREFIX 
                                                 + "xxx\" tag." ), 
                                              field.getStartIndex() );
          }
          rowInfo = new RowInfo( field.getStartIndex() );
          rowInfo.isRowRepeatOrConditionalEnd = true;
          rowInfo.sectionName = parsedField.getOriginalFieldTextSansPrefix();
        }
      }
    }

    // not found at this level, check if there are any sub-containers we need
    // to look into - this is probably a conditional section we need to peer
    // into
    if ( rowInfo == null ) {
      for ( int j = 0; j < fields.length; j++ ) {
        if ( fields[j] instanceof TemplateListSection ) {
          rowInfo = getRowInfo( fields[j].getSubSections(), rowInfo );
          if ( rowInfo != null ) {
            return rowInfo;
          }
        }
      }
    }
    return rowInfo;
  }

  /**
   * Pairs a conditional-column marker with a generated variable name of the form
   * $DM_counter_random_millis, e.g. $DM_4_812_1000. The random part lies between 0 and 99998, and
   * the counter is shared by all instances, so names differ within one run until the counter
   * wraps. A null field leaves the name null.
   */
  private static class ConditionalColumnContainer {
    public ConditionalColumnContainer( TemplateField field ) {
      super();
      this.field = field;
      if ( field != null ) {
        int rnd = (int) (Math.random() * 99999);
        long now = System.currentTimeMillis();
        long counter = getCounter();
        derivedConditionalVariable = "$DM_" + String.valueOf( counter ) + "_" + String.valueOf( rnd ) + "_" + now;
      }
    }

    public String getConditionalVariableName() {
      return derivedConditionalVariable;
    }

    public TemplateField getField() {
      return field;
    }

    private TemplateField  field;
    private String         derivedConditionalVariable;
    private static int     counter;

    /**
     * synchronized makes the read-and-increment atomic across threads; each call returns the value
     * from before the increment.
     */
    private static synchronized int getCounter() {
      return counter++;
    }

  }

  /**
   * One entry per absolute column of the first row, null for a column with no condition. The list
   * is created on the first add, so an instance with no additions reports no conditional columns
   * and a count of 0.
   */
  private static class ColumnAnalysis {
    public void add( TemplateField conditionalField )
        throws TemplateParseException {
      if ( conditionalColumns == null ) {
        conditionalColumns = new ArrayList();
      }
      if ( conditionalField == null ) {
        // A null marker is stored as a null entry rather than a container, keeping indexes aligned
        // with columns.
        conditionalColumns.add( (ConditionalColumnContainer) null );
      } else {
        conditionalColumns.add( new ConditionalColumnContainer( conditionalField ) );
      }
    }

    /**
     * Indexes at or past the end, and unconditioned columns, give null. The list must already
     * exist, which holds whenever isConditional or hasConditionalColumns has returned true.
     */
    public String getConditionName( int columnIdx ) {
      String condition = null;
      if ( columnIdx < conditionalColumns.size() ) {
        ConditionalColumnContainer ccc = (ConditionalColumnContainer) conditionalColumns.get( columnIdx );
        if ( ccc != null ) {
          condition = ccc.getConditionalVariableName();
        }
      }
      return condition;
    }

    public TemplateField getConditionField( int columnIdx ) {
      TemplateField field = null;
      if ( columnIdx < conditionalColumns.size() ) {
        ConditionalColumnContainer ccc = (ConditionalColumnContainer) conditionalColumns.get( columnIdx );
        if ( ccc != null ) {
          field = ccc.getField();
        }
      }
      return field;
    }

    /**
     * True as soon as one non-null entry is found.
     */
    public boolean hasConditionalColumns() {
      boolean has = false;
      if ( conditionalColumns != null ) {
        Iterator it = conditionalColumns.iterator();
        while (it.hasNext()) {
          if ( it.next() != null ) {
            has = true;
            break;
          }
        }
      }
      return has;
    }

    /**
     * Null-safe and range-checked, so any index is accepted.
     */
    public boolean isConditional( int columnIdx ) {
      return conditionalColumns != null && conditionalColumns.size() > columnIdx
             && conditionalColumns.get( columnIdx ) != null;
    }

    public int getColumnCount()
    {
      return conditionalColumns == null ? 0 : conditionalColumns.size();
    }

    private ArrayList conditionalColumns;

  }

  /**
   * Snapshot of an end row's bottom borders, one per cell position; every entry of the row must be
   * a SimpleTemplateTableCell for the cast. A row with no children leaves the array null.
   */
  private static class ERStyleInfo {

    public ERStyleInfo( SimpleTemplateTableRow row ) {
      if ( row == null || row.getSubSections() == null ) {
        return;
      }
      TemplateSection[] cells = row.getSubSections();
      int cellCount = cells == null ? 0 : cells.length;
      bottomBorderStyles = new String[cellCount];
      for ( int i = 0; i < cellCount; i++ ) {
        TableCellStyle style = ((SimpleTemplateTableCell) cells[i]).getStyle();
        if ( style != null ) {
          bottomBorderStyles[i] = style.getOrigBottomBorder();
        }
      }
    }

    /**
     * An index past the end reads the last position, so a body row with more cells than the end
     * row reuses its last border.
     */
    public String getBottomBorder( int idx ) {
      if ( idx >= bottomBorderStyles.length ) {
        return bottomBorderStyles[bottomBorderStyles.length - 1];
      }
      return bottomBorderStyles[idx];
    }

    String[]       bottomBorderStyles;
  }

  /**
   * Snapshot of a start row's background colours and top borders by cell position, with the same
   * cast requirement; a cell with no style leaves nulls, and a null colour is later read as white.
   */
  private static class RRStyleInfo {

    public RRStyleInfo( SimpleTemplateTableRow row ) {
      if ( row == null || row.getSubSections() == null ) {
        return;
      }
      TemplateSection[] cells = row.getSubSections();
      int cellCount = cells == null ? 0 : cells.length;
      bgColours = new String[cellCount];
      topBorderStyles = new String[cellCount];
      for ( int i = 0; i < cellCount; i++ ) {
        TableCellStyle style = ((SimpleTemplateTableCell) cells[i]).getStyle();
        if ( style != null ) {
          bgColours[i] = style.getOrigBgColour();
          topBorderStyles[i] = style.getOrigTopBorder();
        }
      }
    }

    /**
     * Past-the-end indexes fall back to the last position, as in ERStyleInfo.
     */
    public String getBGColour( int idx ) {
      if ( idx >= bgColours.length ) {
        return bgColours[bgColours.length - 1];
      }
      return bgColours[idx];
    }

    public String getTopBorder( int idx ) {
      if ( idx >= topBorderStyles.length ) {
        return topBorderStyles[topBorderStyles.length - 1];
      }
      return topBorderStyles[idx];
    }

    String[]       bgColours;
    String[]       topBorderStyles;
  }
}
