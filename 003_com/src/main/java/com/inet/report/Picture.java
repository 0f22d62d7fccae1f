/*
 * Picture is a report element that draws an image, taken either from an external location given by
 * a formula or from an embedded image held in the report's embeddings map under "embedding " plus
 * embeddingIndex. Writing and parsing are linked through the state field. copy() switches to state
 * 1, so the XML carries the engine's identity hash and the image bytes inline as hex; a normal
 * write instead hands the bytes to CopyStore as "<index>.png". While parsing, a Reference from the
 * same engine reuses or loads the embedding by index, while one from another engine sets state 2
 * so that parseText decodes the following hex text into a new embedding. At render time
 * createImage prefers the location and falls back to the embedding.
 */
package com.inet.report;

import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ErrorImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.parser.CopyStore;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.ImageUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field drawing an image.
 */
public class Picture extends AbstractPictureElement {

    private static final long serialVersionUID = 6362042482151955724L;

    /**
     * Joined with embeddingIndex to form the embeddings map key; for example, index 3 gives
     * "embedding 3".
     */
    static final String KEY_PREFIX_EMBEDDING = "embedding ";

    // divisor from the element size to the pixel size of the embedded image
    private static final double DOUBLE_RESOLUTION = 7.5;

    /**
     * Also names the stored image file "<index>.png" when writing, and is parsed back from that
     * name when reading.
     */
    int embeddingIndex;

    transient byte[] imageBytes;

    // 0 = normal, 1 = copying, 2 = embedded image data is expected as text
    private int state       = 0;

    /**
     * Creates a new Picture instance.
     * 
     * @param rep the report renderer
     */
    Picture( ReportRenderer rep, Section section )
    {
        super( 46, rep, section );
    }

    /**
     * Make a copy of this class.
     * 
     * @return object clone
     */
    @Override
    public synchronized Object copy() throws ReportException
    {
        try
        {
            // State 1 makes appendBaseProperties add the engine identity and makes writeEmbedding
            // inline the image bytes as hex, so the result carries its own image. The finally
            // block resets the state to 0 even on failure, so later normal writes go to CopyStore
            // again.
            state = 1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter w = new OutputStreamWriter( bos, "UTF8" );
            PrintWriter out = new PrintWriter( w );
            writeXml( out, 0 );
            out.flush();
            // The clone is the UTF-8 XML bytes, not a Picture object.
            return bos.toByteArray(); // return clone
        }
        catch( IOException e )
        {
            throw new ReportIOException( e );
        } finally
        {
          state = 0;
        }
    }

    public double getWidthRenderingFactor()
    {
    	double val = 1;
    	// The embedding's resolution scale applies only with both an embedding and a custom paper
    	// size; otherwise the factor is 1. For example, a scaling factor of 2.0 and a resolution
    	// scale of 0.5 give 1.0.
    	if (getEmbedding() != null && report.hasCustomPaperSize() ){
    		val = getEmbedding().getResolutionScaleX();
    	}
        return getWidthScalingFactor() * val;
    }

    public double getHeightRenderingFactor()
    {
    	double val = 1;
    	if (getEmbedding() != null && report.hasCustomPaperSize() ){
    		val = getEmbedding().getResolutionScaleY();
    	}
        return getHeightScalingFactor() * val;
    }

    BlobImage getEmbedding()
    {
        // Returns null when nothing is registered under the key; getImage and createImage check
        // for that.
        return (BlobImage)report.getEmbeddings().get(KEY_PREFIX_EMBEDDING+embeddingIndex);
    }

    /**
     * Sets the image location formula. The method
     * will NOT automatically set {@link #setImageKeyFormula(FormulaField)}!
     * @param field the field with the formula
     */
    public void setImageLocationFormula( FormulaField field )
    {
        // The previous formula is cleared before the new one is assigned.
        FormulaField.clearFormula( imageLocationFormula );
        imageLocationFormula = assignFormula( field, 1810,
                "image location" );
    }

    /**
     * Gets the image location formula
     * @return the field with the formula
     */
    public FormulaField getImageLocationFormula()
    {
        return imageLocationFormula;
    }

    /**
     * Returns the image location string.
     * 
     * @param rep the report renderer
     * @return the image location
     */
    String getImageLocation( ReportRenderer rep )
    {
        return FormulaEvaluator.evaluateString( imageLocationFormula, "", parentField );
    }

    /**
     * @return the embedded image of this picture field, or null if there is none
     */
    public Image getImage()
    {
        BlobImage im = getEmbedding();
        if( im == null )
        {
            return null;
        }
        return im.getImage();
    }

    /**
     * Write to XML.
     * 
     * @param out PrintWriter to write the xml data
     * @param off leading spaces
     */
    @Override
    void writeXml( PrintWriter out, int off )
    {
        String lead = BaseUtils.getSpaces( off );
        final String tag = "Element";
        off++;

        out.print( lead + "<" + tag + XmlWriter.attribute( "type", getTypeAsString() ) + getAdditionalAttributes() + ">\n" );

        writeCommonProperties( out, off, Element.DEFAULT_WRITE_MODE );
        writeBorderProperties( out, off, Element.DEFAULT_WRITE_MODE );
        writeProperties( out, off );
        writeHyperlinkProperties( out, off );

        // The embedding is written before the closing tag, so in copy mode the inline TextData is
        // nested inside this Element and is read before parseEndElement checks the entry.
        writeEmbedding( out );
        out.print( lead + "</" + tag + ">\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getImagePath( ReportRenderer rep )
    {
        // A non-empty location wins over the key. A null or empty location falls through to the
        // key formula, and "" is returned when both are empty.
        String s = getImageLocation( rep );
        if( s != null && s.length() > 0 )
        {
            // use the location
            return s;
        }

        // use the key
        s = FormulaEvaluator.evaluateString( getImageKeyFormula(), "", null );
        if( s != null && s.length() > 0 )
        {
            return s;
        }

        // nothing to return
        return "";
    }

    /**
     * Appends the basic picture properties to the buffer.
     * 
     * @param sb the buffer to append to
     * @param off leading spaces
     */
    @Override
    void appendBaseProperties( StringBuffer sb, int off )
    {
        // new xml with key to embedded image
        String value = embeddingIndex + ".png";
        String lead = BaseUtils.getSpaces( off );
        sb.append( lead + "<" );
        sb.append( ReportElementType.Reference.name() );
        XmlWriter.appendAttribute( sb, "value", value );
        // The engine's identity hash written here is compared in parseReference to decide whether
        // the index can be reused or the image must come from inline hex text.
        if ( state == 1 ) {
          XmlWriter.appendAttribute( sb, "type", String.valueOf( System.identityHashCode(getEngine() ) ));
        }
        sb.append( "/>\n" );
    }

    /**
     * Write the embedding to file.
     * 
     * @param out PrintWriter to write the xml data
     */
    private void writeEmbedding( PrintWriter out )
    {
        try
        {
            BlobImage im = getEmbedding();
            if( im == null )
            {
                // A missing embedding is written as an error image, so the output still has image
                // data.
                im = new ErrorImage("Picture not found");
            }
            byte[] buf = im.getBuffer();
            String value = embeddingIndex + ".png";
            // There are three destinations: inline hex in copy mode, the main image store for
            // report id 0, or the sub image store keyed by report id otherwise.
            if ( state == 1 ) {
              out.write( "<" + ReportElementType.TextData.name() + ">" );
              out.write( toHex( buf ) );
              out.write( "</" + ReportElementType.TextData.name() + ">" );
            } else if( report.id == 0 )
            {
                // An image already stored under the same name is not replaced; the first one
                // stored under "<index>.png" stays.
                if( CopyStore.hasImage( report.getEngine(), value ) == false )
                {
                  ByteArrayInputStream imageSource = new ByteArrayInputStream(buf);
                  CopyStore.storeImage( report.getEngine(), value, imageSource );
                }
            }
            else
            {
                if( CopyStore.hasSubImage( report.getEngine(), report.id, value ) == false )
                {
                  ByteArrayInputStream imageSource = new ByteArrayInputStream(buf);
                  CopyStore.storeSubImage( report.getEngine(), report.id, value, imageSource );
                }
            }
        }
        catch( Exception e )
        {
            // Failures are only logged, and the surrounding XML is still written.
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Each signed byte is shifted by 128 into 0..255 and written as two lowercase hex digits, with
     * single digits padded with '0'. For example, -128 gives "00", 0 gives "80" and 127 gives
     * "ff", so the output is twice the byte count long.
     */
    private String toHex(byte[] buf) {
      StringBuilder text = new StringBuilder(buf.length * 2);
      for (int i = 0; i < buf.length; i++) {
        int val = buf[i] + 128;
        String hex = Integer.toHexString(val);
        if (hex.length() == 1) {
          text.append('0');
        }
        text.append(hex);
      }
      return text.toString();
    }

    /**
     * Reverses toHex by reading two digits at a time and subtracting 128; for example, "80" gives
     * 0 and "ff" gives 127. The input is expected to have even length.
     */
    private byte[] fromHex(String hex) {
      byte[] buf = new byte[hex.length() / 2];
      for( int i = 0; i < hex.length(); i+=2 ) {
        String token = hex.substring( i, i + 2 );
        int val = Integer.parseInt( token, 16 );
        byte b = (byte)(val - 128);
        buf[i/2] = b;
      }
      return buf;
    }

    @Override
    final void applyProperty( int prop, String val )
    {
        switch( prop )
        {
            case 214:
                embeddingIndex = Integer.parseInt( val );
                // A value of -1 asks Section.nextEmbeddingIndex for a fresh index instead of using
                // a fixed one.
                if( embeddingIndex == -1 )
                {
                    embeddingIndex = Section.nextEmbeddingIndex( report );
                }
                break;
            default:
                super.applyProperty( prop, val );
                break;
        }
    }

    /**
     * @return the picture parser
     */
    @Override
    public NodeParser parseElement( ReportElementType tag, String name, Attributes atts, Map<String, Object> info ) throws FatalParserException
    {
        NodeParser parser = null;
        // Any null tag or other tag returns a null parser, so those children are not handled here.
        if( tag != null )
        {
            switch( tag )
            {
                case PictureProperties:
                    parser = parseReference( tag, name, atts, info);
                    break;
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                  parser = super.parseElement(tag, name, atts, info);
                  break;
                default:
            }// end switch()
        }
        return parser;
    }

    private NodeParser parseReference( ReportElementType tag, String name, Attributes atts, Map<String, Object> info )
            throws FatalParserException {
        NodeParser parser = null;
        if( ReportElementType.Reference.name().equals( name ) )
        {
            String value = atts.getValue( "value" );
            String id = atts.getValue( "type" );
            // A type attribute naming another engine means the index belongs to that engine's
            // embeddings, so state 2 waits for the inline hex text. No type, or the same engine,
            // lets the index be reused.
            if ( id != null && !id.equals(String.valueOf( System.identityHashCode(getEngine())))  ) {
              state = 2;
            }
            else {
              // A value such as "12.png" gives index 12; the value must contain a '.'.
              embeddingIndex = Integer.parseInt( value.substring( 0, value.indexOf('.') ));
              // read from file
              String entry = KEY_PREFIX_EMBEDDING+embeddingIndex;
              // An entry that is already registered is kept; only a missing one is read from the
              // RFReader.
              if( report.getEmbeddings().containsKey( entry )==false )
              {
                  RFReader rf = (RFReader)info.get( "KEY_RF_READER" );
                  if (rf == null) {
                      // Without a reader there is nothing to read the stored image from, so state
                      // 2 lets inline hex text supply it.
                      state = 2;
                      return null;
                  }
                  else {
                    // For a subreport, a copy sub id in info takes precedence over the report's
                    // own id when choosing which stored sub image to read.
                    Object copySubIdObj = info.get( "KEY_COPY_SUB_ID" );
                    byte[] imageBytes;
                    if( report.id == 0 )
                    {
                      imageBytes = rf.getImage( value );
                    }
                    else if (copySubIdObj != null )
                    {
                      imageBytes = rf.getImage( value, ((Integer)copySubIdObj).intValue() );
                    }
                    else
                    {
                      imageBytes = rf.getImage( value, report.id );
                    }

                    BlobImage im = ImageFactory.createImage( imageBytes, 0, imageBytes.length );
                    // The decoded image is registered, so later getEmbedding calls and writes find
                    // it.
                    report.getEmbeddings().put( entry, im);
                  }
              }
            }
        }
        else if( ReportElementType.PropertyFormula.name().equals( name ) )
        {
            // Formula properties are parsed with a null info map, and the formula becomes the
            // child parser.
            FormulaField formula = (FormulaField)super.parseElement( tag, name, atts, null );
            if( formula != null )
            {
                applyFormulaProperty( formula );
                parser = formula; // parse the formula
            }
        }
        else if( name != null){
            // Any other named child is applied as a plain attribute from its value.
            String value = atts.getValue( "value" );
            applyAttribute( name, value );
        }
        return parser;
    }

    @Override
    public void parseText( String text, Map<String, Object> info )
    {
      // Text is treated as image data only in state 2; text in any other state is ignored.
      if ( state == 2 ) {
        try {
          byte[] bytes = fromHex(text);
          BlobImage im = ImageFactory.createImage( bytes, 0, bytes.length );
          // The image gets a new index from Section.nextEmbeddingIndex rather than the one in the
          // Reference value, and that index becomes this picture's embeddingIndex.
          embeddingIndex = Section.nextEmbeddingIndex( report );
          String entry = KEY_PREFIX_EMBEDDING+embeddingIndex;
          report.getEmbeddings().put( entry, im);
        } finally {
          // Resetting in finally means text after a failed decode is not read as image data again.
          state = 0;
        }
      }
    }

    @Override
    public void parseEndElement( ReportElementType tag, String name, Map<String, Object> info ) throws FatalParserException
    {
      if( ReportElementType.Element.name().equals( name ))
      {
        String entry = KEY_PREFIX_EMBEDDING+embeddingIndex;
        // At the end of the Element, a missing entry gets an error image, so rendering and later
        // writes have something to use.
        if( report.getEmbeddings().get( entry ) == null )
        {
          report.getEmbeddings().put( entry, new ErrorImage("Picture not found"));
        }

      }
    }

    Image createImage( ReportRenderer rep )
    {
        Image im = null;

        // first try to load an external image
        String location = getImageLocation( rep );
        // A blank or whitespace-only location skips external loading entirely.
        if( location != null && !location.trim().equals( "" ) )
        {
            im = loadImage( rep, location, width, height );

            if( im == null && BaseUtils.isWarn() )
            {
                BaseUtils.warning( "No image returned for " + location + ". Using default image." );
            }
        }

        if( im == null )
        {
            BlobImage bim = getEmbedding();
            if( bim == null )
            {
                if( BaseUtils.isWarn() )
                {
                    BaseUtils.warning( "Could not create decoder for picture " + this );
                }
                return null;
            }
            // The element size divided by 7.5 gives the pixel size; for example, 1500 x 750 gives
            // 200 x 100, and the casts truncate any fraction.
            im = bim.getImage( (int)(width / DOUBLE_RESOLUTION), (int)(height / DOUBLE_RESOLUTION) );
        }
        return im;
    }

    private static Image loadImage( ReportRenderer rep, String loc, int prefWidth, int prefHeight )
    {
        URL url = null;
        try {
          Engine engine = rep.getEngine();
          // Relative locations resolve against the top-level report file, so a sub engine uses its
          // parent's file.
          if( engine.isSubEngine() )
          {
            engine = engine.getParent();
          }
          URL base = engine.getReportFile();
          // Standard URL resolution applies; for example, base "file:/reports/a.rpt" with
          // "img/logo.png" gives "file:/reports/img/logo.png".
          url = new URL( base, loc );
        }
        catch( MalformedURLException | ReportException e2 )
        {
            // try again below
        }
        // try to load the given URL
        if( url != null )
        {
          Image im = ImageUtil.readImage( url, prefWidth, prefHeight );
            if( im != null )
            {
                return im;
            }
        }
        // try to interpret as url
        try
        {
            // Reached when relative resolution failed or gave no image: the location is tried as
            // an absolute URL first, then as a local file path.
            url = new URL( loc );
        }
        catch( MalformedURLException e2 )
        {
            // try to interpret as a local file
            try
            {
                url = new File( loc ).toURI().toURL();
            }
            catch( MalformedURLException e3 )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e2 );
                }
            }
        }
        // now try to load the url
        return ImageUtil.readImage( url, prefWidth, prefHeight );
    }

}
