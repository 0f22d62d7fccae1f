package com.inet.report.database.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamConstants;

/**
 * Class to build a DOM Tree from a XML Schema Definition
 *
 */
public class XmlSchemaParser {
  
  /** String for Schema NS */
  static final String XMLNS_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

  static final String XMLNS_SCHEMA = "schema";

  /**
   * A Map to get a type for a schema type
   */
  private static final Map<String, Integer> typeMap = new HashMap<String, Integer>();

  static {
    // Keys are matched exactly with the "xsd:" prefix, so types written with another prefix get no
    // type and fall back to detection.
    typeMap.put("xsd:byte", 6);
    typeMap.put("xsd:int", 6);
    typeMap.put("xsd:integer", 6);
    typeMap.put("xsd:long", 6);
    typeMap.put("xsd:double", 6);
    typeMap.put("xsd:float", 6);
    typeMap.put("xsd:string", 11);
    typeMap.put("xsd:dateTime", 15);
    typeMap.put("xsd:date", 9);
    typeMap.put("xsd:time", 10);
    typeMap.put("xsd:boolean", 8);
  }
  
  @Nonnull
  private final XmlCursor cursor;
  
  @Nonnull
  private XmlNode root;

  private final List<String> elementStack = new ArrayList<String>();
  
  private final Map<String,XmlNode> references = new HashMap<String, XmlNode>();

  /**
   * @param reader
   * @param node 
   */
  XmlSchemaParser(XmlCursor reader, XmlNode node) {
    this.cursor = reader;
    this.root = node;
  }

  /**
   * @param locale
   * @throws Exception
   */
  void parse(Locale locale) throws Exception {
    XmlNode current = root;
    List<Boolean> callParentStack = new ArrayList<Boolean>(); 
    
    /* set after the element declaration of the root node was found */
    boolean inSchema = false;
    
    while (true) {
      int result = cursor.next();
      switch (result) {
        case XMLStreamConstants.START_ELEMENT:
          String xmlLocalName = cursor.getLocalName();
          elementStack.add(xmlLocalName);
          // With no document root yet, the first schema start element names the root node.
          if (root == null) {
            // if there is no root node yet, create it with the name of this element
            current = root = new XmlNode(getNameAttribute(), locale);
          }
          boolean callParent = false;
          if (xmlLocalName.equals("element")) {
            String nameAttribute = getNameAttribute();
            int ncount = elementStack.size();
            // The element at depth 1 whose name equals the root starts the schema content;
            // elements before it are skipped.
            if(!inSchema && ncount == 1 && root.getName().equals(nameAttribute)){
              inSchema = true;
            } else if(inSchema) {
              // Deeper than 3 levels are field declarations; shallower ones are global element
              // definitions that may fill an earlier ref.
              if (ncount > 3) {
                if (nameAttribute != null) {
                  current = current.getOrCreateChild(nameAttribute);
                  callParent = true;
                  String typeAttribute = cursor.getAttribute("type");
                  if (typeAttribute != null) {
                    Integer type = typeMap.get(typeAttribute);
                    if(type != null){
                      current.setType(type.intValue());
                    }
                  }
                } else {
                  String refAttribute = cursor.getAttribute("ref");
                  if (refAttribute != null) {
                    XmlNode newNode = current.getOrCreateChild(refAttribute);
                    // Stored so a later top-level element with this name can add its children to
                    // the node created here.
                    references.put(refAttribute, newNode);
                  }
                }
              } else {
                XmlNode refNode = references.get(nameAttribute);
                if (refNode != null) {
                  current = refNode;
                  callParent = true;
                }
              }
            }
          }
          callParentStack.add(callParent?Boolean.TRUE:Boolean.FALSE);
          break;
        case XMLStreamConstants.END_ELEMENT:
          int current_idx = elementStack.size()-1;
          // The stack is empty at the closing schema tag, which ends this parse and returns
          // control to the document parser.
          if(current_idx < 0){
            // the end of the schema element, the schema definition is complete
            return;
          }
          elementStack.remove(current_idx);
          // current is only moved up for elements that moved it down, keeping the two stacks in
          // step.
          if(callParentStack.remove(current_idx).booleanValue()){
            current = current.getParent();
          }
          break;
      }
    }
  }

  /**
   * Returns the value of the name attribute of the current element.
   *
   * @return the value of the name attribute, or null if it don't exist    
   */
  @Nullable
  private String getNameAttribute() {
    return cursor.getAttribute("name");
  }

  /**
   * Returns the root node of parsed tree.
   *
   * @return the root node 
   */
  public XmlNode getRoot() {
    return root;
  }
}
