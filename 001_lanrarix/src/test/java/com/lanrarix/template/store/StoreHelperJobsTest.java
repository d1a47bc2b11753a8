package com.lanrarix.template.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.converter.OfficeFiles;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StoreHelper.validateTemplate and DropStoreHelper against LibreOffice, with the converter pool and
 * the template store started from test code behind SystemManager's licence check.
 * TemplateSourceMonitor is not driven: it waits for DocumentProcessor.hasOnlineConverters(), which
 * stays false until SystemManager passes the licence check.
 */
class StoreHelperJobsTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        DMProperties.initialise(new Configuration().setTemplateStoreLocation(new File(dir, "store").getPath()));
        ConverterPool.initialise(999);
        TemplateStoreFactory.initialise();
    }

    @AfterAll
    static void stop() {
        TemplateStoreFactory.release();
        ConverterPool.release();
        DMProperties.release();
    }

    @Test
    void validateTemplateReportsTheErrorOfABrokenTemplate() throws Exception {
        TemplateValidationResult good = StoreHelper.validateTemplate(
                new FileInputStream(OfficeFiles.odt(new File(dir, "good.odt"), "&lt;&lt;name&gt;&gt;")));
        assertFalse(good.hasErrors());

        TemplateValidationResult bad = StoreHelper.validateTemplate(
                new FileInputStream(OfficeFiles.odt(new File(dir, "bad.odt"),
                "&lt;&lt;rs_items&gt;&gt;", "&lt;&lt;n&gt;&gt;", "&lt;&lt;es_other&gt;&gt;")));
        assertTrue(bad.hasErrors());
        assertEquals("Mismatched sections.  Expecting section end for section \"items\" but end is for section \"other\"",
                bad.getErrors()[0].getMessage());
    }

    @Test
    void dropStoreLoadsAFolderAndSkipsUnchangedTemplates() throws Exception {
        File drop = new File(dir, "drop");
        new File(drop, "letters").mkdirs();
        File docx = OfficeFiles.docx(new File(drop, "a.docx"), "Dear &lt;&lt;name&gt;&gt;");
        File odt = OfficeFiles.odt(new File(drop, "letters/b.odt"), "&lt;&lt;city&gt;&gt;");
        Files.writeString(new File(drop, "notes.txt").toPath(), "not a template");
        docx.setLastModified(1_000_000_000_000L);
        odt.setLastModified(1_000_000_000_000L);

        TemplateStore store = TemplateStoreFactory.getStore();
        DropStoreHelper helper = new DropStoreHelper(store);
        helper.process(drop);
        TemplateIdentifier a = new TemplateIdentifier("a.docx");
        TemplateIdentifier b = new TemplateIdentifier("b.odt", "letters");
        assertEquals("name", store.getTemplateAnalysis(a).getFields()[0].getFieldName());
        assertEquals("city", store.getTemplateAnalysis(b).getFields()[0].getFieldName());
        assertEquals(-1, store.getTemplateStoredTime(new TemplateIdentifier("notes.txt")));
        long storedA = store.getTemplateStoredTime(a);
        long storedB = store.getTemplateStoredTime(b);

        Thread.sleep(50);
        OfficeFiles.odt(odt, "&lt;&lt;town&gt;&gt;");
        odt.setLastModified(1_000_000_001_000L);
        helper.process(drop);
        assertEquals(storedA, store.getTemplateStoredTime(a)); // unchanged: skipped
        assertNotEquals(storedB, store.getTemplateStoredTime(b));
        assertEquals("town", store.getTemplateAnalysis(b).getFields()[0].getFieldName());
        try (InputStream in = store.getOriginalTemplate(a); InputStream file = new FileInputStream(docx)) {
            assertArrayEquals(file.readAllBytes(), in.readAllBytes());
        }
    }
}
