/*
 * Holds a report picture by a numeric image id and finds its decoder through PictureUtils; the
 * parse code stores decoders in the engine's embedded-image map under "embedding " plus the id.
 * Writing emits a Reference tag and then either a separate file named "<id>.png" in the report
 * output or, while copying, the image bytes as hex text inline. Parsing reverses this:
 * parsePictureProperty reads the reference and loads the bytes through the shared RFReader, or
 * sets embedMode 2 so parseText decodes the inline hex. parseEndElement then stores a placeholder
 * decoder if none was registered. The transient embedMode field carries this state between the
 * calls.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Represents a picture element in the report.
 */
@PublicApi
public class Picture extends AbstractPictureElement
{

  /**
   * Image ID that is used to access an image through its file.
   */
  int imageId;

  private transient int embedMode = 0; // 0=normal, 1=embed while copying, 2=embedded data expected while parsing

  Picture( AbstractReportEngine ren, Section parentSection )
  {
    super( 46, ren, parentSection );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Object copy() throws ReportException
  {
    try
    {
      // Mode 1 makes the write steps run during super.copy tag the reference with this engine's
      // identity and inline the bytes as hex; the finally block restores mode 0 even when copying
      // throws.
      embedMode = 1;
      return super.copy();
    }
    finally
    {
      embedMode = 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getWidthRenderingFactor()
  {
    double factor = 1.0;
    // The resolution scale applies only when a decoder exists and the engine uses custom paper;
    // for example, a scaling factor of 2.0 with a resolution scale of 0.5 gives 1.0.
    if( PictureUtils.getDecoder( this ) != null && reportEngine.hasCustomPaper() )
    {
      factor = PictureUtils.getDecoder( this ).getResolutionScaleX(); // correct the size to fix high resolution images to the given paper
    }
    return getWidthScalingFactor() * factor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getHeightRenderingFactor()
  {
    double factor = 1.0;
    if( PictureUtils.getDecoder( this ) != null && reportEngine.hasCustomPaper() )
    {
      factor = PictureUtils.getDecoder( this ).getResolutionScaleY(); // correct the size to fix high resolution images to the given paper
    }
    return getHeightScalingFactor() * factor;
  }

  /**
   * Sets the formula which defines the location of the picture.
   *
   * @param newFormula
   *            formula which defines the location of the picture
   */
  public void setImageLocationFormula( FormulaField newFormula )
  {
    // The old formula is detached before the new one is attached under property 1810.
    FormulaField.detach( imageLocationFormula );
    imageLocationFormula = attachFormula( newFormula, 1810, "image location" );
  }

  /**
   * Returns the formula which defines the location of the picture.
   *
   * @return the formula which defines the location of the picture
   */
  public FormulaField getImageLocationFormula()
  {
    return imageLocationFormula;
  }

  /**
   * Returns the pictures as Image object.
   *
   * @return the picture as image object
   */
  public Image getImage()
  {
    ImageDecoder imageObj = PictureUtils.getDecoder( this );
    if( imageObj != null )
    {
      try
      {
        // Any Throwable from building the image is logged and turned into a null result, the same
        // result as a missing decoder.
        return createImage( imageObj );
      }
      catch( Throwable e )
      {
        BaseUtils.printStackTrace( e );
        return null;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeXml( PrintWriter writer, int indentLayer )
  {
    String ws = BaseUtils.getIndent( indentLayer );
    writer.print( ws + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + getXmlAttributes() + ">\n" );
    writeCommonProperties( writer, indentLayer + 1, Element.defaultProperties );
    writeFormatProperties( writer, indentLayer + 1, Element.defaultProperties );
    writeBorderProperties( writer, indentLayer + 1 );
    writePictureProperties( writer, indentLayer + 1 );
    //
    saveImage( writer );
    //
    writer.print( ws + "<" + "/" + "Element" + ">\n" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void appendAttributes( StringBuilder builder, int indentLayer )
  {
    // Id 7 gives "7.png"; saveImage uses the same name for the file, and parsePictureProperty
    // reads the digits before the first '.' back into imageId.
    String ref = imageId + ".png";
    String ws = BaseUtils.getIndent( indentLayer );
    builder.append( ws + "<" );
    builder.append( XMLTag.Reference.name() );
    XmlWriter.appendAttribute( builder, "value", ref );
    if( embedMode == 1 )
    {
      // The identity hash lets parsePictureProperty tell whether the reference came from a copy
      // made by this same engine.
      XmlWriter.appendAttribute( builder, "type", String.valueOf( System.identityHashCode( getEngine() ) ) );
    }
    builder.append( "/>\n" );
  }

  private void saveImage( PrintWriter writer )
  {
    try
    {
      ImageDecoder decoder = PictureUtils.getDecoder( this );
      if( decoder == null )
      {
        // With no decoder, an error decoder's buffer is written instead, so output is still
        // produced.
        decoder = new ErrDecoder( "Picture not found" );
      }
      byte[] buffer = decoder.getBuffer();
      //
      String name = imageId + ".png";
      //
      if( embedMode == 1 )
      {
        // The hex payload inside TextData is read back by parseText while embedMode is 2.
        writer.write( "<" + XMLTag.TextData.name() + ">" );
        writer.write( toHex( buffer ) );
        writer.write( "</" + XMLTag.TextData.name() + ">" );
      }
      else
      {
        // only write the image once
        if( reportEngine.subReportId == 0 )
        {
          // The containsFile check adds each name only once per engine, or once per engine and
          // subreport id, so pictures sharing an id write a single file.
          if( !ReportWriter.containsFile( reportEngine.getEngine(), name ) )
          {
            ByteArrayInputStream in = new ByteArrayInputStream( buffer );
            ReportWriter.addFile( reportEngine.getEngine(), name, in );
          }
        }
        else
        {
          if( !ReportWriter.containsFile( reportEngine.getEngine(), reportEngine.subReportId, name ) )
          {
            ByteArrayInputStream in = new ByteArrayInputStream( buffer );
            ReportWriter.addFile( reportEngine.getEngine(), reportEngine.subReportId, name, in );
          }
        }
      }
    }
    catch( Exception exc )
    {
      BaseUtils.printStackTrace( exc );
    }
  }

  private String toHex( byte[] array )
  {
    StringBuilder out = new StringBuilder( 2 * array.length );
    for( int i = 0; i < array.length; i++ )
    {
      // Adding 128 shifts a signed byte into 0..255 before formatting; -128 gives "0", padded to
      // "00", and 127 gives "ff".
      String h = Integer.toHexString( array[i] + 128 );
      if( h.length() == 1 )
      {
        out.append( '0' );
      }
      out.append( h );
    }
    return out.toString();
  }

  private byte[] fromHex( String value )
  {
    // Expects an even-length string of hex pairs made by toHex; each pair is shifted back by 128,
    // so "ff" gives 255 - 128 = 127.
    byte[] array = new byte[value.length() / 2];
    for( int i = 0; i < value.length(); i += 2 )
    {
      array[i / 2] = (byte)( Integer.parseInt( value.substring( i, i + 2 ), 16 ) - 128 );
    }
    return array;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void applyAttribute( int id, String value )
  {
    switch( id )
    {
      case 214:
        imageId = Integer.parseInt( value );
        // A stored id of -1 asks for a freshly allocated picture id.
        if( imageId == -1 )
        {
          imageId = Section.createPictureId( reportEngine );
        }
        break;
      default:
        super.applyAttribute( id, value );
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException
  {
    NodeParser ret = null;
    if( group != null )
    {
      switch( group )
      {
        case PictureProperties:
          ret = parsePictureProperty( group, tag, atts, parserMap );
          break;
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
          ret = super.parseElement( group, tag, atts, parserMap );
          break;
        default:
          break;
      }
    }

    return ret;
  }

  /**
   * Parse the attributes, tags and elemnts that are part of the picture properties.
   *
   * @param group the property group
   * @param tag the prperty tag
   * @param atts the attributes
   * @param parserMap global data which is shared between parsers
   * @return the node parser used to parse formulas in properties
   * @throws FatalParserException fatal errors get thrown by the parser
   */
  private NodeParser parsePictureProperty( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException
  {
    if( XMLTag.Reference.name().equals( tag ) )
    {
      String ref = atts.getValue( "value" );
      String type = atts.getValue( "type" );
      // A missing type means a normal save; a type equal to this engine's identity hash means a
      // copy within this engine. Any other type makes the picture wait for inline hex.
      if( type == null || type.equals( String.valueOf( System.identityHashCode( getEngine() ) ) ) )
      {
        imageId = Integer.parseInt( ref.substring( 0, ref.indexOf( '.' ) ) );
        String key = "embedding " + imageId;
        // get stream to the image
        RFReader reader = (RFReader)parserMap.get( "KEY_RF_READER" );
        if( reader == null )
        {
          // Without a reader there is no file to load from, so the picture waits for inline hex
          // data in parseText.
          embedMode = 2;
          return null;
        }
        byte[] image = null;
        ImageDecoder result = null;
        if( reportEngine.subReportId == 0 )
        {
          image = reader.getImage( ref );
        }
        else
        {
          // A copy sub id from the parser map takes precedence over this engine's own subreport id
          // when looking up the image.
          Integer copyNo = (Integer)parserMap.get( "KEY_COPY_SUB_ID" );
          if( copyNo != null )
          {
            image = reader.getImage( ref, copyNo );
          }
          else
          {
            image = reader.getImage( ref, reportEngine.subReportId );
          }
        }
        if( image != null )
        {
          result = DecoderFactory.getDecoder( image, 0, image.length );
        }
        // If another picture already registered this key, a new id is allocated so its decoder is
        // not overwritten; two pictures referencing "7.png" end up with separate entries.
        if( reportEngine.getEmbeddedImages().containsKey( key ) )
        {
          imageId = Section.createPictureId( reportEngine );
          key = "embedding " + imageId;
        }
        // The stored decoder is null when the reader returned no bytes; parseEndElement later
        // replaces it with an error decoder.
        reportEngine.getEmbeddedImages().put( key, result );
      }
      else
      {
        embedMode = 2;
      }
    }
    else
    if( XMLTag.PropertyFormula.name().equals( tag ) )
    {
      // The formula is parsed without the parser map and is then routed through setFormula.
      FormulaField field = (FormulaField)super.parseElement( group, tag, atts, null );
      if( field != null )
      {
        setFormula( field );
        return field;
      }
    }
    else
    if( tag != null )
    {
      String value = atts.getValue( "value" );
      // Any other property tag is applied by name using its value attribute.
      applyNamedAttribute( tag, value );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseText( String textData, Map<String, Object> parserMap )
  {
    // Inline data always gets a newly allocated id; the finally block resets the mode even if
    // decoding fails.
    if( embedMode == 2 )
    {
      try
      {
        byte[] image = fromHex( textData );
        ImageDecoder result = DecoderFactory.getDecoder( image, 0, image.length );
        imageId = Section.createPictureId( reportEngine );
        String key = "embedding " + imageId;
        reportEngine.getEmbeddedImages().put( key, result );
      }
      finally
      {
        embedMode = 0;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void parseEndElement( XMLTag group, String tag, Map<String, Object> parserMap ) throws FatalParserException
  {
    if( XMLTag.Element.name().equals( tag ) )
    {
      String key = "embedding " + imageId;
      ImageDecoder decoder = (ImageDecoder)reportEngine.getEmbeddedImages().get( key );
      // Guarantees that every parsed picture ends with some entry under its key, using an error
      // decoder when the image could not be loaded.
      if( decoder == null )
      {
        reportEngine.getEmbeddedImages().put( key, new ErrDecoder( "Picture not found" ) );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends ReportComponent> getSubComponents()
  {
    // A picture has no child components and returns null rather than an empty list.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PictureMetaData createPictureMetaData()
  {
    // The decoder itself serves as the picture metadata, or null when none is found.
    return PictureUtils.getDecoder( this );
  }

}
