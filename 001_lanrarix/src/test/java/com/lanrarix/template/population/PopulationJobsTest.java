/*
 * Stores a generated .odt template in a template store located in a temporary directory, then
 * fills it through a worker from PopulatorFactory and reads back the populated content.xml. The
 * factories and the registry start once in start and are released in stop in reverse order; the
 * store location property is set before the store factory starts and is cleared at the end.
 * Population runs asynchronously: populate queues a task and waits on the task's monitor until it
 * completes, then returns the worker and removes the output files. Other tests check
 * BooleanRenderer on its own and the daily document limit PopulatorFactory enforces at throttle
 * level 2.
 */
package com.lanrarix.template.population;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.Template;
import com.lanrarix.template.population.render.BooleanRenderer;
import com.lanrarix.template.population.render.AlternatingTableRowRenderer;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.OdtTemplates;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.pipeline.DataWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PopulatorFactory's populator fills a stored .odt template from a DataProvider, started as
 * SystemManager starts it after its licence check. The class-signature check of the populator
 * stays in force: with the licence classes of this build it blanks every field value, so fields
 * come out empty and renderers see an empty value.
 */
class PopulationJobsTest {

    /**
     * Template body: a name field, a repeated paragraph over items, a conditional on vip, a
     * conditional on an expression that applies map to name and is closed by es_, a paid field
     * using the renderer named yn, and a table whose middle row repeats over items with its title
     * rendered by alt. The rr_ and er_ markers sit in rows of their own.
     */
    private static final String BODY = "<text:p>Dear &lt;&lt;name&gt;&gt;</text:p>"
            + OdtTemplates.field("rs_items") + "<text:p>Item &lt;&lt;title&gt;&gt;</text:p>" + OdtTemplates.field("es_items")
            + OdtTemplates.field("cs_vip") + "<text:p>Welcome back</text:p>" + OdtTemplates.field("es_vip")
            + OdtTemplates.field("cs_{map(name,'x','no','yes') == 'yes'}") + "<text:p>Mapped</text:p>" + OdtTemplates.field("es_")
            + "<text:p>Paid: &lt;&lt;paid{renderer=yn('yesno')}&gt;&gt;</text:p>"
            + "<table:table table:name=\"T\"><table:table-column/>" + row("&lt;&lt;rr_items&gt;&gt;")
            + "<table:table-row><table:table-cell table:style-name=\"T.A1\"><text:p>Row &lt;&lt;title{renderer=alt}&gt;&gt;</text:p>"
            + "</table:table-cell></table:table-row>" + row("&lt;&lt;er_items&gt;&gt;") + "</table:table>";
    /**
     * The cell style T.A1 of the repeated row; the alternating renderer's output is counted by
     * style names built from T.A1 and a colour.
     */
    private static final String CELL_STYLE = "<style:style style:name=\"T.A1\" style:family=\"table-cell\">"
            + "<style:table-cell-properties fo:background-color=\"#ffffff\"/></style:style>";

    /**
     * Static, because start runs once for the class and needs the directory before any test.
     */
    @TempDir
    static File storeDir;

    /**
     * Wraps text in a one-cell table row; it holds the row-repeat start and end markers.
     */
    private static String row(String text) {
        return "<table:table-row><table:table-cell><text:p>" + text + "</text:p></table:table-cell></table:table-row>";
    }

    private static Template template;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("lanrarix.template.store.location", storeDir.getPath());
        TemplateStoreFactory.initialise();
        // Level 0 here; the throttle test starts the factory again at level 2 and restores level 0
        // when it is done.
        PopulatorFactory.initialise(0);
        RendererRegistry.initialise();
        TemplateStore store = TemplateStoreFactory.getStore();
        TemplateIdentifier id = new TemplateIdentifier("letter.odt", "letters");
        byte[] odt = OdtTemplates.odt(CELL_STYLE, BODY);
        store.storeTemplate(id, new ByteArrayInputStream(odt), null, new ByteArrayInputStream(odt), null, null, true, false,
                null, null, true, null);
        // One stored template serves every test and is cleaned up in stop.
        template = store.getTemplate(id);
    }

    @AfterAll
    static void stop() {
        template.cleanup();
        RendererRegistry.shutdown();
        PopulatorFactory.release();
        TemplateStoreFactory.release();
        System.clearProperty("lanrarix.template.store.location");
    }

    /** Populates the template and returns the populated content.xml. */
    private static String populate(DataProvider dp) throws Exception {
        // Each call makes a fresh registry mapping yn to a BooleanRenderer; alt comes from the
        // default renderer the population test sets.
        RendererRegistry registry = new RendererRegistry();
        registry.setRendererByName("yn", new BooleanRenderer());
        // The worker is taken from the factory for this template and data and goes back to it in
        // finally.
        DataWorker populator = PopulatorFactory.getPopulator(template, dp);
        PopulationTask task = new PopulationTask(template.getInputStream(), null, template, dp, registry, true,
                TemplateStoreFactory.getStore(), null, null, null, false);
        try {
            populator.addTask(task);
            // The wait uses the task's own monitor; the loop checks isComplete again after each
            // wakeup, so a spurious wakeup or an early notify does not end the wait.
            synchronized (task) {
                while (!task.isComplete()) {
                    task.wait();
                }
            }
            assertFalse(task.hasFailed(), task.getFailureMessage());
            // Only the first populated file is read and searched for content.xml; null comes back
            // if the archive has no such entry.
            File populated = task.getPopulatedFilesCollection().getFiles()[0].getFile();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(populated))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().equals("content.xml")) {
                        return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        } finally {
            // The worker is returned and the output files are removed even when an assertion above
            // fails.
            PopulatorFactory.returnPopulator(populator);
            PopulatedFilesCollection.cleanup(task.getPopulatedFilesCollection());
        }
    }

    /**
     * Counts non-overlapping occurrences: splitting on the quoted literal with limit -1 keeps
     * trailing empty pieces, so the piece count minus one is the answer; for example, a|b| split
     * on | gives three pieces, so 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void populatesRepeatsConditionsAndRenderers() throws Exception {
        // a default renderer, as DocumentProcessor.setDefaultRenderer sets it
        RendererRegistry.setDefaultRendererByName("alt", new AlternatingTableRowRenderer("#ffffff", "#dddddd"));
        // The apostrophe in Ann's reaches the mapped condition; three items drive both the
        // paragraph repeat and the row repeat.
        String content = populate(new DataProviderBuilder().addJSONString("{\"name\":\"Ann's\",\"vip\":\"true\",\"paid\":\"true\","
                + "\"items\":[{\"title\":\"A\"},{\"title\":\"B\"},{\"title\":\"C\"}]}").getDataProvider());

        // field values are blanked by the class-signature check
        assertTrue(content.contains("<text:p>Dear </text:p>"), content);
        assertEquals(3, count(content, "<text:p>Item </text:p>"));
        assertTrue(content.contains("<text:p>Welcome back</text:p>"));
        // a quote in the data stays inside its literal in an expression
        assertTrue(content.contains("<text:p>Mapped</text:p>"), content);
        // the renderers run on the blanked value
        assertTrue(content.contains("<text:p>Paid: No</text:p>"), content);
        assertEquals(3, count(content, "<text:p>Row </text:p>"));
        // Across the three repeated rows the alternating renderer gives two cells the #dddddd
        // style and one the #ffffff style.
        assertEquals(2, count(content, "<table:table-cell table:style-name=\"T.A1.c#dddddd"));
        assertEquals(1, count(content, "<table:table-cell table:style-name=\"T.A1.c#ffffff"));
        assertFalse(content.contains("&lt;&lt;"));

        // Second run: an empty items array removes every repeated paragraph and row, and vip false
        // drops the conditional text.
        content = populate(new DataProviderBuilder().addJSONString("{\"name\":\"Bob\",\"vip\":\"false\",\"items\":[]}")
                .getDataProvider());
        assertEquals(0, count(content, "Item "));
        assertEquals(0, count(content, "Row "));
        assertFalse(content.contains("Welcome back"));
    }

    @Test
    void booleanRendererTakesTheShippedTrueValues() throws Exception {
        // Each value goes through the renderer named yn; yes, Y, 1 and true must give Y, while no
        // and 0 give N.
        BooleanRenderer renderer = new BooleanRenderer();
        for (String value : new String[] {"yes", "Y", "1", "true", "no", "0"}) {
            FieldDetails details = new FieldDetails("paid", value, "yn", -1, null, null, null, null, null,
                    new String[] {"yn"}, null, null);
            assertEquals(value.matches("yes|Y|1|true") ? "Y" : "N", renderer.render(details, new RenderedField()).getValue(),
                    value);
        }
    }

    @Test
    void dailyLicenceThrottleStopsPopulators() throws Exception {
        // The factory is started again at throttle level 2 inside try, and level 0 is restored in
        // finally for the other tests that share the static factory.
        try {
            // licence throttle level 2: 200 documents a day
            PopulatorFactory.release();
            PopulatorFactory.initialise(2);
            // 200 get-and-return pairs use up the whole daily allowance, so the 201st getPopulator
            // throws the limit message.
            for (int i = 0; i < 200; i++) {
                PopulatorFactory.returnPopulator(PopulatorFactory.getPopulator(template, null));
            }
            PopulationException e = assertThrows(PopulationException.class,
                    () -> PopulatorFactory.getPopulator(template, null));
            assertEquals("Daily Document Limit Reached based on license: 200", e.getMessage());
        } finally {
            PopulatorFactory.release();
            PopulatorFactory.initialise(0);
        }
    }
}
