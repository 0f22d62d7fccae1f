package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS style for font format.
 * <pre>
 * &lt;style:font-face style:name="Andale Sans UI" svg:font-family="'Andale Sans UI'" style:font-family-generic="system" style:font-pitch="variable"/&gt;
 * </pre>
 */
class OdFontStyle extends OdAbstractStyle
{
  private final String name;

  private final String fontFamilyName;

  /**
   * Create a new instance of font style.
   *
   * @param doc the document to write to
   * @param name the name of the style, normally the font family name
   * @param fontFamilyName the font family name
   */
  OdFontStyle( OdsDocument doc, String name, String fontFamilyName )
  {
    // The superclass receives the family name. The separate name is what getName returns and what
    // is written as style:name.
    super( doc, fontFamilyName );
    this.name = name;
    this.fontFamilyName = fontFamilyName;
  }

  /**
   * Left empty so the name given to the constructor is never replaced by a generated one.
   */
  @Override
  void generateName( int id )
  {
    // no need to generate a name, it is given in the constructor
  }

  @Override
  String getName()
  {
    return name;
  }

  /**
   * The complete font-face element is written here, which is why writeEndXml is empty.
   */
  @Override
  void writeStartXml() throws ReportException
  {
    OdsDocument doc = getDocument();
    doc.writeStartElement( "style:font-face" );
    doc.writeAttribute( "style:name", name );
    // The family name is passed through addApostrophe, matching the quoted form in the example
    // above.
    doc.writeAttribute( "svg:font-family", OdHelper.addApostrophe( fontFamilyName ) );
    doc.writeEndElement();
  }

  @Override
  void writeEndXml() throws XMLStreamException
  {

  }

}
