/*
 * Declares one font for the document. During the definitions pass it writes a style:font-face
 * element with the given style name and the quoted family, and the body pass writes nothing.
 * initIndex is ignored because the name comes from the constructor and not from an assigned index.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

class FontFace extends OdsElement {
   private final String name;
   private final String fontFamily;

   FontFace( OdsXmlWriter writer, String styleName, String family ) {
      super( writer, family );
      name = styleName;
      fontFamily = family;
   }

   @Override
   String getName() {
      return name;
   }

   @Override
   void initIndex( int currentIndex ) {
   }

   @Override
   void writeDefinitions() throws ReportException {
      OdsXmlWriter writer = getWriter();
      writer.writeStartElement( "style:font-face" );
      writer.writeAttribute( "style:name", name );
      writer.writeAttribute( "svg:font-family", ValueFormatter.quoteName( fontFamily ) );
      writer.writeEndElement();
   }

   @Override
   void writeBody() throws XMLStreamException {
   }
}
