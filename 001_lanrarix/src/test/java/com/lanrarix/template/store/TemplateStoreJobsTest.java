package com.lanrarix.template.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The store chain that TemplateStoreFactory builds (ODFAnalyzingStore over the file store, with
 * caching and compressing on and off) on an .odt the test makes.
 */
class TemplateStoreJobsTest {

    private static final String[] SETTINGS = {"lanrarix.template.store.location", "lanrarix.store.cache.enabled",
            "lanrarix.store.workingstream.compress", "lanrarix.store.cache.workingstream.inflateBeforeCaching"};

    @TempDir
    File storeDir;

    @AfterEach
    void releaseStore() {
        TemplateStoreFactory.release();
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
    }

    @ParameterizedTest
    @CsvSource({"false,false,false", "true,false,false", "false,true,false", "true,true,true", "true,true,false"})
    void storesAnalysesListsReadsAndDeletes(String cache, String compress, String inflateBeforeCaching) throws Exception {
        System.setProperty(SETTINGS[0], storeDir.getPath());
        System.setProperty(SETTINGS[1], cache);
        System.setProperty(SETTINGS[2], compress);
        System.setProperty(SETTINGS[3], inflateBeforeCaching);
        TemplateStoreFactory.initialise();
        TemplateStore store = TemplateStoreFactory.getStore();

        byte[] odt = OdtTemplates.odt("<text:p>Dear &lt;&lt;name&gt;&gt;</text:p>");
        TemplateIdentifier id = new TemplateIdentifier("letter.odt", "letters");
        store.storeTemplate(id, new ByteArrayInputStream(odt), null, new ByteArrayInputStream(odt), null, null, true,
                false, null, null, true, null);
        assertTrue(new File(storeDir, "letters/letter.odt/analysis").isFile());

        TemplateAnalysis analysis = store.getTemplateAnalysis(id);
        assertFalse(analysis.hasTemplateErrors());
        assertEquals(1, analysis.getFields().length);
        assertEquals("name", analysis.getFields()[0].getFieldName());

        TemplateDetails[] listed = store.findByContext(new TemplateContext("letters"), false);
        assertEquals(1, listed.length);
        assertEquals("letters/letter.odt", listed[0].getFullPath());

        Template template = store.getTemplate(id);
        try (InputStream in = template.getInputStream()) {
            assertTrue(in.readAllBytes().length > 0);
        } finally {
            template.cleanup();
        }
        try (InputStream in = store.getOriginalTemplate(id)) {
            assertArrayEquals(odt, in.readAllBytes());
        }
        assertTrue(store.getTemplateStoredTime(id) > 0);

        store.deleteTemplate(id);
        assertEquals(-1, store.getTemplateStoredTime(id));
        assertNull(store.findByContext(new TemplateContext("letters"), false));
        assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(id));
        assertThrows(TemplateNotFoundException.class, () -> store.getTemplate(new TemplateIdentifier("none.odt")));
        assertFalse(Files.exists(storeDir.toPath().resolve("letters/letter.odt")));
    }
}
