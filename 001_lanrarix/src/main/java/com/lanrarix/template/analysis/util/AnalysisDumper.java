/*
 * Prints debugging views of a template analysis in two ways. The static index dump writes to
 * standard output: it walks the section tree and prints a header for each section with its index
 * range. When it has a reader over the content XML, it also prints that text in labelled runs
 * (before, preamble, content, postamble). A single running character count, streamPos, is passed
 * into and returned from each recursive call, so each character is printed once and in order. The
 * instance dump writes the section tree as HTML to a supplied stream. Within tables, it colours
 * each distinct field with a colour that stays the same for the whole table.
 */
package com.lanrarix.template.analysis.util;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.MultiInputStreamReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * This class is primarily a debugging tool. It 
 * can be used as follows:
 *
 * <blockquote><code>
 * // find a template id<br>
 * TemplateIdentifier tid = new TestTemplateIdentifier("alarm.odt"); // for example<br>
 * // get an analysis<br>
 * TemplateAnalysis analysis = <br>
 * 	&nbsp;&nbsp;TemplateAnalyserFactory.getTemplateAnalyser().getAnalysis(tid);<br>
 * // dump to stdout<br>
 * AnalysisDumper.dump(analysis); // typically dumps to stdout<br>
 * </code></blockquote>
 * 
 */
public class AnalysisDumper  {
	
	private static final String LABEL_PRE_SECTION =  "[before ]   ";
	private static final String LABEL_CONTENT =      "[content]   ";
	private static final String LABEL_PREAMBLE =     "[preamble]  ";
	private static final String LABEL_POSTAMBLE =    "[postamble] ";
	private static final String LABEL_ADJUST =       "[adjust   ] ";	
	private static final String INDENT_INCREMENT = "  ";
	
	private PrintStream writer;
	
    /**
     * Opens the template, moves its multi-stream reader onto its first inner stream, and reads
     * that stream as UTF-8 for the index dump; cleanup runs even if the analysis or the dump
     * fails.
     */
    public static void dumpTemplateWithIndexes (TemplateIdentifier templateId) 
    throws TemplateNotFoundException, IOException, TemplateStoreException {
    	Template t = TemplateStoreFactory.getStore().getTemplate(templateId);
    	try {
    		TemplateAnalysis analysis = t.getAnalysis();
    		
    		MultiInputStreamReader templateStream = new MultiInputStreamReader(t.getInputStream());
    		templateStream.nextStream(); // get open the content.xml
    		// extractTemplateContentXML reads the template through its own stream, so
    		// templateStream is still at character 0 when doIndexDump starts with streamPos 0.
    		System.out.println ("content.xml\n============\n" + extractTemplateContentXML(templateId) + "\n");
        	doIndexDump (analysis.getTemplateImages(), new InputStreamReader(templateStream, Charset.forName("UTF-8")), 0, analysis.getSections(), "");
        	templateStream.close();
    	} finally {
    		t.cleanup();
    	}
    }
    
    /**
     * Reads the whole first inner stream in 8192-byte chunks and decodes it as UTF-8 once at the
     * end, so a multi-byte character split across two chunks still decodes correctly.
     */
    public static String extractTemplateContentXML (TemplateIdentifier templateId) 
    throws IOException, TemplateNotFoundException, TemplateStoreException {
    	Template t = TemplateStoreFactory.getStore().getTemplate(templateId);
    	try {
    		MultiInputStreamReader templateStream = new MultiInputStreamReader(t.getInputStream());
    		templateStream.nextStream(); 
    		ByteArrayOutputStream baot = new ByteArrayOutputStream();
    	
    		byte[] buffer = new byte[8192];
    		int len;
    		while ((len = templateStream.read(buffer, 0, buffer.length)) != -1) {
    			baot.write(buffer, 0, len);
    		}
    		String result = baot.toString("UTF-8");
    		templateStream.close();
    		return result;
    	} finally {
    		t.cleanup();
    	}
    }
	
	/**
	 * With a null reader only the section headers and index ranges print; every content, preamble
	 * and postamble step is skipped.
	 */
	public static void dumpTemplateWithIndexes (TemplateAnalysis analysis) 
	throws IOException {
		doIndexDump (analysis.getTemplateImages(), null, 0, analysis.getSections(), "");
	}

    public static void dumpTemplateWithIndexes (TemplateAnalysis analysis, File xmlContent) 
    throws IOException {
    	// FileReader decodes with the platform default charset, not the explicit UTF-8 used by the
    	// template-id overload.
    	Reader in = new BufferedReader(new FileReader(xmlContent));
    	try {
    		doIndexDump (analysis.getTemplateImages(), in, 0, analysis.getSections(), "");
    	} finally {
    		in.close();
    	}
    }
    
    /**
     * Prints the banner and the image table once, then hands off to the recursive walk, so nested
     * levels do not repeat them.
     */
    private static long doIndexDump (ImageAnalysis imageAnalysis, Reader in, long streamPos, TemplateSection[] sections, String indent) 
    throws IOException {
        System.out.println ("ANALYSIS DUMP\n=============");
        if (imageAnalysis == null) {
            System.out.println("Images:<null>");
        } else {
            System.out.println ("Images:");
            ImageAnalysis.ImageDetail[] images = imageAnalysis.getImages();
            for (int i = 0; i < images.length; i++) {
                System.out.println(" " + i + " " + images[i].getWidth() + "x" + images[i].getHeight() + "x" + images[i].getDepth() + " memSize=" + images[i].memSize() + " " + images[i].getName());
            }
        }
        return doIndexDump (in, streamPos, sections, indent);
    }

	/**
	 * For each section the order is: text before its start index, header, preamble through its
	 * preamble end index inclusive, text up to the first subsection, the subsections, text up to
	 * the postamble start, the postamble, then anything left through the end index inclusive.
	 * Example: pos 0, start 10, preamble end 14, postamble start 35, end 40, no subsections
	 * streams 10, 5, 20 and 6 characters, leaving pos 41.
	 */
	private static long doIndexDump (Reader in, long streamPos, TemplateSection[] sections, String indent) 
	throws IOException {
		if (sections == null) {
			return streamPos;
		}
		for (int i = 0; i < sections.length; i++) {
			TemplateSection section = sections[i];
			String secName = "";
			if (section instanceof TemplateNamedSection) {
				if (((TemplateNamedSection)section).getSectionName() != null) {
					secName = " \"" + ((TemplateNamedSection)section).getSectionName() + "\" ";
					// An empty section name on a section that starts a conditional else branch is
					// shown as ELSE instead of empty quotes.
					if ("".equals(((TemplateNamedSection)section).getSectionName()) && 
							section.getParsedFieldDetails().isConditionalSectionElseStart()) {
						secName = " \"ELSE\" ";
					}
				}
			} else if (section instanceof SimpleTemplateField) {
				SimpleTemplateField f = (SimpleTemplateField)section;
				if (f.getParsedFieldDetails().isSetVariable()) {
					secName = " <setVariable(" + f.getParsedFieldDetails().getOriginalFieldText() + ")> ";
				} else {
					secName = " \"" + f.getFieldName() + "\" ";
				}
			}
			// Keeps only the text after the last dot; a nested class keeps its outer$inner form.
			String shortClassName = section.getClass().getName();
			if (shortClassName.indexOf('.') != -1) {
				shortClassName = shortClassName.substring(shortClassName.lastIndexOf('.') + 1);
			}
			String idLine = shortClassName + secName + " [" + section.getStartIndex() + " - " + section.getEndIndex() + "]";
			
			String preAndPostAmble = "";
			if (section.skipPreAndPostAmble()) {
				preAndPostAmble = " [SkipPreAmble to:" + section.getPreAmbleEndIdx() + " SkipPostAmble from:" + section.getPostAmbleStartIdx() + "]";
			}
			
			if (in != null && section.getStartIndex() > streamPos) {
				System.out.print(indent + LABEL_CONTENT);
				// Streams startIndex minus streamPos characters, so the start index itself is not
				// consumed here and belongs to the section.
				streamPos = streamPos + stream (in, section.getStartIndex() - streamPos);
				System.out.println();
			}
			
			System.out.println();
			System.out.println(indent + idLine + preAndPostAmble);		
			System.out.print(indent);
			for (int j = 0; j < idLine.length(); j++) {
				System.out.print('-');
			}
			System.out.println();

			if (in != null) {
                if (section.getPreAmbleEndIdx() > streamPos) {
                    System.out.print(indent + LABEL_PREAMBLE);
                    // The +1 makes the preamble end index inclusive.
                    streamPos = streamPos + stream (in, section.getPreAmbleEndIdx() - streamPos + 1);
                    System.out.println();
                }
                if (section.getSubSections() != null && section.getSubSections().length > 0 && section.getSubSections()[0].getStartIndex() > streamPos) {
                	System.out.print (indent + LABEL_CONTENT);
                	streamPos = streamPos + stream (in, section.getSubSections()[0].getStartIndex() - streamPos);
                	System.out.println();
                }
			}
			
			// The returned position replaces streamPos, so text the subsections consumed is not
			// printed again for this section.
			streamPos = doIndexDump (in, streamPos, section.getSubSections(), indent + INDENT_INCREMENT);
			
			if (in != null) {
        		if (section.getPostAmbleStartIdx() > streamPos) {
        			System.out.print (indent + LABEL_CONTENT);
        			streamPos = streamPos + stream (in, section.getPostAmbleStartIdx() - streamPos);
        			System.out.println();
        		}
        		// A postamble label is used only when streamPos has landed exactly on the
        		// postamble start; if subsections read past it, the rest falls through to the
        		// plain content step below.
        		if (section.getPostAmbleStartIdx() == streamPos) {
        			System.out.print (indent + LABEL_POSTAMBLE);
        			streamPos = streamPos + stream (in, section.getEndIndex() - streamPos + 1);
        			System.out.println();
        		}
        		// Uses >= because the end index is inclusive; if pos is already past it, nothing
        		// more is read for this section.
        		if (section.getEndIndex() >= streamPos) {
        			System.out.print (indent + LABEL_CONTENT);
        			streamPos = streamPos + stream (in, section.getEndIndex() - streamPos + 1);
        			System.out.println();
        		}

        		// Adjustment text comes from the section object, not the stream, so it does not
        		// move streamPos.
        		if (section instanceof TemplateXMLAdjustmentSection) {
        			System.out.println (indent + LABEL_ADJUST + ((TemplateXMLAdjustmentSection)section).getContent());
        		}
        		
    			System.out.print(indent);
    			for (int j = 0; j < idLine.length(); j++) {
    				System.out.print('-');
    			}
    			System.out.println();

			}
			
			System.out.println();
		}
		System.out.println();
		return streamPos;
	}
	
	/**
	 * Prints size characters one at a time. Characters outside printable ASCII (32 to 126), such
	 * as newlines, become '_' so each labelled run stays on one line. The number of characters
	 * actually read is returned, which is less than size if the reader ends first.
	 */
	private static long stream (Reader in, long size) 
	throws IOException {
		// Reading one character at a time lets the loop stop exactly at size and report how many
		// characters were really read.
		char[] b = new char[1];
		for (int i = 0; i < size; i++) {
			if (in.read(b, 0, 1) == -1) {
				return i;
			}
			char ch = b[0];
			if (ch < 32 || ch > 126) {
				ch = '_';
			}
			System.out.print(ch);
		}
		return size;
	}
	
	public static void dump (TemplateAnalysis analysis) {
		new AnalysisDumper ().dump(analysis, System.out);
	}
	
	/**
	 * Other overloads print through the writer field, which is null until this method sets it on
	 * the instance.
	 */
	public void dump (TemplateAnalysis analysis, PrintStream writer) {
		this.writer = writer;
		writer.println("<HTML><BODY>");
		dump (analysis.getSections(), null);
		writer.println("</BODY></HTML>");
	}
	
	/**
	 * A null tableFieldColours means the sections are outside any table, so fields print without
	 * cells or rows.
	 */
	public void dump (TemplateSection[] sections, TableFieldColours tableFieldColours) {
		if (sections == null) {
			return;
		}
		for (int i = 0; i < sections.length; i++) {
			dump (sections[i], tableFieldColours);
		}
	}
	
	public void dump (TemplateSection section, TableFieldColours tableFieldColours) {
		if (section instanceof TemplateTable) {
			dumpTable ((TemplateTable)section, tableFieldColours);
		} else if (section instanceof SimpleTemplateField) {
			dumpField ((SimpleTemplateField)section, tableFieldColours); 
		} else if (section instanceof SimpleTemplateRepeatableSection) {
			// A row is opened only inside a table and only for sections derived from a repeating
			// table row; outside a table the children just print in sequence.
			boolean repeatingTableRow = (tableFieldColours != null && ((SimpleTemplateRepeatableSection)section).isDerivedFromRepeatingTableRow());
			if (repeatingTableRow) {
				tableFieldColours.startTableRow(writer);
			}
			dump (section.getSubSections(), tableFieldColours);
			if (repeatingTableRow) {
				tableFieldColours.endTableRow(writer);
			}
		} else {
			// Any other section type prints only its short class name, then its children.
			String name = section.getClass().getName();
			if (name.lastIndexOf('.') != -1) {
				name = name.substring(name.lastIndexOf('.') + 1);
			}
			writer.println(name);
			if (section.getSubSections() != null) {
				dump(section.getSubSections(), tableFieldColours);
			}
		}
	}
	
	private void dumpField (SimpleTemplateField field, TableFieldColours tableFieldColours) {
		if (tableFieldColours != null) {
			// Starting a row closes any row still open, so a first-in-row field never nests a TR
			// inside another.
			if (field.isFirstFieldInTableRow()) {
				tableFieldColours.startTableRow(writer);
			}
			writer.print("<TD bgcolor=\"" + tableFieldColours.getColourForField(field) + "\">");
		}
		writer.print(field.toBriefString());
		if (tableFieldColours != null) {
			writer.print("</TD>");
		}
	}
	
	private void dumpTable (TemplateTable table, TableFieldColours tableFieldColours) {
		writer.println("<P/><table border=\"1\">");
		// Each table gets a fresh colour and row state, so colours are not shared between tables,
		// and a nested table does not close its outer table's row.
		TableFieldColours tfc = new TableFieldColours ();
		dump (table.getSubSections(), tfc);
		// Closes the last row, which no later startTableRow call would close.
		tfc.endTableRow(writer);
		writer.println("</table>");
	}
	
	/**
	 * Gives fields with identical debug strings the same colour within one table, so matching
	 * fields in repeated rows can be lined up by eye.
	 */
	private static class TableFieldColours {
		private static final String [] COLOUR_STRINGS = new String [] {
			"b9","bc","bf","d9","dc","df","f9","fc","ff","59","55","5c","5f","79","7c","7f","99","9c","9f"
		};
		
		int colIdx1;
		int colIdx2;
		int colIdx3;
		private HashMap fieldColours = new HashMap();
		private boolean rowOpen = false;
		
		private String getColourForField (TemplateField field) {
			// The debug string at depth 0 is the map key, so two field objects with the same text
			// share a colour.
			String debugFieldString = ((SimpleTemplateField)field).toDebugString(0);
			String colour = (String)fieldColours.get(debugFieldString);
			if (colour == null) {
				colour = getNewColour ();
				fieldColours.put(debugFieldString, colour);
			}
			return colour;
		}
		
		/**
		 * Three counters advance at different rates (1 each call, 3 every second call, 5 each
		 * call), each taken modulo 19. First call: indexes 1, 0, 5 give "#bcb9df". Second call:
		 * indexes 2, 3, 10 give "#bfd955".
		 */
		private String getNewColour () {
			colIdx1++;
			if (colIdx1 % 2 == 0) colIdx2 += 3;
			colIdx3 += 5;
			return new StringBuffer()
				.append("#")
				.append(COLOUR_STRINGS[colIdx1%COLOUR_STRINGS.length])
				.append(COLOUR_STRINGS[colIdx2%COLOUR_STRINGS.length])
				.append(COLOUR_STRINGS[colIdx3%COLOUR_STRINGS.length])
				.toString();
		}
		
		public void startTableRow (PrintStream writer) {
			if (rowOpen) {
				writer.println("</TR>");
			}
			writer.println("<TR>");
			rowOpen = true;
		}
		
		/**
		 * Does nothing when no row is open, so the call in dumpTable is harmless when the last row
		 * was already closed.
		 */
		public void endTableRow (PrintStream writer) {
			if (rowOpen) {
				writer.println("</TR>");
				rowOpen = false;
			}
		}
	}
	
	public static void main (String [] args) 
	throws TemplateNotFoundException, IOException, TemplateStoreException {
    	dump (null);
  	}
}

// END AnalysisDumper.java
