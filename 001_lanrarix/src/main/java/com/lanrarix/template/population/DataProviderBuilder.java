package com.lanrarix.template.population;

import com.lanrarix.template.population.data.Base64ImageStringInterceptor;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides the ability to build data providers. It can be used to
 * build from different sources of data including SQL, XML, JSON, Java Objects,
 * and by using key/value pairs.
 * <p>
 * By default, key/value data is added to a {@link MemoryDataProvider} that the
 * builder creates when needed. Using the constructor
 * {@link #DataProviderBuilder(MutableDataProvider)}, you can ask the builder
 * to add data to a given provider instead.
 * <p>
 * Interceptors can be added to the DataProviderBuilder in order to process
 * string fields that are added to the DataProvider.
 * <p>
 * Keys may be nested. Indexes of intermediate elements must increment
 * sequentially as they are added to the builder.
 * <p>
 * This class is NOT thread safe. Each thread requires its own instance.
 */

public class DataProviderBuilder {

  private static final Logger log = LogManager
      .getLogger(DataProviderBuilder.class);

  private static final boolean PROPERTY_JAVA_LOOKUP_FORGIVING =
      DMProperties.getBoolean(
          "lanrarix.populator.lookup.java.forgiving", true);

  private static final StringInterceptor DEFAULT_BASE64_IMAGE_INTERCEPTOR =
      Base64ImageStringInterceptor.getDefaultInstance();

  /**
   * The base data provider that will be used.
   */
  private DataProvider baseDP;

  /**
   * Set of string interceptors that will be used when processing string data.
   */
  private StringInterceptor[] interceptors;

  /**
   * Mechanism for auto installing the Base64 String Interceptor.
   */
  private boolean autoDecodeBase64Images;

  /**
   * <p>
   * Creates a default {@link DataProviderBuilder} instance.
   * </p>
   * <p>
   * When added, data will be created and added to a {@link MemoryDataProvider}
   * object.
   * </p>
   *
   * @see #DataProviderBuilder(MutableDataProvider)
   */
  public DataProviderBuilder() {
    autoDecodeBase64Images = DMProperties.getBoolean(
        "lanrarix.data.provider.builder.base64Image.autoInstall", false);
    setAutoDecodeBase64Images(autoDecodeBase64Images);
  }

  /**
   * <p>
   * Creates a {@link DataProviderBuilder} with the given instance of a
   * {@link MutableDataProvider} as the base.
   * </p>
   * <p>
   * Data added using the methods of this api will be added to this passed in
   * provider.
   * </p>
   *
   * @param addTo The object to start adding data to.
   * @see #DataProviderBuilder()
   */
  public DataProviderBuilder(MutableDataProvider addTo) {
    autoDecodeBase64Images = DMProperties.getBoolean(
        "lanrarix.data.provider.builder.base64Image.autoInstall", false);
    setAutoDecodeBase64Images(autoDecodeBase64Images);
    baseDP = addTo;
  }

  /**
   * Allows you to add an interceptor. When data is processed, the interceptors
   * will be called in the order in which they are added (added most recent is
   * called last).
   *
   * This is the same as calling
   * {@link #addStringInterceptor(StringInterceptor, boolean) addStringInterceptor(newInterceptor, false)}.
   */
  public void addStringInterceptor(StringInterceptor newInterceptor) {
    addStringInterceptor(newInterceptor, false);
  }

  /**
   * Allows you to add an interceptor. If the interceptor should be called first
   * or last depends on the addFirst parameter.
   */
  public void addStringInterceptor(StringInterceptor newInterceptor,
      boolean addFirst) {
    if (newInterceptor == null) {
      throw new IllegalArgumentException("the interceptor cannot be null");
    }

    if (interceptors == null) {
      interceptors = new StringInterceptor[] { newInterceptor };
    } else {
      StringInterceptor[] newInterceptors =
          new StringInterceptor[interceptors.length + 1];
      if (addFirst) {
        System.arraycopy(interceptors, 0, newInterceptors, 1,
            interceptors.length);
        newInterceptors[0] = newInterceptor;
      } else {
        System.arraycopy(interceptors, 0, newInterceptors, 0,
            interceptors.length);
        newInterceptors[newInterceptors.length - 1] = newInterceptor;
      }
      interceptors = newInterceptors;
    }
  }

  /**
   * Returns all of the string interceptors that will be used when processing
   * string data.
   */
  public StringInterceptor[] getStringInterceptors() {
    return interceptors;
  }

  /**
   * Adds the given XML Document to the current data provider. This just calls
   * {@link #addXMLDocument(Document, XMLNodeFilter, boolean)} with the filter
   * set to <code>null</code> and includeRoot being set to <code>true</code>.
   *
   * @param xmlDocument the document to add.
   * @return This object.
   * @throws DOMException If there is a problem adding the document.
   */
  public DataProviderBuilder addXMLDocument(Document xmlDocument)
      throws DOMException {
    return addXMLDocument(xmlDocument, (XMLNodeFilter) null, true);
  }

  /**
   * Adds the given XML Document to the current data provider. You can pass in
   * an {@link XMLNodeFilter} to allow you to customize how you get data out of
   * the XML Document.
   *
   * @param xmlDocument the document to add.
   * @param filter the filter.
   * @param includeRoot if the root node or the root nodes children should be
   *        added.
   * @return This object.
   * @throws DOMException If there is a problem adding the document.
   */
  public DataProviderBuilder addXMLDocument(Document xmlDocument,
      XMLNodeFilter filter, boolean includeRoot) throws DOMException {
    XMLDataProvider xmlDP =
        new XMLDataProvider(xmlDocument, filter, includeRoot, interceptors);

    if (baseDP == null) {
      baseDP = xmlDP;
    } else {
      if (baseDP instanceof CompoundDataProvider) {
        ((CompoundDataProvider) baseDP).addDataProvider(xmlDP);
      } else {
        CompoundDataProvider cdp = new CompoundDataProvider();
        cdp.addDataProvider(baseDP);
        cdp.addDataProvider(xmlDP);
        baseDP = cdp;
      }
    }

    return this;
  }

  /**
   * Adds the given file - in XML format - to the data provider. Note: This just
   * calls {@link #addXMLFile(File, XMLNodeFilter) addXMLFile(xmlFile, null)}.
   *
   * @param xmlFile The file to add.
   * @return The builder - used for chaining.
   * @throws IOException If the file cannot be read.
   * @throws java.io.FileNotFoundException If the file cannot be found.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   */
  public DataProviderBuilder addXMLFile(File xmlFile)
      throws IOException, SAXException, ParserConfigurationException,
      DOMException {
    return addXMLFile(xmlFile, (XMLNodeFilter) null);
  }

  /**
   * Adds the given file - in XML format - to the data provider. Note: This just
   * calls {@link #addXMLFile(File, XMLNodeFilter, boolean)
   * addXMLFile(xmlFile, null, includeRoot)}.
   *
   * @param xmlFile The file to add.
   * @param includeRoot if the root node or its children should be included in
   *        processing.
   * @return The builder - used for chaining.
   * @throws IOException If the file cannot be read.
   * @throws java.io.FileNotFoundException If the file cannot be found.
   * @throws DOMException If there is a problem adding the document.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   */
  public DataProviderBuilder addXMLFile(File xmlFile, boolean includeRoot)
      throws IOException, SAXException, ParserConfigurationException,
      DOMException {
    return addXMLFile(xmlFile, (XMLNodeFilter) null, includeRoot);
  }

  /**
   * Adds the given file - in XML format - to the data provider. Note: This just
   * calls {@link #addXMLFile(File, XMLNodeFilter, boolean) addXMLFile(xmlFile,
   * filter, true)}.
   *
   * @param xmlFile The file to add.
   * @param filter a filter implementation that enables custom processing of XML
   *        Documents.
   * @return The builder - used for chaining.
   * @throws IOException If the file cannot be read.
   * @throws java.io.FileNotFoundException If the file cannot be found.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   */
  public DataProviderBuilder addXMLFile(File xmlFile, XMLNodeFilter filter)
      throws IOException, SAXException, ParserConfigurationException,
      DOMException {
    return addXMLFile(xmlFile, filter, true);
  }

  /**
   * Adds the given file - in XML format - to the data provider.
   *
   * @param xmlFile The file to add.
   * @param filter a filter implementation that enables custom processing of XML
   *        Documents.
   * @param includeRoot if the root node or its children should be included in
   *        processing.
   * @return The builder - used for chaining.
   * @throws IOException If the file cannot be read.
   * @throws java.io.FileNotFoundException If the file cannot be found.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   */
  public DataProviderBuilder addXMLFile(File xmlFile, XMLNodeFilter filter,
      boolean includeRoot) throws IOException, SAXException,
      ParserConfigurationException, DOMException {
    FileInputStream in = new FileInputStream(xmlFile);
    try {
      return addXMLStream(in, filter, includeRoot);
    } finally {
      FileUtilities.close(in);
    }
  }

  /**
   * <p>
   * Adds the given String - in XML format.
   * </p>
   *
   * The String is parsed into a XML document and then passed to the
   * {@link #addXMLDocument(Document, XMLNodeFilter, boolean)} method. It is the
   * responsibility of the caller to ensure the string is formatted correctly
   * for XML Parsing.
   *
   * <p>
   * This just calls {@link #addXMLString(String, XMLNodeFilter)
   * addXMLString(xml,null)}.
   *
   * @param xml The XML Document to add.
   * @return The builder - used for chaining.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   * @throws IOException If there was a problem reading the stream of data.
   */
  public DataProviderBuilder addXMLString(String xml)
      throws ParserConfigurationException, SAXException, IOException {
    return addXMLString(xml, null);
  }

  /**
   * <p>
   * Adds the given String - in XML format.
   * </p>
   *
   * The String is parsed into a XML document and then passed to the
   * {@link #addXMLDocument(Document, XMLNodeFilter, boolean)} method. It is the
   * responsibility of the caller to ensure the string is formatted correctly
   * for XML Parsing.
   *
   * <p>
   * This just calls {@link #addXMLString(String, XMLNodeFilter, boolean)
   * addXMLString(xml,filter,true)}.
   *
   * @param xml The XML Document to add.
   * @param filter a filter implementation that enables custom processing of XML
   *        Documents.
   * @return The builder - used for chaining.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   * @throws IOException If there was a problem reading the stream of data.
   */
  public DataProviderBuilder addXMLString(String xml, XMLNodeFilter filter)
      throws ParserConfigurationException, SAXException, IOException {
    return addXMLString(xml, filter, true);
  }

  /**
   * <p>
   * Adds the given String - in XML format.
   * </p>
   *
   * The String is parsed into a XML document and then passed to the
   * {@link #addXMLDocument(Document, XMLNodeFilter, boolean)} method. It is the
   * responsibility of the caller to ensure the string is formatted correctly
   * for XML Parsing.
   *
   * @param xml The XML Document to add.
   * @param filter a filter implementation that enables custom processing of XML
   *        Documents.
   * @param includeRoot if the root node or its children should be included in
   *        processing.
   * @return The builder - used for chaining.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   * @throws IOException If there was a problem reading the stream of data.
   */
  public DataProviderBuilder addXMLString(String xml, XMLNodeFilter filter,
      boolean includeRoot) throws ParserConfigurationException, SAXException,
      IOException {
    return addXMLStream(new InputSource(new StringReader(xml)), filter,
        includeRoot);
  }

  /**
   * <p>
   * Adds an XML Document to this builder, using the given filter and the
   * includeRoot parameter as arguments. This just wraps the stream in an
   * {@link InputSource} and calls
   * {@link #addXMLStream(InputSource, XMLNodeFilter, boolean)}.
   * </p>
   *
   * @param source the source of the XML.
   * @param filter the filter for handling the data and processing the XML
   *        Document.
   * @param includeRoot if the root node or its children should be included in
   *        processing.
   * @return The Data Provider Builder.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   * @throws IOException If there is a problem reading the stream.
   */
  public DataProviderBuilder addXMLStream(InputStream source,
      XMLNodeFilter filter, boolean includeRoot)
      throws ParserConfigurationException, SAXException, IOException {
    return addXMLStream(new InputSource(source), filter, includeRoot);
  }

  /**
   * <p>
   * Adds an XML Document to this builder, using the given source, filter and
   * the includeRoot parameter as arguments. This method also performs the
   * actual parsing of the source that comes in. Once parsed, the objects are
   * created by calling {@link #addXMLDocument(Document, XMLNodeFilter, boolean)}
   * with the arguments that were passed in to this method.
   * </p>
   *
   * <p>
   * Unless the property <code>lanrarix.data.xml.blockExternalEntities</code>
   * is set to false, external entities are not resolved; each one is replaced
   * with empty content and a warning is logged.
   * </p>
   *
   * @param source the source of the XML.
   * @param filter the filter for handling the data and processing the XML
   *        Document.
   * @param includeRoot if the root node or its children should be included in
   *        processing.
   * @return The Data Provider Builder.
   * @throws SAXException If there is a parse error.
   * @throws ParserConfigurationException If there is a parse error.
   * @throws IOException If there is a problem reading the stream.
   */
  public DataProviderBuilder addXMLStream(InputSource source,
      XMLNodeFilter filter, boolean includeRoot)
      throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory docBuilderFactory =
        DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    if (DMProperties.getBoolean("lanrarix.data.xml.blockExternalEntities", true)) {
      docBuilder.setEntityResolver(new NoExternalEntitiesAllowedResolver());
    }
    Document doc = docBuilder.parse(source);
    doc.getDocumentElement().normalize();

    return addXMLDocument(doc, filter, includeRoot);
  }

  /**
   * Adds a String in JSON format to this DataProvider. A null or empty string
   * is ignored.
   *
   * @param jsonString to data to add.
   * @return The builder - used for chaining.
   * @throws JSONException If there is an parse error.
   */
  public DataProviderBuilder addJSONString(String jsonString)
      throws JSONException {
    if (jsonString == null || "".equals(jsonString)) {
      return this;
    }

    JSONDataProvider jsonDP =
        JsonBuilder.buildFromJSONString(jsonString, new JSONDataProvider(),
            interceptors);

    if (baseDP == null) {
      baseDP = jsonDP;
    } else {
      if (baseDP instanceof CompoundDataProvider) {
        ((CompoundDataProvider) baseDP).addDataProvider(jsonDP);
      } else {
        CompoundDataProvider cdp = new CompoundDataProvider();
        cdp.addDataProvider(baseDP);
        cdp.addDataProvider(jsonDP);
        baseDP = cdp;
      }
    }

    return this;
  }

  /**
   * Adds the given file - in JSON format. The file is read as UTF-8. It is the
   * responsibility of the caller to ensure the file is formatted correctly for
   * JSON Parsing.
   *
   * @param jsonFile The file to add.
   * @return The builder - used for chaining.
   * @throws JSONException If there is a parse error.
   * @throws IOException If there was a problem reading the stream of data.
   */
  public DataProviderBuilder addJSONFile(File jsonFile) throws IOException,
      JSONException {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    FileUtilities.streamOut(jsonFile, outStream);
    outStream.close();
    String jsonString = new String(outStream.toByteArray(), "UTF-8");
    return addJSONString(jsonString);
  }

  /**
   * Adds an object to the DataProvider using reflection. The object passed in
   * will act as the root node.
   *
   * @param o the root object to start adding reflective data from.
   * @return The builder - used for chaining.
   * @see ReflectiveDataProvider
   */
  public DataProviderBuilder addJavaObject(Object o) {
    return addJavaObject(o, PROPERTY_JAVA_LOOKUP_FORGIVING);
  }

  /**
   * Adds an object to the DataProvider using reflection. The object passed in
   * will act as the root node, and you can specify if the system should take
   * the forgiving route when accessing the reflective data provider.
   *
   * @param o the root object to start adding reflective data from.
   * @param forgiving whether lookups on the reflective data provider should be
   *        forgiving.
   * @return The builder - used for chaining.
   * @see ReflectiveDataProvider
   */
  public DataProviderBuilder addJavaObject(Object o, boolean forgiving) {
    if (baseDP == null) {
      baseDP = ReflectiveDataProvider.getInstance(o, forgiving);
    } else {
      if (baseDP instanceof CompoundDataProvider) {
        ((CompoundDataProvider) baseDP).addDataProvider(ReflectiveDataProvider
            .getInstance(o, forgiving));
      } else {
        CompoundDataProvider cdp = new CompoundDataProvider();
        cdp.addDataProvider(baseDP);
        cdp.addDataProvider(ReflectiveDataProvider.getInstance(o, forgiving));
        baseDP = cdp;
      }
    }
    return this;
  }

  /**
   * Adds an object to the DataProvider using reflection. The object passed in
   * is added using the given key.
   *
   * @param o The object to add.
   * @param key the key to add the value to.
   * @return The builder - used for chaining.
   * @see ReflectiveDataProvider
   */
  public DataProviderBuilder addJavaObject(Object o, String key) {
    return addJavaObject(o, key, PROPERTY_JAVA_LOOKUP_FORGIVING);
  }

  /**
   * Adds an object to the DataProvider using reflection. The object passed in
   * is added using the given key. You can specify if lookups should be
   * forgiving.
   *
   * @param o The object to add.
   * @param key the key to add the value to.
   * @param forgiving whether lookups on the reflective data provider should be
   *        forgiving.
   * @return The builder - used for chaining.
   * @see ReflectiveDataProvider
   */
  public DataProviderBuilder addJavaObject(Object o, String key,
      boolean forgiving) {
    if (baseDP == null) {
      baseDP = new KeyedReflectiveDataProvider(key, o, forgiving);
    } else {
      if (baseDP instanceof CompoundDataProvider) {
        ((CompoundDataProvider) baseDP)
            .addDataProvider(new KeyedReflectiveDataProvider(key, o, forgiving));
      } else {
        CompoundDataProvider cdp = new CompoundDataProvider();
        cdp.addDataProvider(baseDP);
        cdp.addDataProvider(new KeyedReflectiveDataProvider(key, o, forgiving));
        baseDP = cdp;
      }
    }
    return this;
  }

  /**
   * Add data under the specified key to the data provider from an SQL result
   * set.
   *
   * @param resultSet the SQL result set to insert into the Lanrarix provider
   *        for processing.
   * @param key the key to place contents under.
   * @return The builder - used for chaining.
   * @throws SQLException If there is an error reading the result set.
   */
  public DataProviderBuilder addSQL(ResultSet resultSet, String key)
      throws SQLException {
    SimpleSQLDataProviderPopulator.populateDataProvider(
        getDataProviderForAdd(true), resultSet, key);
    return this;
  }

  /**
   * Add data to the data provider from an SQL result set, grouped according
   * to the given grouping definitions.
   *
   * @param resultSet the SQL result set to insert into the Lanrarix provider
   *        for processing.
   * @param grouping the grouping definitions used to structure the rows.
   * @return The builder - used for chaining.
   * @throws NoSuchColumnNameException If a referenced column does not exist.
   * @throws SQLException If there is an error reading the result set.
   * @throws DataProviderGroupingException If there is something wrong with the
   *         supplied grouping definitions.
   */
  public DataProviderBuilder addSQL(ResultSet resultSet,
      DataProviderGrouping[] grouping) throws NoSuchColumnNameException,
      SQLException, DataProviderGroupingException {
    GroupedSQLDataProviderPopulator.populateDataProvider(
        getDataProviderForAdd(true), resultSet, grouping);
    return this;
  }

  /**
   * Add another {@link DataProvider} to this data provider.
   *
   * @param dp The other provider to make a part of this provider.
   * @return The builder - used for chaining.
   * @param key the key to add the data provider to.
   */
  public DataProviderBuilder add(DataProvider dp, String key) {
    getDataProviderForAdd(false).addDataProvider(key, dp);
    return this;
  }

  /**
   * Build a {@link DataProvider} from another and add it to this data provider.
   * The other provider will be built from the passed in {@link DataProviderBuilder} and then it calls
   * {@link #add(DataProvider, String) add(dpb.getDataProvider(),key)} to add it to this provider.
   *
   * @param dpb Build this builder and add it to this provider.
   * @param key the key to add the built data provider to.
   * @return This object.
   */
  public DataProviderBuilder add(DataProviderBuilder dpb, String key) {
    add(dpb.getDataProvider(), key);
    return this;
  }

  /**
   * Builds an array of data providers from the kvPairArray given and add that
   * array of providers lead by the given key to the base provider.
   *
   * @param kvPairArray key value pair array.
   * @param key the key to add the array list data provider to.
   * @return This object.
   */
  public DataProviderBuilder addAll(Map[] kvPairArray, String key) {
    for (int i = 0; i < kvPairArray.length; i++) {
      DataProviderBuilder dpb2 = new DataProviderBuilder();
      dpb2.addAll(kvPairArray[i]);
      add(dpb2.getDataProvider(), key);
    }
    return this;
  }

  /**
   * Builds an array of data providers from the kvPairArray given. These data
   * providers will have the key pairs set up on them and then that array of
   * providers is added lead by the given key to the base provider.
   *
   * @param kvPairArray key value pair array.
   * @param key the key to add the array list data provider to.
   * @return This object.
   */
  public DataProviderBuilder addAll(String[][][] kvPairArray, String key) {
    for (int i = 0; i < kvPairArray.length; i++) {
      DataProviderBuilder dpb2 = new DataProviderBuilder();
      dpb2.addAll(kvPairArray[i]);
      add(dpb2.getDataProvider(), key);
    }
    return this;
  }

  /**
   * Adds an image to this data provider. The contents of the file passed in
   * will be added to the DataProvider with the passed in key.
   *
   * @param key the key to add the data contained in the file to.
   * @param imageFile the file to load the image data from.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder addImage(String key, File imageFile) {
    try {
      KeyNestingInfo keyNestingInfo =
          createKeyNesting(key, getDataProviderForAdd(false));
      keyNestingInfo.dp.setImage(keyNestingInfo.key, imageFile);
    } catch (DataProviderKeyException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return this;
  }

  /**
   * Adds an image to this data provider. The contents of the stream passed in
   * will be added to the DataProvider with the passed in key.
   *
   * @param key the key to add the data contained in the stream to.
   * @param imageStream the stream to load the data from.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder addImage(String key, InputStream imageStream) {
    try {
      KeyNestingInfo keyNestingInfo =
          createKeyNesting(key, getDataProviderForAdd(false));
      keyNestingInfo.dp.setImage(keyNestingInfo.key, imageStream);
    } catch (DataProviderKeyException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return this;
  }

  /**
   * Adds a key value pair to this data provider.
   *
   * @param key the key to add the key/value pair to.
   * @param value the value to add to this data provider.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder add(String key, String value) {
    try {
      KeyNestingInfo keyNestingInfo =
          createKeyNesting(key, getDataProviderForAdd(false));
      addStringCheckInterceptors(keyNestingInfo.dp, keyNestingInfo.key, value,
          interceptors);
    } catch (DataProviderKeyException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return this;
  }

  /**
   * Determines the appropriate nesting for the given key so a key value pair
   * can be added at the end. Intermediate data providers that do not exist are
   * created, as long as their index is the next one in sequence. The returned
   * info holds the nested {@link MutableDataProvider} and the key that should
   * be used with it.
   *
   * @param key the key to split up and determine a nested data provider from.
   * @param startingDP the point where the nested data provider should be
   *        determined from.
   * @return A {@link KeyNestingInfo} object containing the determined data
   *         provider and the key that should be used with that provider.
   * @throws DataProviderKeyException If there is a problem parsing the given
   *         key or an index is out of sequence.
   */
  private static KeyNestingInfo createKeyNesting(String key,
      MutableDataProvider startingDP) throws DataProviderKeyException {
    if (key == null) {
      throw new NullPointerException("key cannot be null");
    }

    DataProviderCall call = DataProviderKeyParser.parse(key);
    MutableDataProvider currentDP = startingDP;
    String lastTerm = null;
    while (call != null) {
      if (call.getChild() != null) {
        if (currentDP.getDataProvider(call.getElement(), call.getIndex()) == null) {
          // a missing element may only be created if it is the next one in the sequence,
          // otherwise the key is invalid

          if (call.getIndex() != currentDP.getDataProviderCount(call.getElement())) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Key: [").append(key).append("] is invalid. ");
            buffer.append("Expected index of ");
            buffer.append(currentDP.getDataProviderCount(call.getElement()));
            buffer.append(" for element " + call.getElement());
            buffer.append(" but index was ");
            buffer.append(call.getIndex());
            buffer.append(".");
            throw new DataProviderKeyException(buffer.toString());
          }
          currentDP.addDataProvider(call.getElement(), new MemoryDataProvider());
        }
        currentDP =
            (MemoryDataProvider) currentDP.getDataProvider(call.getElement(),
                call.getIndex());
      } else {
        lastTerm = call.getElement();
      }
      call = call.getChild();
    }
    return new KeyNestingInfo(currentDP, lastTerm);
  }

  /**
   * Holds the nested data provider and the final key term to use with it.
   */
  private static class KeyNestingInfo {
    private final MutableDataProvider dp;
    private final String key;

    public KeyNestingInfo(MutableDataProvider dp, String finalTerm) {
      this.dp = dp;
      this.key = finalTerm;
    }
  }

  /**
   * This will create a string data point in the given data provider, but will
   * also check for any string interceptors that may be listening too and
   * process them.
   */
  static void addStringCheckInterceptors(MutableDataProvider currentDP,
      String key, String value, StringInterceptor[] interceptors) {
    String trimmedValue = value == null ? null : value.trim();
    if ("[[true]]".equalsIgnoreCase(trimmedValue)
        || "[[false]]".equalsIgnoreCase(trimmedValue)) {
      currentDP.setBoolean(key, "[[true]]".equalsIgnoreCase(trimmedValue));
      currentDP.setString(key, trimmedValue);
    } else if ((trimmedValue != null)
        && trimmedValue.startsWith("[image:")) {
      StringBuffer imageName =
          new StringBuffer(trimmedValue.substring("[image:".length()));
      if (imageName.charAt(imageName.length() - 1) == ']') {
        imageName.deleteCharAt(imageName.length() - 1);
      }
      currentDP.setImage(key, new File(imageName.toString()));
    } else {
      boolean doStringSet = true;
      if (interceptors != null) {
        for (int i = 0; i < interceptors.length; i++) {
          try {
            if (interceptors[i].process(key, trimmedValue, currentDP)) {
              doStringSet = false;
              break;
            }
          } catch (StringInterceptorException e) {
            log.error(e);
            throw new RuntimeException(e);
          }
        }
      }
      if (doStringSet) {
        currentDP.setString(key, value);
      }
    }
  }

  /**
   * Adds the given Key Value pair to the data provider.
   *
   * @param keyValuePair the key value pair to be added.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder add(String[] keyValuePair) {
    if (keyValuePair == null) {
      throw new IllegalArgumentException("Key Value Pair is not allowed to be null");
    }
    if (keyValuePair.length != 2) {
      throw new IllegalArgumentException("Key Value Pair must be of length 2.  Length found: " + keyValuePair.length);
    }
    return add(keyValuePair[0], keyValuePair[1]);
  }

  /**
   * Adds a grid of key value pairs to this data provider. A null or empty grid
   * only logs a warning.
   *
   * @param keyValuePairs the grid of key value pairs to be added - each should
   *        be of length 2.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder addAll(String[][] keyValuePairs) {
    if (keyValuePairs != null && keyValuePairs.length > 0) {
      for (int i = 0; i < keyValuePairs.length; i++) {
        add(keyValuePairs[i]);
      }
    } else {
      log.warn("Passed in a null or empty grid of key value pairs.");
    }
    return this;
  }

  /**
   * Adds the given Map object to the data provider. Keys and values must be
   * strings. If you want to add things other than strings, an instance of
   * {@link MutableDataProvider} will need to be used.
   *
   * @param map the Map key value pairs to be added.
   * @return The builder - used for chaining.
   */
  public DataProviderBuilder addAll(Map map) {
    if (map == null) {
      throw new NullPointerException("Map cannot be null");
    }
    Iterator iterator = map.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      add((String) entry.getKey(), (String) entry.getValue());
    }
    return this;
  }

  /**
   * Uses {@link #addFile(File, char) addFile(keyValuePairFile,',')}.
   *
   * @param keyValuePairFile the file to read the key value pairs from.
   * @return The builder - used for chaining.
   * @throws IOException If there is a problem reading the file.
   */
  public DataProviderBuilder addFile(File keyValuePairFile) throws IOException {
    return addFile(keyValuePairFile, ',');
  }

  /**
   * Uses {@link #addFile(File, char, String) addFile(keyValuePairFile,delimiter,null)}.
   *
   * @param keyValuePairFile the file to read the key value pairs from.
   * @param delimiter the delimiter used to split the key value pair.
   * @return The builder - used for chaining.
   * @throws IOException If there is a problem reading the file.
   */
  public DataProviderBuilder addFile(File keyValuePairFile, char delimiter)
      throws IOException {
    return addFile(keyValuePairFile, delimiter, null);
  }

  /**
   * Adds the key value pairs in the given text file to the data provider.
   * Please note - any line that is empty will be ignored. Also, any line that
   * starts with the '#' symbol will be ignored.
   *
   * @param keyValuePairFile the file to read the key value pairs from.
   * @param delimiter the delimiter used to split the key value pair.
   * @param charSetName charset to use, or null for the platform default.
   * @return The builder - used for chaining.
   * @throws IOException If there is a problem reading the file.
   */
  public DataProviderBuilder addFile(File keyValuePairFile, char delimiter,
      String charSetName) throws IOException {
    if (keyValuePairFile == null) {
      throw new NullPointerException("key pair file cannot be null");
    }

    BufferedReader reader = null;
    try {
      if (charSetName == null) {
        reader =
            new BufferedReader(new InputStreamReader(new FileInputStream(
                keyValuePairFile)));
      } else {
        FileInputStream in = new FileInputStream(keyValuePairFile);
        try {
          reader = new BufferedReader(new InputStreamReader(in, charSetName));
        } catch (IOException e) {
          FileUtilities.close(in);
          throw e;
        }
      }
      String currentLine = null;
      while ((currentLine = reader.readLine()) != null) {
        if (currentLine.trim().length() <= 0 || currentLine.startsWith("#")) {
          // do nothing - just go to next line.
          continue;
        }
        String key = null;
        String value = null;
        int delimIdx = currentLine.indexOf(delimiter);
        if (delimIdx == 0) {
          if (currentLine.length() <= 1) {
            continue;
          }
          key = currentLine.substring(1);
        } else if (delimIdx != -1) {
          key = currentLine.substring(0, delimIdx);
          if (delimIdx < currentLine.length() - 1) {
            value = currentLine.substring(delimIdx + 1);
          }
        } else {
          key = currentLine;
        }

        if (key != null) {
          key = key.trim();
        }
        // Replaces each "\n" (backslash followed by the letter n) with a new line
        // character.
        if (value != null && value.indexOf("\\n") != -1) {
          StringBuffer sb = new StringBuffer(value);
          for (int idx = sb.indexOf("\\n"); idx != -1; idx = sb.indexOf("\\n")) {
            sb.replace(idx, idx + 2, "\n");
          }
          value = sb.toString();
        }
        add(key, value);
      }
    } finally {
      FileUtilities.close(reader);
    }

    return this;
  }

  /**
   * Returns the current data provider that has been built by this class.
   *
   * @return The current data provider.
   */
  public DataProvider getDataProvider() {
    // if there is no dp and getDataProvider() is the first call,
    // create a MemoryDataProvider
    if (baseDP == null) {
      getDataProviderForAdd(false);
    }
    return baseDP;
  }

  /**
   * Returns the mutable data provider that new data should be added to. When
   * the base data provider is a CompoundDataProvider, its last provider is
   * used if suitable, otherwise a new one is appended.
   */
  private MutableDataProvider getDataProviderForAdd(boolean isForSQL) {

    if (baseDP == null) {

      if (isForSQL) {
        // we want a new SQLDataProvider
        baseDP = new SQLDataProvider();
      } else {
        // otherwise a new MemoryDataProvider
        baseDP = new MemoryDataProvider();
      }
      return (MutableDataProvider) baseDP;
    } else {

      if (baseDP instanceof CompoundDataProvider) {

        DataProvider dp = ((CompoundDataProvider) baseDP).getLastDataProvider();
        if (isForSQL) {
          if (!isSQLDP(dp)) {
            // We want a new SQLDataProvider
            dp = new SQLDataProvider();
            // add the new SQLDataProvider to the dp chain
            ((CompoundDataProvider) baseDP).addDataProvider(dp);
          }
        } else {
          // any MutableDataProvider will do here
          if (!(dp instanceof MutableDataProvider)) {
            // We want a new MemoryDataProvider
            dp = new MemoryDataProvider();
            // add the new MemoryDataProvider to the dp chain
            ((CompoundDataProvider) baseDP).addDataProvider(dp);
          }
        }
        return (MutableDataProvider) dp;
      }

      else {
        // baseDP is not a CompoundDataProvider

        if (isForSQL && isSQLDP(baseDP)) {
          // baseDP is already a SQLDataProvider
          return (MutableDataProvider) baseDP;
        } else if (!isForSQL && (baseDP instanceof MutableDataProvider)) {
          // baseDP is already mutable
          return (MutableDataProvider) baseDP;
        } else {
          // make baseDP a CompoundDataProvider and add a new appropriate data provider to the chain.

          // make baseDP container for other dp chain
          CompoundDataProvider cdp = new CompoundDataProvider();
          cdp.addDataProvider(baseDP);
          baseDP = cdp;

          // create a new DP appropriate for the adding action.
          MutableDataProvider dp;
          if (isForSQL) {
            // we want a new SQLDataProvider
            dp = new SQLDataProvider();
          } else {
            // we want a new MemoryDataProvider
            dp = new MemoryDataProvider();

          }
          // add the new DP to the chain
          ((CompoundDataProvider) baseDP).addDataProvider(dp);
          return dp;
        }
      }
    }
  }

  /**
   * Uses the {@link Base64ImageStringInterceptor} to determine if Base64 Images
   * should be automatically added to the data provider when adding data. A
   * 'duplicate' call of this method should result in no side effects. Any
   * custom interceptors that have been added before this method is invoked
   * should remain.
   *
   * @param autoDecode if the images should be auto decoded or not.
   * @see Base64ImageStringInterceptor
   */
  public void setAutoDecodeBase64Images(boolean autoDecode) {
    autoDecodeBase64Images = autoDecode;
    if (autoDecode) {
      // check to see if the base64 decoder is already installed:-
      boolean alreadyInstalled = false;
      if (interceptors != null) {
        for (int i = 0; i < interceptors.length; i++) {
          if (interceptors[i] == DEFAULT_BASE64_IMAGE_INTERCEPTOR) {
            alreadyInstalled = true;
            break;
          }
        }
      }

      if (!alreadyInstalled) {
        addStringInterceptor(DEFAULT_BASE64_IMAGE_INTERCEPTOR);
      }
    } else {
      // remove the Base64ImageInterceptor if it exists.
      List newInterceptors = new ArrayList();
      if (interceptors != null) {
        // remove all that are not base 64 image interceptors
        for (int i = 0; i < interceptors.length; i++) {
          if (interceptors[i] != DEFAULT_BASE64_IMAGE_INTERCEPTOR) {
            newInterceptors.add(interceptors[i]);
          }
        }
      }

      if (newInterceptors.size() == 0) {
        interceptors = null;
      } else {
        int currentInterceptorCount =
            interceptors == null ? 0 : interceptors.length;
        if (newInterceptors.size() != currentInterceptorCount) {
          interceptors = new StringInterceptor[newInterceptors.size()];
          newInterceptors.toArray(interceptors);
        }
      }
    }
  }

  /*
   * Checks whether the given data provider is an SQLDataProvider.
   */
  private static boolean isSQLDP(DataProvider dp) {
    return (dp instanceof SQLDataProvider);
  }

  /**
   * Returns this object's string representation followed by that of the
   * current data provider, or "&lt;empty&gt;" if there is none yet.
   *
   * @return A string representation of the current data provider.
   * @see DataProvider#toString()
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString()).append("\n");
    if (baseDP == null) {
      sb.append("<empty>");
    } else {
      sb.append(baseDP.toString());
    }
    return sb.toString();
  }

  /**
   * An internal class to allow XML to be loaded with no external resolution.
   * This class is to be used as a {@link EntityResolver}. It logs a warning and
   * returns an empty input source regardless of the systemId and publicId.
   */
  private static class NoExternalEntitiesAllowedResolver implements
      EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
      log.warn("XML external entity resolution ignored:[" + publicId + "],[" + systemId + "]");
      InputSource blankSource = new InputSource(new ByteArrayInputStream(
          "".getBytes()));
      return blankSource;
    }
  }
}
