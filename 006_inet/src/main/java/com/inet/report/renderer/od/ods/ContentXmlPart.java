/*
 * Produces the content.xml part of a spreadsheet document, rooted at office:document-content. The
 * constructor records the root's namespace declarations as attributes, and the setters hand over
 * the style collections. writeContent emits those attributes, then the font-face declarations,
 * then the automatic styles in a fixed family order, optionally followed by two built-in default
 * styles. Separately, openBody opens office:body and office:spreadsheet, addTable streams tables
 * into them one after another, and closeBody finishes the last table and closes both elements.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Collection;
import java.util.Map;

/**
 * Helper class to add content to an ods document.
 */
class ContentXmlPart extends XmlPart
{
  /**
   * Each style collection stays null until its setter is called; writeContent skips a null
   * collection, except fontFaces, which it iterates unconditionally.
   */
  private Collection<NamedStyle> columnStyles;

  private Collection<NamedStyle> rowStyles;

  private Collection<NamedStyle> cellStyles;

  private Collection<NamedStyle> fontFaces;

  private Collection<NamedStyle> paragraphStyles;

  private Collection<NamedStyle> textStyles;

  private Collection<NamedStyle> tableStyles;

  private Collection<NamedStyle> pageStyles;

  private Collection<NamedStyle> gridStyles;

  /**
   * The table whose elements are still open; at most one is open at a time, so tables are written
   * as siblings and never nested.
   */
  private OdsTable currentTable;

  /**
   * When true, writeContent appends the an_gr1 graphic style and the an_p1 paragraph style after
   * all supplied styles.
   */
  private boolean useGraphicStyle;

  ContentXmlPart( XmlWriter writer )
  {
    // Passes the part's file name and its root element name; the namespace attributes below are
    // only stored here and are emitted later by writeContent.
    super( writer, "content.xml", "office:document-content" );
    putAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
    putAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
    putAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
    putAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
    putAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
    putAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
    putAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
    putAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
    putAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
    putAttribute( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
    putAttribute( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
    putAttribute( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
    putAttribute( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
    putAttribute( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
    putAttribute( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
    putAttribute( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
    putAttribute( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
    putAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
    putAttribute( "xmlns:ooow", "http://openoffice.org/2004/writer" );
    putAttribute( "xmlns:oooc", "http://openoffice.org/2004/calc" );
    putAttribute( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
    putAttribute( "xmlns:xforms", "http://www.w3.org/2002/xforms" );
    putAttribute( "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
    putAttribute( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
    putAttribute( "xmlns:rpt", "http://openoffice.org/2005/report" );
    putAttribute( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
    putAttribute( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
    putAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    putAttribute( "xmlns:field", "urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" );
  }

  OdsTable addTable( String name, TableModel tableModel, int[] dpi ) throws ReportException
  {
    XmlWriter xmlWriter = getWriter();

    // Finishing the previous table first closes its elements before the new table's start tag, so
    // consecutive calls produce sibling tables.
    if( currentTable != null )
    {
      currentTable.finish();
    }
    currentTable = new OdsTable( xmlWriter, name, tableModel, dpi );
    currentTable.start();
    // The new table is returned open, so the caller can fill it before the next addTable or
    // closeBody finishes it.
    return currentTable;
  }

  void openBody() throws ReportException
  {
    XmlWriter writer = getWriter();

    // Both elements stay open until closeBody, so every table added in between becomes a child of
    // office:spreadsheet.
    writer.startElement( "office:body" );

    writer.startElement( "office:spreadsheet" );
  }

  void closeBody() throws ReportException
  {
    // Requires at least one prior addTable, because currentTable is dereferenced without a null
    // check; finishing it first puts its closing tags inside the spreadsheet element.
    currentTable.finish();

    XmlWriter writer = getWriter();
    // Closes office:spreadsheet and then office:body, the reverse of the order openBody opened
    // them.
    writer.endElement();
    writer.endElement();
  }

  @Override
  void writeContent() throws ReportException
  {
    XmlWriter writer = getWriter();

    // The stored attributes must be written before any child element, because they belong to the
    // element whose start tag is still open.
    for( Map.Entry<String, String> entry : getAttributes().entrySet() )
    {
      writer.writeAttribute( entry.getKey(), entry.getValue() );
    }

    writer.writeAttribute( "office:version", "1.2" );
    writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );
    writer.emptyElement( "office:scripts" );
    writer.startElement( "office:font-face-decls" );

    // fontFaces must have been set before this call; an unset collection fails here, unlike the
    // style collections below.
    for( NamedStyle fontFace : fontFaces )
    {
      fontFace.start();
    }
    writer.endElement();
    writer.startElement( "office:automatic-styles" );
    // The families are emitted in this order: page, cell, row, grid, column, table, paragraph,
    // text; reordering the blocks changes the order of the output.
    if( pageStyles != null )
    {
      for( NamedStyle style : pageStyles )
      {
        style.write();
      }
    }
    if( cellStyles != null )
    {
      for( NamedStyle style : cellStyles )
      {
        style.write();
      }
    }
    if( rowStyles != null )
    {
      for( NamedStyle style : rowStyles )
      {
        style.write();
      }
    }
    if( gridStyles != null )
    {
      for( NamedStyle style : gridStyles )
      {
        style.write();
      }
    }
    if( columnStyles != null )
    {
      for( NamedStyle style : columnStyles )
      {
        style.write();
      }
    }
    if( tableStyles != null )
    {
      for( NamedStyle style : tableStyles )
      {
        style.write();
      }
    }
    if( paragraphStyles != null )
    {
      for( NamedStyle style : paragraphStyles )
      {
        style.write();
      }
    }
    if( textStyles != null )
    {
      for( NamedStyle style : textStyles )
      {
        style.write();
      }
    }

    // The default styles come last in office:automatic-styles, after any supplied paragraph
    // styles.
    if( useGraphicStyle )
    {
      writeDefaultStyles( writer );
    }

    // Closes only office:automatic-styles; the root element is not closed by this method.
    writer.endElement();

    writer.flush();
  }

  /**
   * Writes the graphic style {@code <style:style style:name="an_gr1" style:family="graphic">...</style:style>} <br>
   * and the paragraph style {@code <style:style style:name="an_p1" style:family="paragraph">...</style:style>}
   */
  private void writeDefaultStyles( XmlWriter writer ) throws ReportException
  {
    writer.startElement( "style:style" );

    // The style is named an_gr1; this is one of the two fixed names listed in the method's
    // Javadoc.
    writer.writeAttribute( "style:name", "an_gr1" );
    writer.writeAttribute( "style:family", "graphic" );
    writer.startElement( "style:graphic-properties" );

    // Every graphic property below is a fixed literal; nothing comes from the report.
    writer.writeAttribute( "draw:marker-start", "Linienende_20_1" );
    writer.writeAttribute( "draw:marker-start-width", "0.2cm" );
    writer.writeAttribute( "draw:marker-start-center", "false" );
    writer.writeAttribute( "draw:fill", "solid" );
    writer.writeAttribute( "draw:fill-color", "#ffffc0" );
    writer.writeAttribute( "draw:auto-grow-height", "true" );
    writer.writeAttribute( "draw:auto-grow-width", "false" );
    writer.writeAttribute( "fo:min-height", "0.839cm" );
    writer.writeAttribute( "fo:padding-top", "0.1cm" );
    writer.writeAttribute( "fo:padding-bottom", "0.1cm" );
    writer.writeAttribute( "fo:padding-left", "0.1cm" );
    writer.writeAttribute( "fo:padding-right", "0.1cm" );
    writer.writeAttribute( "draw:shadow", "hidden" );
    writer.writeAttribute( "draw:shadow-offset-x", "0.1cm" );
    writer.writeAttribute( "draw:shadow-offset-y", "0.1cm" );
    writer.writeAttribute( "draw:caption-escape-direction", "auto" );
    writer.endElement();
    writer.endElement();

    writer.startElement( "style:style" ); /* need paragraph style */
    writer.writeAttribute( "style:name", "an_p1" );
    writer.writeAttribute( "style:family", "paragraph" );
    // The paragraph properties are closed before the text properties open, so both are sibling
    // children of the same style:style element.
    writer.startElement( "style:paragraph-properties" );

    writer.writeAttribute( "style:text-autospace", "none" );
    writer.writeAttribute( "style:line-break", "normal" );
    writer.writeAttribute( "style:writing-mode", "page" );
    writer.endElement();

    writer.startElement( "style:text-properties" );
    writer.writeAttribute( "style:text-outline", "false" );
    writer.writeAttribute( "style:text-line-through-style", "none" );
    // Separate font, size, language and country values are given for the plain, asian and complex
    // script variants.
    writer.writeAttribute( "style:font-name", "Arial" );
    writer.writeAttribute( "fo:font-size", "10pt" );
    writer.writeAttribute( "fo:language", "de" );
    writer.writeAttribute( "fo:country", "DE" );
    writer.writeAttribute( "fo:font-style", "normal" );
    writer.writeAttribute( "fo:text-shadow", "none" );
    writer.writeAttribute( "style:text-underline-style", "none" );
    writer.writeAttribute( "fo:font-weight", "normal" );
    writer.writeAttribute( "style:text-underline-mode", "continuous" );
    writer.writeAttribute( "style:text-overline-mode", "continuous" );
    writer.writeAttribute( "style:text-line-through-mode", "continuous" );
    writer.writeAttribute( "style:font-name-asian", "Microsoft YaHei" );
    writer.writeAttribute( "style:font-size-asian", "10pt" );
    writer.writeAttribute( "style:language-asian", "zh" );
    writer.writeAttribute( "style:country-asian", "CN" );
    writer.writeAttribute( "style:font-style-asian", "normal" );
    writer.writeAttribute( "style:font-weight-asian", "normal" );
    writer.writeAttribute( "style:font-name-complex", "Mangal" );
    writer.writeAttribute( "style:font-size-complex", "10pt" );
    writer.writeAttribute( "style:language-complex", "hi" );
    writer.writeAttribute( "style:country-complex", "IN" );
    writer.writeAttribute( "style:font-style-complex", "normal" );
    writer.writeAttribute( "style:font-weight-complex", "normal" );
    writer.writeAttribute( "style:text-emphasize", "none" );
    writer.writeAttribute( "style:font-relief", "none" );
    writer.writeAttribute( "style:text-overline-style", "none" );
    writer.writeAttribute( "style:text-overline-color", "font-color" );
    writer.writeAttribute( "fo:hyphenate", "false" );

    // Closes style:text-properties and then the an_p1 style:style element.
    writer.endElement();
    writer.endElement();
  }

  /**
   * @param columnStyles The columnStyles to set.
   */
  void setColumnStyles( Collection<NamedStyle> columnStyles )
  {
    // Keeps the caller's collection itself, so entries added to it before writeContent runs are
    // also written; the other setters behave the same way.
    this.columnStyles = columnStyles;
  }

  /**
   * @param rowStyles The rowStyles to set.
   */
  void setRowStyles( Collection<NamedStyle> rowStyles )
  {
    this.rowStyles = rowStyles;
  }

  /**
   * @param cellStyles The cellStyles to set.
   */
  void setCellStyles( Collection<NamedStyle> cellStyles )
  {
    this.cellStyles = cellStyles;
  }

  /**
   * @param pageStyles The pageStyles to set.
   */
  void setPageStyles( Collection<NamedStyle> pageStyles )
  {
    this.pageStyles = pageStyles;
  }

  /**
   * @param gridStyles The gridStyles to set.
   */
  void setGridStyles( Collection<NamedStyle> gridStyles )
  {
    this.gridStyles = gridStyles;
  }

  /**
   * @param fontFaces The fontFaces to set.
   */
  void setFontFaces( Collection<NamedStyle> fontFaces )
  {
    this.fontFaces = fontFaces;
  }

  void setParagraphStyles( Collection<NamedStyle> styles )
  {
    paragraphStyles = styles;
  }

  void setTextStyles( Collection<NamedStyle> styles )
  {
    textStyles = styles;
  }

  void setTableStyles( Collection<NamedStyle> styles )
  {
    tableStyles = styles;
  }

  /**
   * Only controls whether writeDefaultStyles runs at the end of writeContent.
   */
  void setUseGraphicStyle( boolean b )
  {
    useGraphicStyle = b;
  }

}
