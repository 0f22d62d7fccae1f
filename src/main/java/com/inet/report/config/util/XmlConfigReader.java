/*
 * Parses an XML configuration stream into a DOM once at construction and offers lookups over it:
 * category elements under the root, property, choice, cond and action elements under a given node,
 * and attribute access that tolerates null. Element lookups return an empty array, never null, for
 * a null or childless node.
 */
package com.inet.report.config.util;

import com.inet.report.BaseUtils;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A common utility class that reads an XML configuration file.
 */
public class XmlConfigReader {

  private Element rootElement;
  private Document document;

  private static final int TYPE_ELEMENT = Node.ELEMENT_NODE;

  /**
   * A null stream throws IllegalArgumentException; parser setup and parse failures propagate to
   * the caller.
   */
  public XmlConfigReader(InputStream in) throws Throwable, IllegalArgumentException {
    if (in == null) {
      throw new IllegalArgumentException(
          "null not allowed as input stream.");
    }
    DocumentBuilderFactory ff = BaseUtils.newDocumentBuilderFactory();
    DocumentBuilder documentBuilder = ff.newDocumentBuilder();
    document = documentBuilder.parse(in);
    rootElement = document.getDocumentElement();
  }

  public Element getRootElement() {
    return rootElement;
  }

  public Document getDocument() {
    return document;
  }

  private Node[] getElementsByTag(Element el, String name) {
    if (el == null) {
      return new Node[0];
    }
    if (!el.hasChildNodes()) {
      return new Node[0];
    }
    ArrayList result = new ArrayList();
    // getElementsByTagName matches descendants at any depth, not only direct children, so nested
    // elements of the same name are included.
    NodeList list = el.getElementsByTagName(name);
    for (int i = 0; i < list.getLength(); i++) {
      Node n = list.item(i);
      if (n.getNodeType() != TYPE_ELEMENT) {
        continue;
      }
      result.add(n);
    }
    return (Node[]) result.toArray(new Node[result.size()]);
  }

  public Node[] getCategories() {
    return getElementsByTag(getRootElement(), "category");
  }

  public Node[] getProperties(Node n) {

    // The cast throws ClassCastException if n is a node that is not an Element, such as a text
    // node.
    return getElementsByTag((Element) n, "property");
  }

  public Node[] getChoices(Node n) {
    return getElementsByTag((Element) n, "choice");
  }

  public Node[] getConditions(Node n) {
    return getElementsByTag((Element) n, "cond");
  }

  public Node[] getActions(Node n) {
    return getElementsByTag((Element) n, "action");
  }

  public boolean hasAttribute(Node n, String name) {
    if (n == null) {
      return false;
    }
    if (!n.hasAttributes()) {
      return false;
    }
    if(n.getAttributes().getNamedItem(name)==null){
      return false;
    }
    return true;

  }

  /**
   * Returns null when the node is null, has no attributes or lacks the named one.
   */
  public String getAttribute(Node n, String name) {
    if (n == null) {
      return null;
    }
    if (!n.hasAttributes()) {
      return null;
    }
    Node node = n.getAttributes().getNamedItem(name);
    if (node == null) {
      return null;
    }
    return node.getNodeValue();
  }

}
