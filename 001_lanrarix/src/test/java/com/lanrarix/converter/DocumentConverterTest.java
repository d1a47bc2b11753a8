/*
 * Runs real conversions through DocumentConverter and through a pooled converter, then checks each
 * output by its own structure: the page count and text that OfficeFiles reads back from PDFs, the
 * OLE2 header of .doc files, and the entry names inside zip-based formats. All tests share one
 * converter pool, which is started once before them and released after them. The last test checks
 * that failed conversions hand their converter back to the pool.
 */
package com.lanrarix.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.document.DocumentConversionResult;
import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolGroupStatus;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DocumentConverter against a LibreOffice (soffice) started by the converter pool. The pool is
 * started from test code, behind SystemManager's licence check. Needs LibreOffice at
 * /usr/lib/libreoffice and -Djava.library.path=/usr/lib/libreoffice/program.
 */
class DocumentConverterTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void startPool() throws Exception {
		// Properties are set up before the pool is started, and stopPool releases them after the
		// pool, in reverse order.
		DMProperties.initialise(null);
		ConverterPool.initialise(999);
	}

	@AfterAll
	static void stopPool() {
		ConverterPool.release();
		DMProperties.release();
	}

	@Test
	void docxAndOdtBecomePdf() throws Exception {
		File docx = OfficeFiles.docx(new File(dir, "in.docx"), "First page of docx", "Second page of docx");
		File pdf = new File(dir, "docx.pdf");
		// The output format comes from the extension of the output file's name. The result's page
		// count and length are checked against the written file.
		DocumentConversionResult r = DocumentConverter.convert(docx, pdf);
		// Element 0 of the array is the page count and element 1 is the extracted text, as the
		// casts below use them.
		Object[] read = OfficeFiles.pdf(pdf);
		assertEquals(2, read[0]);
		assertEquals(2, r.getPageCount());
		assertEquals(pdf.length(), r.getLength());
		assertTrue(((String) read[1]).contains("Second page of docx"));

		File odt = OfficeFiles.odt(new File(dir, "in.odt"), "Only page of odt");
		File pdf2 = new File(dir, "odt.pdf");
		DocumentConverter.convert(odt, pdf2);
		read = OfficeFiles.pdf(pdf2);
		assertEquals(1, read[0]);
		assertTrue(((String) read[1]).contains("Only page of odt"));
	}

	@Test
	void docxBecomesDocAndOdtThatReadBack() throws Exception {
		File docx = OfficeFiles.docx(new File(dir, "two.docx"), "Word text", "More");
		File doc = new File(dir, "two.doc");
		File odt = new File(dir, "two.odt");
		// One call writes both outputs from the same input. The reported page count is 4 for two
		// outputs of this two-page document.
		DocumentConversionResult r = DocumentConverter.convert(docx, new File[] { doc, odt });
		assertEquals(4, r.getPageCount());
		try (DataInputStream in = new DataInputStream(new FileInputStream(doc))) {
			assertEquals(0xD0CF11E0, in.readInt()); // OLE2 compound file (MS Word 97)
		}
		// An ODT is a zip package, so a content.xml entry is taken as a sign of a real ODT file.
		assertTrue(zipEntries(odt).contains("content.xml"));
		// both read back through LibreOffice
		File pdf = new File(dir, "fromdoc.pdf");
		DocumentConverter.convert(doc, pdf);
		assertTrue(((String) OfficeFiles.pdf(pdf)[1]).contains("Word text"));
		// This overwrites the same PDF file; a count of 2 shows that the ODT kept both pages.
		DocumentConverter.convert(odt, pdf);
		assertEquals(2, OfficeFiles.pdf(pdf)[0]);
	}

	@Test
	void spreadsheetBecomesXlsx() throws Exception {
		File csv = new File(dir, "sheet.csv");
		// A CSV file is enough input for a spreadsheet conversion, and the .xlsx name chooses the
		// target format.
		Files.writeString(csv.toPath(), "a,b\n1,2\n");
		File xlsx = new File(dir, "sheet.xlsx");
		DocumentConverter.convert(csv, xlsx);
		// xl/workbook.xml is the workbook part that an XLSX package carries.
		assertTrue(zipEntries(xlsx).contains("xl/workbook.xml"));
	}

	@Test
	void severalFormatsGoIntoOneZip() throws Exception {
		// DocumentConverter takes the format from the output file's name (".zip" is none), so
		// several formats at once go through a pool converter, as renders do.
		File odt = OfficeFiles.odt(new File(dir, "z.odt"), "Zipped");
		PopulatedFilesCollection files = new PopulatedFilesCollection();
		files.add(null, odt, true, null, null, null);
		ConversionInstruction ci = new ConversionInstruction()
				.setConversionFormats(ConversionFormat.getFormatArray("pdf,doc,odt"));
		ci.setOutputFileName("result");
		DocumentFormatConverter converter = ConverterPool.getConverter();
		File zip = new File(dir, "result.zip");
		BasicDocument result = null;
		try {
			// The finally block returns the borrowed converter and cleans up the input collection
			// and the result, even when convert throws and result is still null.
			result = converter.convert(files, ci);
			FileUtilities.storeToFile(result.getInputStream(), zip);
		} finally {
			ConverterPool.returnConverter(converter, false);
			files.cleanup();
			BasicDocument.cleanup(result, true);
		}
		List<String> names = zipEntries(zip);
		// There is one zip entry per requested format, each named from the output name "result".
		assertEquals(3, names.size());
		assertTrue(names.containsAll(List.of("result.pdf", "result.doc", "result.odt")), names.toString());
	}

	@Test
	void brokenInputFailsAndLeavesTheConverterOnline() throws Exception {
		File bad = new File(dir, "bad.docx");
		// PK 3 4 is the zip local-header signature, so the file looks like a docx but breaks off
		// after three more bytes.
		Files.write(bad.toPath(), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 });
		// A failed conversion surfaces as an IOException with the message prefix checked next.
		IOException e = assertThrows(IOException.class, () -> DocumentConverter.convert(bad, new File(dir, "bad.pdf")));
		assertTrue(e.getMessage().startsWith("Conversion failed :"), e.getMessage());
		// An unknown output extension is rejected before any conversion with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DocumentConverter.convert(bad, new File(dir, "out.xyz")));

		ConverterPoolGroupStatus status = ConverterPool.getGroupStatus();
		// After both failures the single converter is still online and none is checked out, so
		// failed conversions do not keep a converter.
		assertEquals(1, status.getConverterCountOnline());
		assertEquals(0, status.getConverterCountInUse());
		assertTrue(ConverterPool.hasOnlineConverters());
		// DocumentProcessor reports converters only once SystemManager is initialised, which the
		// licence check refuses without a key.
		assertFalse(DocumentProcessor.hasOnlineConverters());
		// DocumentProcessor gives -1 here because SystemManager is not initialised.
		assertEquals(-1, DocumentProcessor.getOnlineConverterCount());
	}

	private static List<String> zipEntries(File zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// Only entry names are collected, in stream order; getNextEntry skips past each
			// entry's unread data.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}
}
