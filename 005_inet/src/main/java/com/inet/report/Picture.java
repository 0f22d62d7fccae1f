/*
 * Report element that shows one picture, whose decoder is looked up through PictureRegistry and
 * whose bytes are tied to the element's picture number. Saving writes the element XML, then stores
 * the bytes in one of two ways. Normally they become a PNG-named archive entry, filed per
 * sub-report copy when one is active; while copy() runs they are written inline as hex text,
 * tagged with the engine's identity hash. Loading reverses this: the Reference tag supplies the
 * number and either pulls the bytes from the archive or leaves parseText to decode the inline hex.
 * Each decoder is registered in the context's embeddings under "embedding N", and the closing
 * Element tag adds an error decoder when none arrived.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportArchive;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportWriter;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The class for a picture.
 */
@PublicApi
public class Picture extends AbstractPictureElement {

    /**
     * The number of the picture.
     */
    int imageNumber;

    /**
     * Set to 1 only while copy() runs, which switches appendExtraProperties and writeEmbeddedData
     * to inline output. Set to 2 by parsePictureProperty when the bytes must come from the
     * following hex text, and reset by parseText.
     */
    private transient int parseState = 0; // 0 = nothing  1 = writing   2 = reading

    /**
     * Creates the Picture of the current section.
     *
     * @param context the context containing global engine settings
     * @param sct     the section the picture is in.
     */
    Picture( final ReportContext2 context, final Section sct ) {
        super( 46, context, sct );
    }

    @Override
    public synchronized Object copy() throws ReportException {
        try {
            parseState = 1; // write the picture data inline instead of into the archive
            return super.copy();
        } finally {
            // Restored even when super.copy() throws, so a later normal save writes archive
            // entries again instead of hex.
            parseState = 0;
        }
    }

    @Override
    public double getWidthRenderingFactor() {
        // The decoder scale is applied only when a decoder exists and the context enables
        // rendering scale. For example, a width scaling factor of 0.5 with an x scale of 2 gives
        // 1.0; without a decoder the result stays 0.5.
        double factor = 1;
        if( PictureRegistry.getDecoder( this ) != null && context.isRenderingScaleEnabled() ) {
            factor = PictureRegistry.getDecoder( this ).getXScale();
        }
        return getWidthScalingFactor() * factor;
    }

    @Override
    public double getHeightRenderingFactor() {
        // Same rule as the width factor, using the decoder's y scale.
        double factor = 1;
        if( PictureRegistry.getDecoder( this ) != null && context.isRenderingScaleEnabled() ) {
            factor = PictureRegistry.getDecoder( this ).getYScale();
        }
        return getHeightScalingFactor() * factor;
    }

    /**
     * Sets a formula to resolve the location of the picture.
     *
     * @param formula The formula to set.
     */
    public void setImageLocationFormula( FormulaField formula ) {
        // The previous formula is reset before the new one is applied and stored.
        FormulaField.resetField( imageLocationFormula );
        imageLocationFormula = applyPropertyFormula( formula, 1810, "image location" );
    }

    /**
     * Returns a formula to resolve the location of the picture.
     *
     * @return the formula or <code>null</code> if none is defined.
     */
    public FormulaField getImageLocationFormula() {
        return imageLocationFormula;
    }

    /**
     * Renders through the current decoder; a missing decoder, or any Throwable thrown while
     * rendering, gives null, and the Throwable is logged.
     */
    public Image getImage() {
        com.inet.report.encode.Decoder decoder = PictureRegistry.getDecoder( this );
        if( decoder != null ) {
            try {
                return renderImage( decoder );
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }
        return null;
    }

    @Override
    void writeXml2( PrintWriter writer, int l ) {
        String indent = BaseUtils.getIndent( l );
        // The embedded data is written last inside the element, just before the closing tag, whose
        // parse handler adds an error decoder when no picture data was loaded.
        writer.print( indent
                      + "<"
                      + "Element"
                      + XmlUtils.toAttribute( "type", getTypeAsString() )
                      + getXmlAttributes()
                      + ">\n" );
        writeCommonProperties( writer, l + 1, Element.DEFAULT_PROPERTIES );
        writeBorderProperties( writer, l + 1, Element.DEFAULT_PROPERTIES );
        writeXml( writer, l + 1 );
        writeHyperlinkProperties( writer, l + 1 );
        writeEmbeddedData( writer );
        writer.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    void appendExtraProperties( StringBuilder xml, int l ) {
        // Entries are named from the picture number, so 7 gives "7.png"; parsePictureProperty
        // reads the number back from the text before the first dot.
        String fileName = this.imageNumber + ".png";
        String p = BaseUtils.getIndent( l );
        xml.append( p + "<" );
        xml.append( ReportElementType.Reference.name() );
        XmlUtils.appendAttribute( xml, "value", fileName );
        // During copy the engine's identity hash is written as type. This lets
        // parsePictureProperty tell a read-back into the same engine, which uses the archive, from
        // one into another engine, which reads the inline hex.
        if( parseState == 1 ) {
            XmlUtils.appendAttribute( xml, "type", String.valueOf( System.identityHashCode( getEngine() ) ) );
        }
        xml.append( "/>\n" );
    }

    private void writeEmbeddedData( PrintWriter writer ) {
        try {
            com.inet.report.encode.Decoder decoder = PictureRegistry.getDecoder( this );
            // Without a decoder the bytes of an error decoder are written, so the output still
            // carries picture data.
            if( decoder == null ) {
                decoder = new com.inet.report.encode.ErrorDecoder( "Picture not found" );
            }
            byte[] data = decoder.getData();
            String fileName = this.imageNumber + ".png";
            // There are three targets: inline hex during copy, a main archive entry when no
            // sub-report copy is active, and otherwise an entry under the sub-report copy id.
            // Archive entries are added only once per file name.
            if( parseState == 1 ) {
                writer.write( "<" + ReportElementType.TextData.name() + ">" );
                writer.write( toHex( data ) );
                writer.write( "</" + ReportElementType.TextData.name() + ">" );
            } else if( context.subReportCopyId == 0 ) {
                if( !ReportWriter.containsEntry( context.getEngine(), fileName ) ) {
                    ByteArrayInputStream bais = new ByteArrayInputStream( data );
                    ReportWriter.addEntry( context.getEngine(), fileName, bais );
                }
            } else {
                if( !ReportWriter.containsSubEntry( context.getEngine(), context.subReportCopyId, fileName ) ) {
                    ByteArrayInputStream bais = new ByteArrayInputStream( data );
                    ReportWriter.addSubEntry( context.getEngine(), context.subReportCopyId, fileName, bais );
                }
            }
        } catch( Exception ex ) {
            // Failures while fetching or storing the data are logged, not thrown, so the closing
            // tag is still written.
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Each signed byte is shifted by 128 into 0..255 and written as two lowercase hex digits: -128
     * gives "00", 0 gives "80", 127 gives "ff". Values below 16 get a leading zero.
     */
    private String toHex( byte[] data ) {
        StringBuilder result = new StringBuilder( data.length * 2 );
        for( int i = 0; i < data.length; i++ ) {
            String hex = Integer.toHexString( data[i] + 128 );
            if( hex.length() == 1 ) {
                result.append( '0' );
            }
            result.append( hex );
        }
        return result.toString();
    }

    /**
     * Inverse of toHex: each pair of digits is parsed and shifted back by 128, so "80" gives 0.
     * The text is expected to have the even length toHex produces.
     */
    private byte[] fromHex( String text ) {
        byte[] data = new byte[ text.length() / 2 ];
        for( int i = 0; i < text.length(); i += 2 ) {
            byte value = (byte)( Integer.parseInt( text.substring( i, i + 2 ), 16 ) - 128 );
            data[ i / 2 ] = value;
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void loadAttribute( final int attribute, final String value ) {
        // Attribute 214 carries the picture number; -1 asks Section.createPictureNumber for a
        // fresh number instead.
        switch( attribute ) {
            case 214:
                imageNumber = Integer.parseInt( value );
                if( imageNumber == -1 ) {
                    imageNumber = Section.createPictureNumber( context );
                }
                break;
            default:
                super.loadAttribute( attribute, value );
        }
    }

    /** {@inheritDoc} */
    @Override
    public NodeParser parseElement( ReportElementType elementType, String name, Attributes attributes,
            Map<String, Object> datPairs ) throws FatalParserException {
        // Common, border and hyperlink properties go to the superclass and picture properties to
        // parsePictureProperty; any other or null type yields no child parser.
        NodeParser node = null;
        if( elementType != null ) {
            switch( elementType ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    node = super.parseElement( elementType, name, attributes, datPairs );
                    break;
                case PictureProperties:
                    node = parsePictureProperty( elementType, name, attributes, datPairs );
                    break;

                default:
                    break;
            }
        }
        return node;
    }

    private NodeParser parsePictureProperty( ReportElementType elementType, String name, Attributes attributes,
            Map<String, Object> datPairs ) throws FatalParserException {
        if( ReportElementType.Reference.name().equals( name ) ) {
            String value = attributes.getValue( "value" );
            String type = attributes.getValue( "type" );
            // A missing type means normally saved XML, and a type matching this engine's identity
            // hash means a copy into the same engine, so the archive can supply the bytes. Any
            // other type sets parseState 2 so parseText reads the inline hex.
            if( type == null || type.equals( String.valueOf( System.identityHashCode( getEngine() ) ) ) ) {
                // For example, "12.png" gives picture number 12.
                this.imageNumber = Integer.parseInt( value.substring( 0, value.indexOf( '.' ) ) );
                String embeddingName = "embedding " + this.imageNumber;
                ReportArchive archive = (ReportArchive)datPairs.get( "KEY_RF_READER" );
                // Without an archive reader the bytes can only come from inline hex text.
                if( archive == null ) {
                    this.parseState = 2;
                    return null;
                }
                byte[] data = null;
                if( context.subReportCopyId == 0 ) { // don't copy anything
                    data = archive.getPicture( value );
                } else {
                    // A sub-report id passed in the data pairs takes precedence over the context's
                    // copy id.
                    Integer subId = (Integer)datPairs.get( "KEY_COPY_SUB_ID" );
                    if( subId != null ) {
                        data = archive.getSubPicture( value, subId.intValue() ); // copy sub report
                    } else {
                        data = archive.getSubPicture( value, context.subReportCopyId ); // copy sub report
                    }
                }
                com.inet.report.encode.Decoder p = null;
                if( data != null ) {
                    // When the archive has no data, p stays null but is still registered;
                    // parseEndElement then replaces it with an error decoder.
                    p = DecoderFactory.getDecoder( data, 0, data.length );
                }
                // Renumbering keeps two pictures read with the same number from overwriting each
                // other's embedding.
                if( context.getEmbeddings().containsKey( embeddingName ) ) {
                    // the name is already in use, assign a new picture number
                    this.imageNumber = Section.createPictureNumber( context );
                    embeddingName = "embedding " + this.imageNumber;
                }
                context.getEmbeddings().put( embeddingName, p );
            } else {
                this.parseState = 2;
            }
        } else if( ReportElementType.PropertyFormula.name().equals( name ) ) {
            // A property formula is parsed without the data pairs, assigned to its property and
            // returned, so it parses its own nested content.
            FormulaField field = (FormulaField)super.parseElement( elementType, name, attributes, null );
            if( field != null ) {
                assignFormula( field );
                return field;
            }
        } else if( name != null ) {
            // Any other named tag is loaded as a simple attribute from its value.
            loadNamedAttribute( name, attributes.getValue( "value" ) );
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void parseText( String text, Map<String, Object> datPairs ) {
        // Only text arriving while parseState is 2 is taken as picture bytes, and it always gets a
        // fresh picture number. The finally block resets the state even if decoding fails.
        if( this.parseState == 2 ) {
            try {
                byte[] data = fromHex( text );
                com.inet.report.encode.Decoder p = DecoderFactory.getDecoder( data, 0, data.length );
                this.imageNumber = Section.createPictureNumber( context );
                String embeddingName = "embedding " + this.imageNumber;
                context.getEmbeddings().put( embeddingName, p );
            } finally {
                this.parseState = 0;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void parseEndElement( ReportElementType elementType, String name, Map<String, Object> datPairs ) throws FatalParserException {
        // Runs when the whole element ends, after any archive or inline data was handled.
        if( ReportElementType.Element.name().equals( name ) ) {
            // no picture data was loaded, then add an error decoder.
            String embeddingName = "embedding " + this.imageNumber;
            com.inet.report.encode.Decoder p = (com.inet.report.encode.Decoder)context.getEmbeddings().get( embeddingName );
            if( p == null ) {
                context.getEmbeddings().put( embeddingName,
                        new com.inet.report.encode.ErrorDecoder( "Picture not found" ) );
            }
        }
    }

    @Override
    public com.inet.report.encode.PictureMetaData createPictureMetaData() {
        // The decoder itself is returned as the meta data.
        return PictureRegistry.getDecoder( this );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Pictures have no child components; callers get null, not an empty list.
        return null;
    }

}
