/*
 * Holds a report picture whose embedded image is kept as a Decoder in the renderer's structure
 * map, under the key KEY_PREFIX_EMBEDDING plus structurID. Saving writes the element's property
 * blocks as XML. The image is then either stored as a separate "<structurID>.png" through
 * RFWriter, or, in copy mode, written inline as hex text. Parsing reverses this: a Reference
 * either loads the bytes through the RFReader (soft copy) or switches to state 2 so that parseText
 * decodes the hex text (hard copy). parseEndElement then guarantees that a decoder is registered.
 * The state field carries the current mode between these separate calls.
 */
package com.inet.report;

import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RFWriter;
import com.inet.report.parser.XMLTag;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class representing Pictures in a page.
 */
public class Picture extends AbstractPictureElement {

    private static final long serialVersionUID = 6362042482151955724L;

    /**
     * Joined with structurID to form the structure-map key, e.g. structurID 7 gives "embedding 7";
     * getDecoder, parsePicture, parseText and parseEndElement all build the key this way.
     */
    static final String KEY_PREFIX_EMBEDDING = "embedding ";//$NON-NLS$

    final private static double DOUBLE_RESOLUTION = 7.5;

    /**
     * Identifies the image twice: in the structure-map key and in the stored file name structurID
     * + ".png".
     */
    int structurID;

    transient byte[] compressedImage;

    /**
     * 0 is normal; 1 is set by copy so that saveXML2Picture writes inline hex and printReference
     * adds the engine identity; 2 is set while parsing when the image bytes are expected as hex
     * text in parseText, which resets it to 0.
     */
    private int state = 0;

    /**
     * Create a new empty Picture.
     * 
     * @param renderer renderer of this were the object should be added.
     * @param section section in witch he should be added.
     */
    Picture( RendererBase renderer, Section section ) {
        super( 46, renderer, section );
    }

    /**
     * @see com.inet.report.ReportComponent#copy()
     */
    @Override
    public synchronized Object copy() throws ReportException {

        try {
            // The method is synchronized because state is an instance field that changes save
            // behaviour; the finally block restores 0 even when saving fails. The result is UTF-8
            // XML bytes, not a Picture.
            state = 1; // copy mode: image data is written inline
            ByteArrayOutputStream memory = new ByteArrayOutputStream();
            OutputStreamWriter out = new OutputStreamWriter( memory, "UTF8" ); //$NON-NLS-1$
            PrintWriter printer = new PrintWriter( out );
            saveXML2( printer, 0 );
            // The PrintWriter and OutputStreamWriter buffer their output, so without this flush
            // the byte array could be truncated.
            printer.flush();
            return memory.toByteArray();
        } catch( IOException e ) {
            throw new ReportIOException( e );
        } finally {
            state = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor() {

        double resolutionFactor = 1;

        // The resolution scale applies only when an embedded decoder exists and the renderer is a
        // CR report; otherwise the factor stays 1. For example, scaling 2.0 times resolution 0.5
        // gives 1.0.
        if( PicturePropertiesUtils.getDecoder( this ) != null && renderer.isCRReport() ) {

            resolutionFactor = PicturePropertiesUtils.getDecoder( this ).getResolutionScaleX();

        }

        return getWidthScalingFactor() * resolutionFactor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightRenderingFactor() {

        double resolutionFactor = 1;

        if( PicturePropertiesUtils.getDecoder( this ) != null && renderer.isCRReport() ) {

            resolutionFactor = PicturePropertiesUtils.getDecoder( this ).getResolutionScaleY();
        }

        return getHeightScalingFactor() * resolutionFactor;
    }

    /**
     * Sets the formula for the image location.
     * 
     * @param formula the image location formula
     */
    public void setImageLocationFormula( FormulaField formula ) {

        // Old references of the replaced formula are reset before the new one is stored.
        FormulaField.resetOldFormulaReferences( imageLocation );
        super.imageLocation = setPropertyFormulaType( formula, 1810, "image location" );
    }

    /**
     * Returns the formula for the image location.
     * 
     * @return the image location formula
     */
    public FormulaField getImageLocationFormula() {

        return super.imageLocation;
    }

    /**
     * Returns the embedded image of this picture.
     * 
     * @return the image or null
     */
    public Image getImage() {

        Decoder decoder = PicturePropertiesUtils.getDecoder( this );
        if( decoder != null ) {

            // Any Throwable from decoding is logged and turned into a null result.
            try {
                return getImage( decoder );
            } catch( Throwable th ) {
                BaseUtils.printStackTrace( th );
                return null;
            }
        }

        return null;
    }

    @Override
    void saveXML2( PrintWriter builder, int indent ) {

        String tab = BaseUtils.getIndent( indent );
        // Nested property blocks are indented one level deeper than the element tag.
        indent += 1;

        builder.print( tab + '<' + XMLTag.Element.name() + CoderXML.printParameter( "type", getTypeAsString() ) + printSizeAndPosition()
            + '>' + '\n' );

        printCommonPropertiesXML2( builder, indent, defaultAttributes );

        printBorderPropertiesXML2( builder, indent, defaultAttributes );

        printPicturePropertiesXML2( builder, indent );

        printHyperlinkPropertiesXML2( builder, indent );

        // Image data goes after the property blocks and before the closing tag; in copy mode it
        // becomes a TextData child of the element.
        saveXML2Picture( builder );

        builder.print( tab + "</" + XMLTag.Element.name() + '>' + '\n' );
    }

    @Override
    void printReference( StringBuilder builder, int indent ) {

        // structurID 12 gives "12.png"; parsePicture recovers 12 by cutting at the first '.'.
        String imageName = structurID + ".png";

        String tab = BaseUtils.getIndent( indent );
        builder.append( tab + '<' );
        builder.append( XMLTag.Reference.name() );
        CoderXML.printParameter( builder, "value", imageName );
        // In copy mode the engine's identity hash is written as "type"; parsePicture compares it
        // with its own engine to choose between soft and hard copy.
        if( state == 1 ) { // copy
            //$NON-NLS-1$
            CoderXML.printParameter( builder, "type", String.valueOf( System.identityHashCode( getEngine() ) ) );

        }
        builder.append( '/' ).append( '>' );
        builder.append( '\n' );
    }

    private void saveXML2Picture( PrintWriter builder ) {

        try {
            Decoder decoder = PicturePropertiesUtils.getDecoder( this );
            // A missing decoder is replaced by an ErrDecoder so that its buffer is still written.
            if( decoder == null ) {
                ErrDecoder errDecoder = new ErrDecoder( "Picture not found" );
                decoder = errDecoder;
            }
            byte[] cachedImage = decoder.getBuffer();
            String imageName = structurID + ".png";
            if( state == 1 ) { // copy
                builder.write( "<" + XMLTag.TextData.name() + ">" );
                builder.write( arrayToString( cachedImage ) );
                builder.write( "</" + XMLTag.TextData.name() + ">" );
            } else {
                // With renderer id 0 the image is stored under its name alone; otherwise it is
                // also keyed by the renderer id. The existsImage check skips pictures whose file
                // was already written.
                if( renderer.id == 0 ) {
                    // not a template: save the image directly
                    if( !RFWriter.existsImage( renderer.getEngine(), imageName ) ) {
                        ByteArrayInputStream in = new ByteArrayInputStream( cachedImage );
                        RFWriter.saveImage( renderer.getEngine(), imageName, in );
                    }
                } else {
                    // template: save the image under the renderer id
                    if( !RFWriter.existsImage( renderer.getEngine(), renderer.id, imageName ) ) {
                        ByteArrayInputStream in = new ByteArrayInputStream( cachedImage );
                        RFWriter.saveImage( renderer.getEngine(), renderer.id, imageName, in );
                    }

                }
            }
        } catch( Exception e ) {
            // Failures are only logged, so saveXML2 still closes the element tag.
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Each byte is shifted by +128 into 0..255 and written as two lowercase hex digits: -128 gives
     * "00", 0 gives "80", 127 gives "ff". The output is twice as long as the input.
     */
    private String arrayToString( byte[] data ) {

        StringBuilder sb = new StringBuilder( data.length * 2 );
        for( int i = 0; i < data.length; i++ ) {
            String r = Integer.toHexString( data[i] + 128 );
            if( r.length() == 1 ) {
                sb.append( '0' );
            }
            sb.append( r );
        }
        return sb.toString();
    }

    private byte[] stringToArray( String s ) {

        // This is the inverse of arrayToString: "80" becomes 128 - 128 = 0. An odd-length string
        // makes the final substring throw.
        byte[] ret = new byte[s.length() / 2];
        byte b = 0;
        for( int i = 0; i < s.length(); i = i + 2 ) {
            b = (byte)( Integer.parseInt( s.substring( i, i + 2 ), 16 ) - 128 );
            ret[i / 2] = b;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void readPictureProps( final int props, final String o ) {

        switch( props ) {
            case 214: {
                structurID = Integer.parseInt( o );
                // -1 means no id is stored yet, so a fresh one is drawn from the section's
                // structure counter.
                if( structurID == -1 ) {
                    structurID = Section.nextStructuresId( renderer );
                }
                break;
            }
            default: {
                super.readPictureProps( props, o );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes attrs, Map<String, Object> structureData )
                    throws FatalParserException {

        NodeParser retValue = null;

        // A null tag or an unlisted tag yields null.
        if( tag != null ) {
            switch( tag ) {
                case CommonProperties: {
                    retValue = super.parseElement( tag, name, attrs, structureData );
                    break;
                }
                case PictureProperties: {
                    retValue = parsePicture( tag, name, attrs, structureData );
                    break;
                }
                case HyperlinkProperties: {
                    retValue = super.parseElement( tag, name, attrs, structureData );
                    break;
                }

                case BorderProperties: {

                    retValue = super.parseElement( tag, name, attrs, structureData );
                    break;
                }

                default:
                    break;

            }
        }
        return retValue;
    }

    private NodeParser parsePicture( final XMLTag tag, final String name, final Attributes attrs,
                    Map<String, Object> structureData ) throws FatalParserException {

        NodeParser retValue = null;

        if( XMLTag.Reference.name().equals( name ) ) {
            String value = attrs.getValue( "value" );
            String instance = attrs.getValue( "type" );
            // If "type" is present but differs from this engine's identity, the data came from
            // another engine, so the hex text that follows is decoded in parseText. If "type" is
            // absent or matches, this is a soft copy.
            if( instance != null && !instance.equals( String.valueOf( System.identityHashCode( getEngine() ) ) ) ) {
                state = 2; //Hard copy
            } else { //Register soft copy
                // "12.png" gives 12; a value without '.' makes substring throw.
                structurID = Integer.parseInt( value.substring( 0, value.indexOf( '.' ) ) );
                String imageName = KEY_PREFIX_EMBEDDING + structurID;

                byte[] imageData = null;
                RFReader file = (RFReader)structureData.get( "KEY_RF_READER" );
                // Without a reader the bytes cannot be loaded, so state 2 makes parseText expect
                // them as text.
                if( file == null ) {// no reader available, expect the data as text
                    state = 2;
                    return null;
                }

                // The lookup mirrors saveXML2Picture: by name alone for renderer id 0, otherwise
                // by KEY_COPY_SUB_ID when present, else by the renderer id.
                if( renderer.id == 0 ) {
                    imageData = file.getImage( value );
                } else {
                    Integer copySubId = (Integer)structureData.get( "KEY_COPY_SUB_ID" );
                    if( copySubId != null ) {
                        imageData = file.getImage( value, copySubId.intValue() );
                    } else {
                        imageData = file.getImage( value, renderer.id );
                    }
                }

                Decoder d = null;
                // Missing data leaves d null; parseEndElement later replaces that null entry with
                // an ErrDecoder.
                if( imageData != null ) {
                    d = DecoderFactory.getDecoder( imageData, 0, imageData.length );
                }

                // If the key is already taken, for example when the same picture is pasted twice,
                // the clone gets a new id so the original's decoder is not overwritten.
                if( renderer.getStructures().containsKey( imageName ) ) { // Exist
                    // create a new id for the clone
                    structurID = Section.nextStructuresId( renderer );
                    imageName = KEY_PREFIX_EMBEDDING + structurID;
                }
                renderer.getStructures().put( imageName, d ); // Register decoder with soft-copy key
            }
        } else if( XMLTag.PropertyFormula.name().equals( name ) ) {
            // The superclass parses the formula without structure data; only a non-null result is
            // stored and returned.
            FormulaField formula = (FormulaField)super.parseElement( tag, name, attrs, null );
            if( formula != null ) {
                setPropertyFormulaNew( formula );
                retValue = formula;
            }
        } else if( name != null ) {
            // Any other named child is treated as a simple property whose value is in the "value"
            // attribute.
            readPictureProps( name, attrs.getValue( "value" ) );
        }
        return retValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( final String value, Map<String, Object> structureData ) {

        // A fresh id is always allocated for hard copies. The finally block resets state even if
        // the hex or the decoder fails.
        if( state == 2 ) { // hard copy: the image data is given as hex text
            try {
                byte[] decodedValue = stringToArray( value );
                Decoder d = DecoderFactory.getDecoder( decodedValue, 0, decodedValue.length );
                structurID = Section.nextStructuresId( renderer );
                String key = KEY_PREFIX_EMBEDDING + structurID;
                renderer.getStructures().put( key, d ); // Register decoder with soft-copy key

            } finally {
                state = 0;
            }
        }
    }

    @Override
    public void parseEndElement( XMLTag tag, String name, Map<String, Object> structureData )
                    throws FatalParserException {

        // When the element closes, an absent or null decoder is replaced by an ErrDecoder, so
        // getDecoder finds an entry afterwards.
        if( XMLTag.Element.name().equals( name ) ) {
            String key = KEY_PREFIX_EMBEDDING + structurID;
            Decoder d = renderer.getStructures().get( key );
            if( d == null ) {
                renderer.getStructures().put( key, new ErrDecoder( "Picture not found" ) );
            }
        }

    }

    @Override
    public PictureMetaData createPictureMetaData() {

        // The embedded decoder itself serves as the picture metadata.
        return PicturePropertiesUtils.getDecoder( this );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {

        // A picture has no child components; this returns null rather than an empty list.
        return null;
    }
}
