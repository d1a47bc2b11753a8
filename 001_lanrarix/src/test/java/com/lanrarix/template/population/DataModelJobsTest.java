/*
 * Builds one small data model from JSON text, from XML text with and without a leading comment,
 * from a Java bean, from flat maps plus an image stream and from a key-value file, and checks each
 * one through a single summary string and the logo bytes. The export test writes a model built
 * from dotted keys to JSON and to an XML document and reads each back through the builder. The
 * last test shows that indexed keys must grow one index at a time.
 */
package com.lanrarix.template.population;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DataProviderBuilder builds one data model (a name, a nested address, a list of items and an
 * image) from JSON, XML, a Java bean, maps and a key-value file, and exports it to JSON and XML.
 */
class DataModelJobsTest {

    /**
     * The logo bytes; LOGO_B64 puts image:base64: before their Base64 text, the form the JSON and
     * XML sources carry with automatic Base64 image decoding switched on.
     */
    private static final byte[] LOGO = {1, 2, 3};
    private static final String LOGO_B64 = "image:base64:" + Base64.getEncoder().encodeToString(LOGO);
    /**
     * Expected summary: name, city, item count, then each title, joined with |.
     */
    private static final String EXPECTED = "Ann|Oslo|2|A|B";

    /**
     * JUnit makes a fresh temporary directory for each test and deletes it afterwards; only the
     * key-value file case writes to it.
     */
    @TempDir
    File dir;

    public static class Item {
        private final String title;

        Item(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Address {
        public String getCity() {
            return "Oslo";
        }
    }

    /**
     * A public bean whose getters the builder reads as properties: a name, a nested Address, a
     * list of two Items and the logo as a stream.
     */
    public static class Order {
        public String getName() {
            return "Ann";
        }

        public Address getAddress() {
            return new Address();
        }

        public List<Item> getItems() {
            return Arrays.asList(new Item("A"), new Item("B"));
        }

        /**
         * A new stream on every call, so each read of logo starts again at the first of the three
         * bytes.
         */
        public InputStream getLogo() {
            return new ByteArrayInputStream(LOGO);
        }
    }

    /**
     * Reads the model through the DataProvider API: address is taken as its first (index 0) nested
     * provider, and items are walked up to their count, so a missing or extra item changes the
     * string.
     */
    private static String summary(DataProvider dp) {
        StringBuilder sb = new StringBuilder(dp.getString("name"));
        sb.append('|').append(dp.getDataProvider("address", 0).getString("city"));
        int count = dp.getDataProviderCount("items");
        sb.append('|').append(count);
        for (int i = 0; i < count; i++) {
            sb.append('|').append(dp.getDataProvider("items", i).getString("title"));
        }
        return sb.toString();
    }

    private static void assertModel(DataProvider dp) throws Exception {
        assertEquals(EXPECTED, summary(dp));
        // The image stream is closed after reading; comparing through Arrays.toString shows both
        // arrays when they differ.
        try (InputStream logo = dp.getImage("logo")) {
            assertEquals(Arrays.toString(LOGO), Arrays.toString(logo.readAllBytes()));
        }
    }

    @Test
    void buildsTheSameModelFromEverySource() throws Exception {
        DataProviderBuilder json = new DataProviderBuilder();
        json.setAutoDecodeBase64Images(true);
        json.addJSONString("{\"name\":\"Ann\",\"address\":{\"city\":\"Oslo\"},\"items\":[{\"title\":\"A\"},{\"title\":\"B\"}],"
                + "\"logo\":\"" + LOGO_B64 + "\"}");
        assertModel(json.getDataProvider());

        DataProviderBuilder xml = new DataProviderBuilder();
        xml.setAutoDecodeBase64Images(true);
        // Here the city is an attribute, and the two items are written once with an attribute and
        // once with a child element; both forms must give the same title.
        String orderXml = "<order><name>Ann</name><address city=\"Oslo\"/><items title=\"A\"/><items><title>B</title></items>"
                + "<logo>" + LOGO_B64 + "</logo></order>";
        xml.addXMLString(orderXml, null, false);
        assertModel(xml.getDataProvider());
        // a comment before the root element
        DataProviderBuilder commented = new DataProviderBuilder();
        commented.setAutoDecodeBase64Images(true);
        assertModel(commented.addXMLString("<!-- an order -->" + orderXml, null, false).getDataProvider());

        assertModel(new DataProviderBuilder().addJavaObject(new Order()).getDataProvider());

        // LinkedHashMap keeps insertion order; the dotted key address.city builds the nested
        // address.
        Map<String, String> order = new LinkedHashMap<>();
        order.put("name", "Ann");
        order.put("address.city", "Oslo");
        // Items come from an array of maps added under the name items, each map becoming one item.
        DataProviderBuilder maps = new DataProviderBuilder().addAll(order)
                .addAll(new Map[]{Map.of("title", "A"), Map.of("title", "B")}, "items")
                .addImage("logo", new ByteArrayInputStream(LOGO));
        assertModel(maps.getDataProvider());

        File logoFile = new File(dir, "logo.png");
        Files.write(logoFile.toPath(), LOGO);
        File keyValues = new File(dir, "order.txt");
        // In the key-value file the comment line is ignored, items take explicit indexes 0 and 1,
        // and the logo is a path in [image:...] brackets pointing at the file written above.
        Files.writeString(keyValues.toPath(), "# an order\nname=Ann\naddress.city=Oslo\nitems.0.title=A\nitems.1.title=B\n"
                + "logo=[image:" + logoFile.getPath() + "]\n");
        assertModel(new DataProviderBuilder().addFile(keyValues, '=').getDataProvider());
    }

    @Test
    void exportsToJsonAndXmlAndBack() throws Exception {
        MemoryDataProvider dp = (MemoryDataProvider) new DataProviderBuilder().add("name", "Ann").add("address.city", "Oslo")
                .add("items.0.title", "A").add("items.1.title", "B").getDataProvider();

        String json = JSONDataProvider.toJSONString(dp);
        // The export nests dotted keys into objects and indexed keys into arrays, in insertion
        // order.
        assertEquals("{\"name\":\"Ann\",\"address\":{\"city\":\"Oslo\"},\"items\":[{\"title\":\"A\"},{\"title\":\"B\"}]}", json);
        assertEquals(EXPECTED, summary(new DataProviderBuilder().addJSONString(json).getDataProvider()));

        org.w3c.dom.Document xml = XMLDataProvider.toXML(dp);
        assertEquals("data", xml.getDocumentElement().getTagName());
        assertEquals(EXPECTED, summary(new DataProviderBuilder().addXMLDocument(xml, null, false).getDataProvider()));
    }

    @Test
    void nestedKeyMustTakeTheNextIndex() {
        // After items.0 the only index accepted next is 1; jumping to 2 throws, and the message
        // names both the expected and the given index.
        DataProviderBuilder builder = new DataProviderBuilder().add("items.0.title", "A");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> builder.add("items.2.title", "C"));
        assertEquals("Key: [items.2.title] is invalid. Expected index of 1 for element items but index was 2.", e.getMessage());
    }
}
