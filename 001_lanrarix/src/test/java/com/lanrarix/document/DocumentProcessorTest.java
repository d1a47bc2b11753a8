package com.lanrarix.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.converter.OfficeFiles;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DocumentProcessor renders .docx templates through the template store, the populator and
 * LibreOffice. The sub-systems SystemManager starts after its licence check are started here
 * from test code. Field values come out blank: the class-signature check in the populator stays
 * in force without a licence, so the tests look at the document's structure.
 */
class DocumentProcessorTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		DMProperties.initialise(new Configuration().setTemplateStoreLocation(new File(dir, "store").getPath()));
		ConverterPool.initialise(999);
		ConverterFactory.initialise(0);
		PopulatorFactory.initialise(0);
		TemplateStoreFactory.initialise();
		RendererRegistry.initialise();
	}

	@AfterAll
	static void stop() {
		RendererRegistry.shutdown();
		TemplateStoreFactory.release();
		ConverterFactory.release();
		PopulatorFactory.release();
		ConverterPool.release();
		DMProperties.release();
	}

	private static File letter(String name) throws Exception {
		return OfficeFiles.docxWithBody(new File(dir, name), p("Dear <<name>>,") + p("<<rs_items>>") + p("Row <<n>> end")
				+ p("<<es_items>>") + p("<<cs_show>>") + p("Shown text") + p("<<es_show>>") + p("<<cs_hide>>")
				+ p("Hidden text") + p("<<es_hide>>") + p("Bye"));
	}

	private static DataProvider data(int rows) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < rows; i++) {
			items.append(i > 0 ? "," : "").append("{\"n\":\"item").append(i).append("\"}");
		}
		return new DataProviderBuilder().addJSONString("{\"name\":\"Ann\",\"items\":[" + items
				+ "],\"show\":\"true\",\"hide\":\"false\"}").getDataProvider();
	}

	@Test
	void docxTemplateWithDataBecomesPdf() throws Exception {
		File pdf = new File(dir, "letter.pdf");
		DocumentRenderResult r = DocumentProcessor.renderDoc(letter("letter.docx"), pdf, data(3));
		String text = (String) OfficeFiles.pdf(pdf)[1];
		assertEquals(pdf.length(), r.getLength());
		assertEquals(1, r.getDocumentPageCount());
		assertEquals(3, text.split("Row ", -1).length - 1, text); // one row per list entry
		assertTrue(text.contains("Shown text"), text);
		assertFalse(text.contains("Hidden text"), text);
		assertTrue(text.contains("Bye"), text);
		assertFalse(text.contains("Ann") || text.contains("item0"), text); // blanked by the signature check
	}

	@Test
	void storedTemplateIsRenderedAgainByIdentifierIntoAZip() throws Exception {
		ConversionInstruction ci = new ConversionInstruction()
				.setConversionFormats(ConversionFormat.getFormatArray("pdf,odt"));
		ci.setOutputFileName("out");
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		DocumentProcessor.renderDoc(new RenderRequest()
				.setTemplateStream(new ByteArrayInputStream(Files.readAllBytes(letter("stream.docx").toPath())),
						"stored.docx", false)
				.setDataProvider(data(1)).setConversionInstruction(ci).setOutputStream(first));

		ByteArrayOutputStream again = new ByteArrayOutputStream();
		DocumentRenderResult r = DocumentProcessor.renderDoc(new RenderRequest()
				.setTemplateIdentifier(TemplateIdentifier.fromPath("stored.docx"))
				.setDataProvider(data(5)).setConversionInstruction(ci).setOutputStream(again));
		assertTrue(r.isZip());
		assertEquals(List.of("out.odt", "out.pdf"), zipEntries(again.toByteArray()));
		String text = (String) OfficeFiles.pdf(new File(dir, "out.pdf"))[1];
		assertEquals(5, text.split("Row ", -1).length - 1, text); // the second data, not the first

		assertThrows(ProcessingException.class, () -> DocumentProcessor.renderDoc(new RenderRequest()
				.setDataProvider(data(1)).setConversionInstruction(ci).setOutputStream(again)));

		// a coordinator template that coordinates nothing gives one document with the error, zipped too
		ByteArrayOutputStream coordinated = new ByteArrayOutputStream();
		r = DocumentProcessor.renderDoc(new RenderRequest()
				.setTemplateStream(new ByteArrayInputStream(Files.readAllBytes(OfficeFiles.docxWithBody(
						new File(dir, "coordinator.docx"), p("<<coordinator:>>") + p("Alone")).toPath())), "coordinator.docx", false)
				.setDataProvider(data(1)).setConversionInstruction(ci).setOutputStream(coordinated));
		assertTrue(r.isErrorsDetectedInDocument());
		assertTrue(r.isZip());
		assertEquals(List.of("out.odt", "out.pdf"), zipEntries(coordinated.toByteArray()));
	}

	private static String p(String text) {
		return "<w:p><w:r><w:t xml:space=\"preserve\">" + text.replace("<", "&lt;").replace(">", "&gt;")
				+ "</w:t></w:r></w:p>";
	}

	private static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
				Files.copy(in, new File(dir, e.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return names;
	}
}
