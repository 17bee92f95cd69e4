package com.torneno.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers: schema-validated parsing and simple navigation of elements and attributes.
 */
public final class DOMUtils {

  private static final Logger LOG = Logger.getLogger(DOMUtils.class);

  private DOMUtils() {
  }

  /**
   * Loads a W3C XML schema from the classpath.
   *
   * @param schemaResource absolute classpath name of the schema, e.g. "/com/x/y.xsd"
   */
  static Schema loadSchema(final String schemaResource) throws SAXException {
    return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(DOMUtils.class.getResource(schemaResource));
  }

  /**
   * Parses a document and validates it against a schema; any validation error fails the parse.
   *
   * @param stream the document
   * @param schemaResource absolute classpath name of the schema
   * @throws SAXException when the document is not well formed or breaks the schema
   */
  public static Document parseDOM3Document(final InputStream stream, final String schemaResource)
      throws IOException, SAXException {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setSchema(loadSchema(schemaResource));
    try {
      final DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler() {
        @Override
        public void error(final SAXParseException e) throws SAXException {
          throw e;
        }
      });
      return builder.parse(stream);
    } catch (final ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  /**
   * @return the child elements of node with the given name, in document order
   */
  public static Node[] getAllChildrenByName(final Node node, final String name) {
    final List<Node> children = new ArrayList<Node>();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
        children.add(child);
      }
    }
    return children.toArray(new Node[children.size()]);
  }

  /**
   * @return the value of the element's attribute, or null when it has none of that name
   */
  public static String findAttribute(final Node node, final String name) {
    final Element element = (Element) node;
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  /**
   * @return the attribute read as an xs:boolean ("true" or "1"), or defaultValue when it is absent
   */
  public static boolean findAttributeBoolean(final Node node, final String name, final boolean defaultValue) {
    final String value = findAttribute(node, name);
    if (value == null) {
      return defaultValue;
    }
    return "true".equals(value.trim()) || "1".equals(value.trim());
  }

  /**
   * @return the node as XML text, or its toString when it cannot be written
   */
  public static String nodeToStringSafe(final Node node) {
    try {
      final Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      final StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    } catch (final Exception e) {
      LOG.warn("Unable to write node as text", e);
      return String.valueOf(node);
    }
  }
}
