/*
 * Collects a string cell's text as paragraphs of styled spans and writes each paragraph as a
 * text:p element inside the cell. Callers open paragraphs with startParagraph, append spans with
 * addSpan and may set a link with setUrl. writeContent then marks the cell as a string value,
 * writes each paragraph's spans in insertion order and passes on to the base cell output.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

class TextCell extends CellSpan
{

  private final Collection<Collection<TextSpan>> paragraphs = new ArrayList<Collection<TextSpan>>();

  /**
   * Null until the first paragraph is started; addSpan opens one on demand, so spans can be added
   * without an explicit startParagraph call.
   */
  private Collection<TextSpan> currentParagraph;

  private String url;

  TextCell( OdsXmlWriter writer, CellAlignment align )
  {
    super( writer, align, null );
  }

  void startParagraph()
  {
    currentParagraph = new ArrayList<TextSpan>();
    paragraphs.add( currentParagraph );
  }

  void addSpan( String text, TextStyle style )
  {
    if( currentParagraph == null )
    {
      startParagraph();
    }
    OdsXmlWriter writer = getWriter();
    // The link is captured when the span is created, so setUrl affects only spans added after it
    // is called.
    TextSpan span = new TextSpan( writer, text, style, url );
    currentParagraph.add( span );

  }

  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
    super.writeStyle();
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.CellSpan#writeContent()
   */
  @Override
  void writeContent() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();
    writer.writeAttribute( "office:value-type", "string" ); //$NON-NLS-1$ //$NON-NLS-2$
    if( !paragraphs.isEmpty() )
    {
      for( Collection<TextSpan> spans : paragraphs )
      {
        writer.writeStartElement( "text:p" ); //$NON-NLS-1$
        if( !spans.isEmpty() )
        {
          for( TextSpan span : spans )
          {
            span.write();
          }
        }
        writer.writeEndElement();
      }
    }
    super.writeContent();
  }

  void setUrl( String url )
  {
    this.url = url;
  }

}
