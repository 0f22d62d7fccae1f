/*
 * Base for one XML file of the document. write() opens an entry named fileName on the writer,
 * emits the XML declaration and the root element, and lets the subclass fill the root through
 * writeContent. It then closes the root and the document and calls finish. Attributes kept with
 * putAttribute go into a HashMap, where a repeated key replaces the earlier value.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.HashMap;
import java.util.Map;

abstract class OdsXmlPart {
   private OdsXmlWriter writer;
   private final String fileName;
   private final String rootElement;
   private final Map<String, String> attributes = new HashMap<>();

   OdsXmlPart( OdsXmlWriter writer, String fileName, String rootElement ) {
      this.writer = writer;
      this.fileName = fileName;
      this.rootElement = rootElement;
   }

   void putAttribute( String key, String value ) {
      attributes.put( key, value );
   }

   Map<String, String> getAttributes() {
      return attributes;
   }

   void write() throws ReportException {
      writer.startEntry( fileName );
      writer.writeStartDocument( "UTF-8", "1.0" );
      writer.writeStartElement( rootElement );
      writeContent();
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.finish();
   }

   abstract void writeContent() throws ReportException;

   OdsXmlWriter getWriter() {
      return writer;
   }
}
