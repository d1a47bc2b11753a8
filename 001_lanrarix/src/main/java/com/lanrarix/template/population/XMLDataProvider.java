package com.lanrarix.template.population;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>
 * XMLDataProvider is a MemoryDataProvider that stores its data as
 * key,value pairs of strings, and arrays of other DataProviders.</p>
 * <p>
 * The constructor builds an instance from a DOM tree, generally
 * obtained from parsing an XML document.</p>
 */
public class XMLDataProvider extends MemoryDataProvider {

  /**
   * Name of the element that toXML wraps around the output when the provider has no single
   * top-level child, since a DOM document allows only one root element.
   */
  private static final String ARTIFICIAL_ROOT = "data";
  /**
   * The key under which the text content of a node is stored when the node
   * also has attributes or other content.
   */
  private static String TEXT_NODE_VALUE_KEY = "value";

  /**
   * Keys of strings that were copied up from a child element's sole text. toXML skips them because
   * the same text is already written inside that child element.
   */
  private Set injectedStringAttributes;

  /**
   * Builds an empty XMLDataProvider.
   */
  public XMLDataProvider() {
    super();
  }

  /**
   * Builds a XMLDataProvider containing data obtained by walking a DOM parse tree.
   *
   * @param doc the DOM document
   * @param filter (optional) an XMLNodeFilter used to discard nodes and
   * their subtrees. Can be <code>null.</code>
   * @param includeRoot
   * @param interceptors
   */
  public XMLDataProvider(Document doc, XMLNodeFilter filter, boolean includeRoot,
      StringInterceptor[] interceptors) {
    super();
    buildFromXML(doc, filter, this, includeRoot, interceptors);
  }

  /**
   * This method is called prior to marking this instance for garbage collection.
   * Allows this instance to release any direct cached resources that are not
   * directly referenced (by children for example).
   */
  public void cleanup() {
    super.cleanup();
    // Drops only the injected-key marks; stored strings and child providers are handled by
    // super.cleanup().
    injectedStringAttributes = null;
  }

  /**
   * Converts this DataProvider to an XML document.
   *
   * @return the XML DOM tree
   * @throws ParserConfigurationException 
   */
  public Document toXML() throws ParserConfigurationException {
    return toXML(this);
  }

  /**
   * Converts a DataProvider to an XML document.
   * @param dp 
   * @return  the XML DOM tree
   * @throws ParserConfigurationException 
   */
  public static Document toXML(MemoryDataProvider dp) throws ParserConfigurationException {
    DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    // With no single own root, output is wrapped as <data>...</data>.
    if (hasOwnRoot(dp)) {
        addElementsToDocument(dp, doc, doc);
    } else {
      Element root = doc.createElement(ARTIFICIAL_ROOT);
      doc.appendChild(root);
      addElementsToDocument(dp, root, doc);
    }
    // Merges adjacent text nodes so each element ends up with a single text child.
    doc.normalize();
    return doc;
  }

  /**
   * True only when there is exactly one data provider key, it holds no more than one instance,
   * and addElementsToDocument writes no string beside it. Strings copied up from a child's sole
   * text are skipped there, so they do not count.
   */
  private static boolean hasOwnRoot(MemoryDataProvider dp){
      boolean hasOwnRoot = true;
      Set dpKeys = dp.getDataProviderKeys();
      if (dpKeys == null || dpKeys.size() != 1
              || dp.getDataProviderCount((String)dpKeys.toArray()[0]) > 1
              || writesStrings(dp)){
          hasOwnRoot = false;
      }
      return hasOwnRoot;
  }

  /**
   * True when addElementsToDocument would write at least one string of dp as a node.
   */
  private static boolean writesStrings(MemoryDataProvider dp) {
      Set stringKeySet = dp.getStringKeys();
      if (stringKeySet != null) {
          for (Iterator it = stringKeySet.iterator(); it.hasNext();) {
              Object key = it.next();
              boolean injected = dp instanceof XMLDataProvider
                  && ((XMLDataProvider)dp).injectedStringAttributes != null
                  && ((XMLDataProvider)dp).injectedStringAttributes.contains(key);
              if (!injected || (stringKeySet.size() == 1 && TEXT_NODE_VALUE_KEY.equals(key))) {
                  return true;
              }
          }
      }
      return false;
  }

  protected static void addElementsToDocument(MemoryDataProvider dp, Node node, Document doc) {
    Set stringKeySet = dp.getStringKeys();
    if (stringKeySet != null) {
      Iterator iterator = stringKeySet.iterator();
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        String value = dp.getString(key);
        // A lone "value" string becomes the element's text, reversing buildFromXML. For example,
        // <a>x</a> gives back <a>x</a>, not <a><value>x</value></a>. If attributes were also
        // stored, "value" is written as a <value> child element.
        if (stringKeySet.size() == 1
                && TEXT_NODE_VALUE_KEY.equals(key)){ // this value comes from a node of type TEXT_NODE
            Node textNode = doc.createTextNode(value);
            node.appendChild(textNode);
        } else {
            boolean skip = dp instanceof XMLDataProvider
                && ((XMLDataProvider)dp).injectedStringAttributes != null
                && ((XMLDataProvider)dp).injectedStringAttributes.contains(key);
            if (!skip) {
                Element element = doc.createElement(key);
                Text text = doc.createTextNode(value);
                element.appendChild(text);
                node.appendChild(element);
            } // injected strings are skipped, they are already present as child elements
        }
      }
    }

    Set dpKeySet = dp.getDataProviderKeys();
    if (dpKeySet != null) {
      Iterator iterator = dpKeySet.iterator();
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        // Each instance becomes a sibling element with the same name. Strings are always written
        // before child providers, so mixed source ordering is not kept.
        for (int i = 0; i < dp.getDataProviderCount(key); i++) {
          Element element = doc.createElement(key);
          DataProvider child = dp.getDataProvider(key, i);
          if (child instanceof MemoryDataProvider) {
            addElementsToDocument((MemoryDataProvider) child, element, doc);
          } else {
            // other providers are not walked; their pretty text stands in for them
            String text = (child == null) ? null : child.toStringPretty();
            if (text != null) {
              element.appendChild(doc.createTextNode(text));
            }
          }
          node.appendChild(element);
        }
      }
    }
  }

  private static void buildFromXML(Document doc, XMLNodeFilter filter,
          XMLDataProvider dp, boolean includeRoot, StringInterceptor[] interceptors) {
    NodeList nodes = doc.getChildNodes();
    if (nodes==null || nodes.getLength() == 0) {
        return;
    }
    // The root element becomes a named child provider holding its attributes. Without includeRoot,
    // the root's attributes and children land directly on dp.
    if (includeRoot) {
        Node rootNode = doc.getDocumentElement();
        XMLDataProvider rootContainer = new XMLDataProvider();
        dp.addDataProvider(rootNode.getNodeName(), rootContainer);
        addAttributes(rootNode.getAttributes(), rootContainer, interceptors);
        dp = rootContainer;
    }
    Node node = doc.getDocumentElement();
    NodeList children = node.getChildNodes();
    buildFromXML(children, includeRoot ? null : node.getAttributes(), filter, dp, interceptors, null);
  }

  /*
  adds node attributes, node children and node.nodeValue (in which case it adds a TEXT_NODE_VALUE_KEY string)
   */
  private static XMLDataProvider buildFromXML(NodeList nodes, NamedNodeMap attributes, XMLNodeFilter filter,
      XMLDataProvider dp, StringInterceptor[] interceptors, DataProvider parentDp) {

    // Attributes are added before any children are walked. This lets the hasStringKey check below
    // see an attribute of the same name and leave it unchanged.
    addAttributes(attributes, dp, interceptors);

    if (nodes != null) {
      int len = nodes.getLength();
      for (int i = 0; i < len; i++) {
        Node node = nodes.item(i);
        if (filter == null || filter.accept(node)) {
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            dp.addDataProvider(node.getNodeName(),
                buildFromXML(node.getChildNodes(), node.getAttributes(), filter, new XMLDataProvider(), interceptors, dp));
          } else if (node.getNodeType() == Node.TEXT_NODE
              || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            /*
            the text may be the only child, or the middle one between two whitespace-only text nodes.
            this is for the case like: <top foo="this is foo" bar="this is bar">this is top</top>
            the DataProvider representation for this case is:
            DP top=
                DP , which has strings "value" -> "this is top", "foo" -> "this is foo", "bar" --> "this is bar"
            */
            String value = node.getNodeValue();
            // Whitespace-only text, such as indentation between elements, is not stored. Other
            // text is stored untrimmed.
            if (value!=null
                && !"".equals(value.trim())){ //add non-whitespace values
              DataProviderBuilder.addStringCheckInterceptors(dp,
                  TEXT_NODE_VALUE_KEY, value, interceptors);
            }
            // Copies the text up to the parent under this element's name. This happens when the
            // text is the only child, or when it sits between two whitespace-only nodes as in
            // pretty-printed XML. For example, <person><name>Bob</name></person> gives person both
            // the string name=Bob and a child provider "name" holding value=Bob.
            if ( len == 1 //this is the only child node, so just add this value to parent node's value
                 ||
                ( i==1 && len ==3
                    && isEmptyTextNode(nodes.item(0))
                    && isEmptyTextNode(nodes.item(2))) ){
              if (parentDp instanceof MutableDataProvider){
                  // The first occurrence wins: a later repeated sibling of the same name, or an
                  // existing attribute, keeps its earlier value.
                  if(node.getParentNode() != null
                          && !parentDp
                          .hasStringKey( node
                                .getParentNode().getNodeName() )){ // do not override attributes
                    DataProviderBuilder.addStringCheckInterceptors((MutableDataProvider) parentDp, node
                        .getParentNode().getNodeName(),value, interceptors); //parent node name -> child node value
                    if (parentDp instanceof XMLDataProvider){ // mark the name of the field so we don't set it twice
                      ((XMLDataProvider) parentDp).setInjectedAttributeString(
                          node.getParentNode().getNodeName() );
                    }
                  }
              }
            }
          }
        }
      }
    }
    return dp;
  }

  /**
   * Only plain text counts. A CDATA neighbour fails this test, so a text child flanked by CDATA
   * sections is not copied to the parent.
   */
  private static boolean isEmptyTextNode(Node node) {
    return node.getNodeType() == Node.TEXT_NODE
        && node.getNodeValue() != null && "".equals(node.getNodeValue().trim());
  }

  private static void addAttributes(NamedNodeMap attributes, XMLDataProvider dp, StringInterceptor[] interceptors) {
    if (attributes != null) {
      for (int j = 0; j < attributes.getLength(); j++) {
        Node attribute = attributes.item(j);
        DataProviderBuilder.addStringCheckInterceptors(dp, attribute.getNodeName(), attribute.getNodeValue(),
                interceptors);
      }
    }
  }

  public void setInjectedAttributeString(String key){
      if (injectedStringAttributes == null){
          injectedStringAttributes = new HashSet();
      }
      // The key is stored in the form returned by getRealKey, not as passed in.
      key = getRealKey(key);
      injectedStringAttributes.add(key);
  }

  /**
   * Generates a pretty print of the data.
   *
   * @return a string representation of the data
   */
  public String toStringPretty() {
    try {
      Document doc = toXML();
      
      // Write the document to a buffer
      Transformer transformer = TransformerFactory.newInstance().newTransformer();      
      transformer.setOutputProperty(OutputKeys.INDENT,"yes");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      // Indent width for the Apache/Xalan-based transformer; other transformer implementations may
      // ignore this property.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // Every URI the transformer asks for resolves to an empty source, so nothing outside the
      // in-memory document is read.
      transformer.setURIResolver(new NoExternalEntitiesAllowedResolver());

      StreamResult result = new StreamResult(new StringWriter());
      DOMSource source = new DOMSource(doc);
      transformer.transform(source, result);
      String xmlString = result.getWriter().toString();
      return xmlString;
    } catch (Exception e) {
      return null;
    }
  }

  private static class NoExternalEntitiesAllowedResolver implements URIResolver {

      public Source resolve(String href, String base) throws TransformerException {
          Source blankSource = new StreamSource(
                  new ByteArrayInputStream("".getBytes()));
          return blankSource;
      }
  }
}
