package com.torneno.util;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * JAXB helpers.
 */
public final class JAXBUtils {

  private JAXBUtils() {
  }

  /**
   * Binds a DOM node to an instance of a JAXB-annotated class, validating it against a schema.
   *
   * @param node the element to bind
   * @param type the class bound to the element
   * @param schemaResource absolute classpath name of the schema
   * @throws SAXException when the node cannot be bound or breaks the schema
   */
  public static Object unmarshalWithXsd(final Node node, final Class<?> type, final String schemaResource)
      throws SAXException {
    try {
      final Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
      unmarshaller.setSchema(DOMUtils.loadSchema(schemaResource));
      return unmarshaller.unmarshal(node);
    } catch (final JAXBException e) {
      throw new SAXException("Unable to bind " + type.getName(), e);
    }
  }
}
