/*
 * Collects the formatting of one spreadsheet cell and writes it out as an ODF table-cell style
 * element. Setters and setAlignAndRotation record alignment, rotation, borders, background and
 * content in fields. writeStart then writes, in order, the attributes of the opened style element,
 * a table-cell-properties child, optional paragraph-properties children and finally the cell
 * content. equals and hashCode cover all these fields plus the parent's state, so two styles with
 * the same settings compare equal.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;
import com.inet.report.renderer.od.ods.CellBorders.BorderLine;
import com.inet.report.renderer.od.ods.CellBorders.BorderStyle;

import javax.xml.stream.XMLStreamException;

/**
 * Style element for table cells.
 */
class TableCellStyle extends NamedStyle {

  /**
   * DEFAULT writes neither fo:text-align nor style:text-align-source; every other value writes
   * both.
   */
  enum HorizontalAlign {
    DEFAULT, LEFT, CENTERED, RIGHT, JUSTIFIED
  }

  /**
   * Every value is written as a style:vertical-align attribute, so each style carries an explicit
   * vertical alignment.
   */
  enum VerticalAlign {
    TOP, MIDDLE, BOTTOM
  }

  /**
   * How to handle rotated text. Actually it is used only for vertically written texts.
   * Horizontal texts has the value {@link #DEFAULT}.
   */
  enum TextRotation {
    /**
     * Each non-DEFAULT value is written as a style:rotation-angle of 90, 180 or 270; DEFAULT
     * writes no angle.
     */
    DEFAULT, TEXT_ROTATION_90_DEGREE, TEXT_ROTATION_180_DEGREE, TEXT_ROTATION_270_DEGREE
  }

  private HorizontalAlign align;

  private VerticalAlign verticalAlign;

  private CellBorders borders;

  private TextRotation rotation;

  /**
   * RGB color as an int, turned into a hex string by OdfFormat.hexColorString; it is written for
   * every style, including the white default.
   */
  private int backgroundColor;

  /**
   * A positive value adds its own paragraph-properties element; zero or a negative value writes
   * nothing.
   */
  private int marginLeft;

  private int paddingLeft;

  private int paddingRight;

  private int paddingTop;

  /**
   * Name of the parent data style; when null, no style:data-style-name attribute is written.
   */
  private String dataStyleName;

  /**
   * Written last inside the style element by writeStart; when null, nothing is written.
   */
  private CellContent content;

  /**
   * Creates the table cell style element.
   *
   * @param writer the xml writer
   * @param parent data style
   */
  TableCellStyle( XmlWriter writer, NamedStyle2 parent ) {
    super( writer, "table-cell" );
    // With these defaults the properties element carries only the background color and a top
    // vertical alignment: no text-align, rotation, borders or padding.
    this.align = HorizontalAlign.DEFAULT;
    this.verticalAlign = VerticalAlign.TOP;
    this.borders = CellBorders.DEFAULT;
    this.rotation = TextRotation.DEFAULT;
    this.backgroundColor = 0xFFFFFF;
    this.marginLeft = 0;
    this.paddingLeft = 0;
    this.paddingRight = 0;
    this.paddingTop = 0;
    // A null parent, as passed by the no-argument constructor, leaves dataStyleName null.
    if( parent != null ) {
      dataStyleName = parent.getName();
    }
  }

  TableCellStyle() {
    // Builds a style with no writer and no data style link, but with the same defaults as the main
    // constructor.
    this( null, null );
  }

  @Override
  void setDecimals( int decimals ) {
    // The name is built from the decimal count, for example 2 gives "ce2".
    setName( "ce" + decimals );
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException {
    // The attributes below are written straight after the start element opened by
    // super.writeStart, before any child element, which is the only point where attributes can
    // still attach to it.
    super.writeStart();
    XmlWriter xmlWriter = getWriter();
    xmlWriter.writeAttribute( "style:parent-style-name", "Default" );
    if( dataStyleName != null ) {
      xmlWriter.writeAttribute( "style:data-style-name", dataStyleName );
    }
    xmlWriter.writeStartElement( "style:table-cell-properties" );
    // "fix" tells the consumer to use the fo:text-align written in paragraph-properties below
    // rather than an alignment derived from the cell's value type.
    if( align == HorizontalAlign.CENTERED || align == HorizontalAlign.RIGHT || align == HorizontalAlign.LEFT
        || align == HorizontalAlign.JUSTIFIED ) {
      xmlWriter.writeAttribute( "style:text-align-source", "fix" );
      xmlWriter.writeAttribute( "style:repeat-content", "false" );
    }
    xmlWriter.writeAttribute( "fo:background-color", OdfFormat.hexColorString( backgroundColor ) );
    if( rotation == TextRotation.TEXT_ROTATION_90_DEGREE ) {
      xmlWriter.writeAttribute( "style:rotation-angle", "90" );
    } else if( rotation == TextRotation.TEXT_ROTATION_180_DEGREE ) {
      xmlWriter.writeAttribute( "style:rotation-angle", "180" );
    } else if( rotation == TextRotation.TEXT_ROTATION_270_DEGREE ) {
      xmlWriter.writeAttribute( "style:rotation-angle", "270" );
    }
    if (verticalAlign == VerticalAlign.TOP) {
      xmlWriter.writeAttribute( "style:vertical-align", "top" );
    } else if (verticalAlign == VerticalAlign.BOTTOM) {
      xmlWriter.writeAttribute( "style:vertical-align", "bottom" );
    } else if (verticalAlign == VerticalAlign.MIDDLE) {
      xmlWriter.writeAttribute( "style:vertical-align", "middle" );
    }


    // This is a reference comparison, so it skips only the DEFAULT instance itself. Any other
    // borders object whose sides are all NONE and which has no shadow still reaches writeBorders,
    // where it writes nothing.
    if( borders != CellBorders.DEFAULT ) {
      writeBorders( xmlWriter );
    }
    // Padding is written only when positive; zero leaves the attribute out.
    if (paddingLeft > 0) {
      xmlWriter.writeAttribute("fo:padding-left", OdfFormat.floatToCmString(paddingLeft));
    }
    if (paddingRight > 0) {
      xmlWriter.writeAttribute("fo:padding-right", OdfFormat.floatToCmString(paddingRight));
    }
    // Closes table-cell-properties, so the paragraph-properties elements below become its siblings
    // inside the style element.
    xmlWriter.writeEndElement();
    // LEFT maps to "start", RIGHT to "end", CENTERED to "center" and JUSTIFIED to "justify";
    // DEFAULT adds no paragraph-properties element.
    if( align == HorizontalAlign.LEFT ) {
      xmlWriter.writeStartElement( "style:paragraph-properties" );
      xmlWriter.writeAttribute( "fo:text-align", "start" );
      xmlWriter.writeEndElement();
    } else if( align == HorizontalAlign.RIGHT ) {
      xmlWriter.writeStartElement( "style:paragraph-properties" );
      xmlWriter.writeAttribute( "fo:text-align", "end" );
      xmlWriter.writeEndElement();
    } else if( align == HorizontalAlign.CENTERED ) {
      xmlWriter.writeStartElement( "style:paragraph-properties" );
      xmlWriter.writeAttribute( "fo:text-align", "center" );
      xmlWriter.writeEndElement();
    } else if( align == HorizontalAlign.JUSTIFIED ) {
      xmlWriter.writeStartElement( "style:paragraph-properties" );
      xmlWriter.writeAttribute( "fo:text-align", "justify" );
      xmlWriter.writeEndElement();
    }
    // A positive margin writes a second paragraph-properties element that also sets start
    // alignment, even when an alignment element was already written above.
    if( marginLeft > 0 ) {
      xmlWriter.writeStartElement( "style:paragraph-properties" );
      xmlWriter.writeAttribute( "fo:text-align", "start" );
      xmlWriter.writeAttribute( "fo:margin-left", OdfFormat.floatToCmString( marginLeft ) );
      xmlWriter.writeEndElement();
    }
    // Content goes inside the still-open style element, after all property elements.
    if( content != null ) {
      content.write();
    }
  }

  /**
   * Writes the border and shadow attributes of the cell.
   */
  private void writeBorders( XmlWriter xmlWriter ) throws ReportException {
    // Sides are written in the order left, right, bottom, top, and sides whose style is NONE are
    // skipped.
    BorderLine tmp = borders.getLeft();
    BorderStyle style = tmp.getStyle();
    if( style != BorderStyle.NONE ) {
      writeBorder( xmlWriter, "fo:border-left", "style:border-line-width-left", style, tmp.getColor(),
          tmp.getLineWidth() );
    }

    tmp = borders.getRight();
    style = tmp.getStyle();
    if( style != BorderStyle.NONE ) {
      writeBorder( xmlWriter, "fo:border-right", "style:border-line-width-right", style, tmp.getColor(),
          tmp.getLineWidth() );
    }

    tmp = borders.getBottom();
    style = tmp.getStyle();
    if( style != BorderStyle.NONE ) {
      writeBorder( xmlWriter, "fo:border-bottom", "style:border-line-width-bottom", style, tmp.getColor(),
          tmp.getLineWidth() );
    }

    tmp = borders.getTop();
    style = tmp.getStyle();
    if( style != BorderStyle.NONE ) {
      writeBorder( xmlWriter, "fo:border-top", "style:border-line-width-top", style, tmp.getColor(), tmp.getLineWidth() );
    }

    if ( borders.hasShadow()) {
      // The shadow color is followed by fixed offsets of 0.176cm in both directions, whatever the
      // border widths are.
      xmlWriter.writeAttribute( "style:shadow", OdfFormat.hexColorString( borders.getShadowColor() ) + " " + "0.176cm 0.176cm" );
    }

  }

  private void writeBorder( XmlWriter xmlWriter, String attName1, String attName2, BorderStyle style, int borderColor,
      int borderSize ) throws ReportException {
    // The value is the width converted from twips to cm, then the line keyword, then the hex
    // color. For example, 20 twips is 20/1440 inch, about 0.0353 cm, followed by " solid " and the
    // color.
    String value = null;
    if( style == BorderStyle.NONE ) {
      value = "none";
    } else if( style == BorderStyle.SINGLE ) {
      value = OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) + " solid "
          + OdfFormat.hexColorString( borderColor );
    } else if( style == BorderStyle.DOUBLE ) {
      value = OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) + " double "
          + OdfFormat.hexColorString( borderColor );
    } else if( style == BorderStyle.DOTTED ) {
      value = OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) + " dotted "
          + OdfFormat.hexColorString( borderColor );
    } else if( style == BorderStyle.DASHED ) {
      value = OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) + " dashed "
          + OdfFormat.hexColorString( borderColor );
    }
    xmlWriter.writeAttribute( attName1, value );
    // ODF describes a double line by inner width, gap and outer width; all three get the single
    // line width. This matches BorderLine.getSize, which counts a DOUBLE line as three times
    // lineWidth.
    if( style == BorderStyle.DOUBLE ) {
      StringBuilder valueBuilder = new StringBuilder();
      valueBuilder.append( OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize  ) ) )
          .append( " " ).append( OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) )
          .append( " " ).append( OdfFormat.floatCmString( OdfFormat.floatTwipsToCm( borderSize ) ) );
      xmlWriter.writeAttribute( attName2, valueBuilder.toString() );
    }
  }

  /**
   * Both align and verticalAlign are overwritten from the requested alignment, because rotated
   * text is positioned along the other axis. With DEFAULT rotation the alignment is kept and
   * vertical is TOP. With 90 degrees, DEFAULT and LEFT are kept at BOTTOM, CENTERED becomes
   * LEFT/MIDDLE, JUSTIFIED becomes LEFT/BOTTOM and RIGHT becomes LEFT/TOP.
   */
  void setAlignAndRotation( HorizontalAlign aHorizontalAlign, TextRotation aRotation ) {
    rotation = aRotation;
    if( rotation == TextRotation.DEFAULT ) {
      align = aHorizontalAlign;
      verticalAlign = VerticalAlign.TOP;
    } else if( rotation == TextRotation.TEXT_ROTATION_90_DEGREE ) {
      if( aHorizontalAlign == HorizontalAlign.DEFAULT || aHorizontalAlign == HorizontalAlign.LEFT ) {
        align = aHorizontalAlign;
        verticalAlign = VerticalAlign.BOTTOM;
      } else if( aHorizontalAlign == HorizontalAlign.CENTERED ) {
        align = HorizontalAlign.LEFT;
        verticalAlign = VerticalAlign.MIDDLE;
      } else if( aHorizontalAlign == HorizontalAlign.JUSTIFIED ) {
        align = HorizontalAlign.LEFT;
        verticalAlign = VerticalAlign.BOTTOM;
      } else if( aHorizontalAlign == HorizontalAlign.RIGHT ) {
        align = HorizontalAlign.LEFT;
        verticalAlign = VerticalAlign.TOP;
      }
    } else if( rotation == TextRotation.TEXT_ROTATION_180_DEGREE ) {
      // At 180 degrees vertical is always BOTTOM. DEFAULT and LEFT become RIGHT, RIGHT becomes
      // LEFT, CENTERED is kept and JUSTIFIED ends as RIGHT.
      verticalAlign = VerticalAlign.BOTTOM;
      if( aHorizontalAlign == HorizontalAlign.DEFAULT || aHorizontalAlign == HorizontalAlign.LEFT ) {
        align = HorizontalAlign.RIGHT;
      } else if( aHorizontalAlign == HorizontalAlign.CENTERED ) {
        align = aHorizontalAlign;
      } else if( aHorizontalAlign == HorizontalAlign.JUSTIFIED ) {
        align = aHorizontalAlign;
        align = HorizontalAlign.RIGHT;
      } else if( aHorizontalAlign == HorizontalAlign.RIGHT ) {
        align = HorizontalAlign.LEFT;
      }
    } else if( rotation == TextRotation.TEXT_ROTATION_270_DEGREE ) {
      // At 270 degrees horizontal is always RIGHT, and the requested alignment chooses the
      // vertical one. For example, CENTERED gives MIDDLE and RIGHT gives BOTTOM.
      align = HorizontalAlign.RIGHT;
      if( aHorizontalAlign == HorizontalAlign.DEFAULT || aHorizontalAlign == HorizontalAlign.LEFT ) {
        verticalAlign = VerticalAlign.TOP;
      } else if( aHorizontalAlign == HorizontalAlign.CENTERED ) {
        verticalAlign = VerticalAlign.MIDDLE;
      } else if( aHorizontalAlign == HorizontalAlign.JUSTIFIED ) {
        verticalAlign = VerticalAlign.TOP;
      } else if( aHorizontalAlign == HorizontalAlign.RIGHT ) {
        verticalAlign = VerticalAlign.BOTTOM;
      }
    }
  }

  /**
   * An int RGB value in the form OdfFormat.hexColorString expects; the constructor default is
   * 0xFFFFFF.
   */
  void setBackgroundColor( int aBackgroundColor ) {
    backgroundColor = aBackgroundColor;
  }

  /**
   * Instances come from CellBorders.create or the with methods, which return interned objects.
   */
  void setBorders( CellBorders aBorders ) {
    borders = aBorders;
  }

  /**
   * @param aCurrentContent the currentContent to set
   */
  void setContent( CellContent aCurrentContent ) {
    // Content takes part in equals and hashCode, so styles with different content are never equal.
    this.content = aCurrentContent;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    // The parent's hash is mixed first, then each field that equals compares, so equal styles give
    // equal hashes.
    int result = super.hashCode();
    result = prime * result + backgroundColor;
    result = prime * result + ((borders == null) ? 0 : borders.hashCode());
    result = prime * result + marginLeft;
    result = prime * result + ((align == null) ? 0 : align.hashCode());
    result = prime * result + paddingLeft;
    result = prime * result + paddingTop;
    result = prime * result + paddingRight;
    result = prime * result + ((content == null) ? 0 : content.hashCode());
    result = prime * result + ((rotation == null) ? 0 : rotation.hashCode());
    result = prime * result + ((dataStyleName == null) ? 0 : dataStyleName.hashCode());
    result = prime * result + ((verticalAlign == null) ? 0 : verticalAlign.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    // Parent state is compared first; a difference there ends the comparison before any field of
    // this class is read.
    if( !super.equals( obj ) ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    TableCellStyle other = (TableCellStyle)obj;
    if( backgroundColor != other.backgroundColor ) {
      return false;
    }
    // Borders are compared by value here, unlike the reference check against DEFAULT in
    // writeStart.
    if( borders == null ) {
      if( other.borders != null ) {
        return false;
      }
    } else if( !borders.equals( other.borders ) ) {
      return false;
    }
    if( marginLeft != other.marginLeft ) {
      return false;
    }
    if( align != other.align ) {
      return false;
    }
    if( paddingLeft != other.paddingLeft ) {
      return false;
    }
    if( paddingTop != other.paddingTop ) {
      return false;
    }
    if( paddingRight != other.paddingRight ) {
      return false;
    }
    if( content == null ) {
      if( other.content != null ) {
        return false;
      }
    } else if( !content.equals( other.content ) ) {
      return false;
    }
    if( rotation != other.rotation ) {
      return false;
    }
    if( dataStyleName == null ) {
      if( other.dataStyleName != null ) {
        return false;
      }
    } else if( !dataStyleName.equals( other.dataStyleName ) ) {
      return false;
    }
    if( verticalAlign != other.verticalAlign ) {
      return false;
    }
    return true;
  }
}
