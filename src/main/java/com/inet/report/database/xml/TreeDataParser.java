/*
 * Drives a pull reader through element events, builds the TreeDataNode tree as it goes, and calls
 * the startElement, endElement and endDocument hooks for subclasses. init must supply the reader
 * before parseStructure runs. root and currentNode persist between calls, so a subclass can pause
 * through continueParsing and resume where it stopped.
 */
package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.xml.stream.events.XMLEvent;

/**
 * Abstract class that implements parsing logic for tree data structure
 * Creates TreeDataNode structure as it parses
 */
abstract class TreeDataParser{

  private Locale locale;

  private TreeDataStreamReader parser;

  @Nonnull
  private TreeDataNode root;

  private TreeDataNode currentNode;

  public void setLocale(Locale locale){
    this.locale = locale;
  }

  void init(@Nonnull TreeDataStreamReader parser) throws Exception
  {
    this.parser = parser;
  }

  @Nonnull
  TreeDataNode parseStructure() throws Exception
  {
    do {
      switch ( parser.next() ) {
        case XMLEvent.START_ELEMENT : {
          String name = parser.getLocalName();
          //check if this is the internal schema block, if it is parse the schema and create the TreeDataNode structure
          if("schema".equals(name) && "http://www.w3.org/2001/XMLSchema".equals(parser.getNamespaceURI())){
            XsdSchemaParser schemaParser = new XsdSchemaParser(parser, root);
            schemaParser.parse(locale);
            root = schemaParser.getRoot();
            break;
          }

          // The first element becomes the root, or reuses a root already built by the schema
          // parser or by an earlier call.
          if ( currentNode == null ) {
            if ( root == null ) {
              root = new TreeDataNode( name, locale);
            }
            currentNode = root;
          } else {
            currentNode = currentNode.getChild( name );
          }
          currentNode.startNode();
          startElement();
          break;
        }
        case XMLEvent.END_ELEMENT: {
          endElement();
          currentNode = currentNode.getParent();
          break;
        }
        case XMLEvent.CHARACTERS: {
          // Text is recorded only while a node has no children yet, so text between nested
          // elements of a known parent is ignored.
          if( currentNode.getChildrenCount() == 0 ) {
            currentNode.scanValue( parser.getText() );
          }
          break;
        }
        case XMLEvent.END_DOCUMENT:{
          parser.close();
          endDocument();
          return root;
        }
      }
    } while ( continueParsing() );
    return root;
  }

  abstract boolean continueParsing();

  void startElement()
  {
  }

  void endElement()
  {
  }

  void endDocument() {}

  TreeDataNode getCurrentNode()
  {
    return currentNode;
  }
}
