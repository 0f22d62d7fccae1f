package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLStreamConstants;

/**
 * Abstract Parser to read a XML resource
 * <br>
 * The parser can have a xml schema definition to build up the structure of the 
 * data schema. The parser reads the schema definition to build up this structure
 * and the node types and then it scans the xml document for values to fill the nodes.
 * <br>
 * If there is no schema used, the structure is built from the elements of the document.
 * <br>
 * Examples of possible xml files:
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 * &lt;root&gt;<br>
 *   &lt;table&gt;<br>
 *         &lt;row&gt;...&lt;/row&gt;<br>
 *         &lt;row&gt;...&lt;/row&gt;<br>
 *   &lt;/table&gt;<br>
 *  &lt;/root&gt;<br>
 * </code>
 * or this one without "&lt;table&gt;"<br>
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 * &lt;root&gt;<br>
 *   &lt;row&gt;...&lt;/row&gt;<br>
 *   &lt;row&gt;...&lt;/row&gt;<br>
 * &lt;/root&gt;<br>
 * </code>
 * or like this one without "&lt;table&gt;" and the root node can be used for the table itself<br>
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 * &lt;table&gt;<br>
 *   &lt;row&gt;...&lt;/row&gt;<br>
 *   &lt;row&gt;...&lt;/row&gt;<br>
 * &lt;/table&gt;<br>
 * </code>
 * <br>
 *
 */
abstract class AbstractXmlParser {
  
  private Locale locale;

  @Nonnull
  private XmlNode root;
  
  private XmlCursor reader;
  
  private XmlNode current;

  /**
   * The XML parser need a locale for number detection.
   * @param locale the current locale
   */
  public void setLocale(Locale locale){
    this.locale= locale;
  }

  /**
   * Initial the reader with the data source
   * @param reader the cursor of the xml document
   * @throws Exception 
   */
  void attachReader(@Nonnull XmlCursor reader) throws Exception {
    this.reader = reader;
  }
  
  /**
   * Parse the XML document while more data is needed and return the root xml node.
   * 
   * @return the root xml node of the hierarchy
   * @throws Exception
   */
  @Nonnull
  XmlNode parse() throws Exception {
    int result;
    do {
      result = reader.next();
      switch (result) {
        case XMLStreamConstants.START_ELEMENT:
          String localName = reader.getLocalName();
          // A schema element fills the node tree itself, and the document root then comes from the
          // schema parser.
          if (XmlSchemaParser.XMLNS_SCHEMA.equals(localName) && XmlSchemaParser.XMLNS_SCHEMA_NS.equals(reader.getNamespaceURI())) {
            XmlSchemaParser parser = new XmlSchemaParser(reader, root);
            parser.parse(locale);
            root = parser.getRoot();
            break;
          }
          // Only the first start element becomes the root; every later one opens a child of the
          // current node.
          if(current == null){
            // the first element is the root, if no schema has created it before
            root = current = new XmlNode(localName, locale);
          } else {
            current = current.getOrCreateChild(localName);
          }
          // for future reference, increment the id node for this node
          current.incrementId();
          
          startElement();
          break;
        case XMLStreamConstants.END_ELEMENT:
          endElement();
          // Each end element moves up one level, matching each start element, so current is the
          // parent again after a subtree.
          current = current.getParent();
          break;
        case XMLStreamConstants.CHARACTERS:
          // Text is only recorded for leaf nodes; whitespace between child elements of a container
          // is ignored.
          if(current.getChildCount()==0){
            // if this field hasn't other child fields, handle the value as 'scalar' type 
            current.scanValue(reader.getText());
          }
          break;
        // The cursor is closed before endDocument, so subclasses must not read from it afterwards.
        case XMLStreamConstants.END_DOCUMENT:
          reader.close();
          endDocument();
          return root;
      }
    } while(hasMore());

    // Reached when hasMore returns false; parsing resumes from the same position on the next call.
    return root;
  }
  
  /**
   * return true if the parser needs more data
   * @return true to continue parsing
   */
  abstract boolean hasMore();
  
  /**
   * overwrite for some extra procedure for startElement
   */
  void startElement(){}
  
  /**
   * overwrite for some extra procedure for endElement
   */
  void endElement(){}
  
  /**
   * overwrite for some extra procedure for end document
   */
  void endDocument(){}
  
  
  /**
   * for Extended class 
   * @return the current node
   */
  XmlNode getCurrent(){
    return current;
  }
}
