/*
 * Runs two DeliveryDocumentProvider scenarios. In the first, a zip holding a PDF and an ODT is
 * handed over. A stream destination with no formats of its own then receives the whole zip named
 * after outputName, and one asking for ODT receives that entry taken out of the zip. In the
 * second, a single file comes without any rendered formats, and the destination is refused. Each
 * scenario ends by calling cleanup and checking which files are gone.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.StaticsIsolation;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * RenderInstruction loads classes that freeze settings when they load, so each scenario runs in a
 * class loader of its own.
 */
class DeliveryDocumentProviderTest {

    @Test
    void destinationsGetTheRenderedZipOrTheirOwnFormatsFromIt() throws Throwable {
        StaticsIsolation.run(FormatsScenario.class);
    }

    @Test
    void withoutAnyFormatTheDestinationIsRefused() throws Throwable {
        StaticsIsolation.run(NoFormatScenario.class);
    }

    /**
     * Only templateName and outputName are set; an outputName of "out" yields the names out.zip
     * and out.odt checked below.
     */
    private static RenderInstruction instruction(String outputName) {
        DataProviderBuilder dpb = new DataProviderBuilder();
        dpb.add("templateName", "t.docx");
        dpb.add("outputName", outputName);
        return new RenderInstruction(dpb.getDataProvider());
    }

    /** A rendered zip holding a PDF and an ODT, as the engine makes for two formats. */
    private static File renderedZip(Path dir) throws Exception {
        // The parts directory is passed as the base directory of the zip, with the two documents
        // as its files.
        Path parts = Files.createDirectory(dir.resolve("parts"));
        File pdf = Files.writeString(parts.resolve("out.pdf"), "pdf-bytes").toFile();
        File odt = Files.writeString(parts.resolve("out.odt"), "odt-bytes").toFile();
        File zip = dir.resolve("rendered.zip").toFile();
        FileUtilities.zip(zip, parts.toFile(), Arrays.asList(pdf, odt));
        return zip;
    }

    public static class FormatsScenario {
        public static Object run() throws Exception {
            ServiceProperties.initOffline();
            Path dir = Files.createTempDirectory("delivery-test");
            File zip = renderedZip(dir);
            ConversionFormat[] rendered = {ConversionFormat.FORMAT_PDF, ConversionFormat.FORMAT_ODT};
            // rendered lists the two formats whose documents are in the zip.
            DeliveryDocumentProvider ddp = new DeliveryDocumentProvider(zip, true, instruction("out"), rendered);

            // no formats of its own: the rendered zip, named after outputName
            List<NamedFile> all = ddp.getDeliverySet(new StreamStoreDestination(null, "r1", "stream")).getFiles();
            assertEquals(1, all.size());
            assertEquals("out.zip", all.get(0).getFileName());
            assertEquals(zip, all.get(0).getFile());
            // The stream delivery documents must equal the set a format-less destination receives.
            assertEquals(all, ddp.getStreamDeliveryDocuments().getFiles());

            // one format of the two: that document out of the zip
            List<NamedFile> odt = ddp.getDeliverySet(new StreamStoreDestination(
                    new ConversionFormat[] {ConversionFormat.FORMAT_ODT}, "r1", "stream:odt")).getFiles();
            assertEquals("out.odt", odt.get(0).getFileName());
            // The content read back must be the ODT's own bytes, so it came out of the zip rather
            // than being the zip itself.
            assertEquals("odt-bytes", Files.readString(odt.get(0).getFile().toPath()));

            // cleanup must remove both the zip and the extracted document; the temporary directory
            // is deleted afterwards.
            ddp.cleanup();
            assertFalse(zip.exists());
            assertFalse(odt.get(0).getFile().exists());
            FileUtilities.deleteRecursively(dir.toFile());
            return null;
        }
    }

    public static class NoFormatScenario {
        public static Object run() throws Exception {
            ServiceProperties.initOffline();
            Path dir = Files.createTempDirectory("delivery-test");
            File single = Files.writeString(dir.resolve("r.pdf"), "x").toFile();
            // A lone PDF with false and no rendered formats.
            DeliveryDocumentProvider ddp = new DeliveryDocumentProvider(single, false, instruction("out"), null);
            assertThrows(DeliveryDocumentProvider.ConversionFormatNotSpecifiedException.class,
                    () -> ddp.getDeliverySet(new StreamStoreDestination(null, "r1", "stream")));
            // In this case the stream delivery documents are null, not an empty set.
            assertNull(ddp.getStreamDeliveryDocuments());
            ddp.cleanup();
            // cleanup deletes the input file itself too.
            assertFalse(single.exists());
            FileUtilities.deleteRecursively(dir.toFile());
            return null;
        }
    }
}
