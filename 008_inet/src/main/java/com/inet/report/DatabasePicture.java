package com.inet.report;

import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.awt.Image;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A picture element whose image is read from binary database data.
 */
public class DatabasePicture extends AbstractPictureElement {

    /** Width factor of the last decoded image. */
    private double widthScalingFactor = 1;

    /** Height factor of the last decoded image. */
    private double heightScalingFactor = 1;

    /** Cached decoded image data. Can be null. */
    private DecodedImage decodedPicture;

    /**
     * only for internal use.
     */
    DatabasePicture( ReportContext2 reportContext, Section parent ) {
        // The type code 48 is passed on to the superclass unchanged.
        super( 48, reportContext, parent );
    }

    /**
     * Decodes an image from the given data.
     * 
     * @param data the image data, can be null
     * @param accurateImage if true a placeholder image is returned if no image can be decoded
     * @return the image, a placeholder image or null
     */
    public Image getImage( final byte[] data, final boolean accurateImage ) {

        // try to create the image
        final DecodedImage decodedPicture = data != null ? ImageDecoder.decode( data, 0, data.length ) : null;

        // set the factors
        if( decodedPicture != null ) {
            // These fields keep the factors of the most recent successful decode; they are not
            // reset when decoding fails, so a later failure leaves the previous factors in place.
            this.widthScalingFactor = decodedPicture.getWidthFactor();
            this.heightScalingFactor = decodedPicture.getHeightFactor();

            // load the picture
            try {
                // A decode that succeeded can still fail here; the error is logged and the method
                // falls through to the placeholder branch rather than propagating.
                return decodedPicture.createImage();
            } catch( Exception e ) {
                BaseUtils.error( e );
            }
        }
        // create a placeholder image
        return accurateImage ? ImageDecoder.createPlaceholder( "", width / 15, height / 15 ) : null;
    }

    /**
     * Decodes an image from the given data.
     * 
     * @param data the image data, can be null
     * @param accurateImage if true a placeholder image with a message is returned if no image can be decoded
     * @return the image, a placeholder image or null
     */
    public static Image getImageStatic( final byte[] data, final boolean accurateImage ) {

        // try to create the image
        final DecodedImage decodedPicture = data != null ? ImageDecoder.decode( data, 0, data.length ) : null;

        // load it
        if( decodedPicture != null ) {
            // Unlike getImage, this static variant touches no instance state, so the scaling
            // factors stay untouched.
            try {
                return decodedPicture.createImage();
            } catch( Exception e ) {
                BaseUtils.error( e );
            }
        }

        // create a placeholder image
        final String placeholderMessageKey = data == null ? "UnknownBlobData" : "UnknownBlobData";
        // Both branches of the key choice give the same key, so a null array and undecodable bytes
        // get the same message.
        final String placeholderMessage = Engine.sharedMessages.getMsg( placeholderMessageKey );
        // The static placeholder has a fixed 200 by 100 size because there is no element size to
        // derive it from.
        return accurateImage ? ImageDecoder.createPlaceholder( placeholderMessage, 200, 100 ) : null;
    }

    /**
     * Gets the width factor for rendering, including the factor of the decoded image if enabled.
     * 
     * @return the width rendering factor
     */
    public double getWidthRenderingFactor() {
        // Without a decoded picture, or with image resolution disabled, the result is just the
        // stored scaling factor; for example 2.0 times an image factor of 0.5 gives 1.0 when
        // enabled.
        double factor = 1;
        if( getDecodedPicture() != null && engine.isUseImageResolution() ) {
            factor = getDecodedPicture().getWidthFactor();
        }
        return getWidthScalingFactor() * factor;
    }

    /**
     * Gets the height factor for rendering, including the factor of the decoded image if enabled.
     * 
     * @return the height rendering factor
     */
    public double getHeightRenderingFactor() {
        // Same rule as the width: the image height factor only applies when both a decoded picture
        // exists and image resolution is enabled.
        double factor = 1;
        if( getDecodedPicture() != null && engine.isUseImageResolution() ) {
            factor = getDecodedPicture().getHeightFactor();
        }
        return getHeightScalingFactor() * factor;
    }

    /**
     * @return the decodedPicture
     */
    DecodedImage getDecodedPicture() {
        return decodedPicture;
    }

    /**
     * @param decodedPicture the decodedPicture to set
     */
    void setDecodedPicture( final DecodedImage decodedPicture ) {
        this.decodedPicture = decodedPicture;
    }

    //CSOFF:
    /**
	 * {@inheritDoc}
	 */
    @Override
    void writeXml( final PrintWriter pw, final int indent ) {
        String zl = BaseUtils.getIndent( indent );
        final String attsName = "type";
        final String item = "Element";
        int newindent = indent + 1;
        pw.print( zl + "<" + item + XmlWriter.attribute( attsName, getTypeAsString() ) + getXmlAttributes() + ">\n" );

        // check if we have a field parameter -> overwrite
        if( field != null && nested ) {
            // Only nested output sets the flag to true here; writeXmlAlt always sets it to false,
            // so the flag reflects the last writer used.
            field.nestedOutput = true;
        }

        //IDE: write all properties
        writeCommonProperties( pw, newindent, Element.DEFAULT_PROPERTIES );
        writeBorderProperties( pw, newindent, Element.DEFAULT_PROPERTIES );
        writeHyperlinkProperties( pw, newindent );
        writePictureProperties( pw, newindent );
        if( field != null ) {
            StringBuffer tmp = new StringBuffer();
            // The reference is written into a buffer first and then printed, because
            // writeReference appends to a StringBuffer rather than to the writer.
            XmlWriter.writeReference( tmp, newindent, field, "field" );
            pw.print( tmp );
        }

        pw.print( zl + "<" + "/" + item + ">\n" );
    }
    //CSON:

    /**
	 * {@inheritDoc}
	 */
    @Override
    void writeXmlAlt( PrintWriter pw, int indent ) {
        String zl = BaseUtils.getIndent( indent );
        final String attsName = "type";
        final String item = "Element";
        int newindent = indent + 1;
        pw.print( zl + "<" + item + XmlWriter.attribute( attsName, getTypeAsString() ) + getXmlAttributes() + ">\n" );

        // check if we have a field parameter -> overwrite
        if( field != null ) {
            // The alternate format always forces non-nested output of the field, regardless of the
            // nested setting.
            field.nestedOutput = false;
        }

        //IDE: write all properties
        writeCommonPropertiesAlt( pw, newindent, Element.DEFAULT_PROPERTIES );
        writeBorderPropertiesAlt( pw, newindent, Element.DEFAULT_PROPERTIES );
        writeHyperlinkPropertiesAlt( pw, newindent );
        writePicturePropertiesAlt( pw, newindent );
        if( field != null ) {
            StringBuffer tmp = new StringBuffer();
            XmlWriter.writeReferenceAlt( tmp, newindent, field, "field" );
            pw.print( tmp );
        }

        pw.print( zl + "<" + "/" + item + ">\n" );
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public NodeParser parseElement( final ReportElement tag, final String uri, final Attributes attrs, final Map inits )
            throws ElementParseException {
        if( tag != null ) {
            switch( tag ) {
                case CommonProperties :
                case BorderProperties :
                case HyperlinkProperties :
                    return super.parseElement( tag, uri, attrs, inits );
                case PictureProperties :
                    // Picture properties are read from the single "value" attribute; a missing
                    // attribute leaves the current property unchanged.
                    final String name = attrs.getValue( "value" );
                    if( name != null ) {
                        setPropertyValue( uri, name );
                    }
                    return null;
                default :
                    // skip it;
            }
        }
        // Tags not handled above fall through to here and are matched again by their uri name.
        ReportElement uriTag = ReportElement.fromName( uri );
        switch( uriTag ) {
            case Reference :
                final String type = attrs.getValue( "type" );
                // Unboxing here throws a NullPointerException if the type attribute is missing or
                // not a known reference type.
                int intType = XmlWriter.REFERENCE_TYPES.get( type );
                switch( intType ) {
                    case 13 :
                    case 14 :
                    case 17 :
                        // Reference types 13, 14 and 17 need a value; without one parsing of the
                        // element stops with an exception.
                        if( attrs.getValue( "value" ) == null ) {
                            throw new ElementParseException( uri, attrs, "Reference: value is empty ", 0 );
                        }
                        try {
                            Field f = Fields.createField( attrs, engine );
                            if( f != null ) {
                                field = f;
                            }
                        } catch( Exception e ) {
                            // A field that cannot be created is only logged, and any field set
                            // earlier is kept.
                            BaseUtils.warning( e );
                        }
                        break;
                    default :
                        break;
                }
                break;
            default :
                break;
        }
        // default case: don't know how to handle the data.
        return null;
    }

}
