package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.PictureMetaData;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RfFileStore;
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
 * represent an embedded picture in the report.
 */
@PublicApi
public class Picture extends AbstractPictureElement {

    /** number identifying picture */
    int imageNumber;
    
    /**
     * 0 means idle, 1 means writing XML for copy(), 2 means reading a picture whose bytes arrive
     * as hex text.
     */
    private int state = 0;

    /**
     * create a new Picture object
     *
     * @param context
     *            the context of the report containing the object
     * @param parentSection
     *            the section that includes this object
     */
    Picture( final ReportContext context, final Section parentSection ) {
        // Type code 46 is passed to the base element.
        super( 46, context, parentSection );
    }

    /**
     * Returns a copy of this picture in binary format.
     *
     * @return a copy of this picture in binary format.
     */
    @Override
    public synchronized Object copy() throws ReportException {
        try {
            // With state 1, writeElement inlines the image bytes as hex instead of storing them in
            // the file store, so the copy is self-contained.
            state = 1; // write xml
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter( bos, "UTF8" );
            PrintWriter pw = new PrintWriter( osw );
            writeElement( pw, 0 );
            pw.flush();
            return bos.toByteArray();
        } catch( IOException e ) {
            throw new ReportIOException( e );
        } finally {
            // Resets even on failure, so later saves go to the file store again.
            state = 0;
        }
    }

    /**
     * This method returns a factor to scale this picture. The scaling is viewer specific and depend on the graphic
     * device and resolution.
     *
     * @return the factor to scale the picture in width
     */
    @Override
    public double getWidthRenderingFactor() {
        double dpiFactor = 1.0;
        // The decoder's resolution scale applies only when the context enables it; otherwise the
        // factor is the plain width scaling factor.
        if( PictureUtil.getEmbeddedDecoder( this ) != null && context.isResolutionScalingEnabled() ) {
            dpiFactor = PictureUtil.getEmbeddedDecoder( this ).getResolutionScaleX();
        }
        return getWidthScalingFactor() * dpiFactor;
    }

    /**
     * This method returns a factor to scale this picture. The scaling is viewer specific and depend on the graphic
     * device and resolution.
     *
     * @return the factor to scale the picture in height
     */
    @Override
    public double getHeightRenderingFactor() {
        double dpiFactor = 1.0;
        if( PictureUtil.getEmbeddedDecoder( this ) != null && context.isResolutionScalingEnabled() ) {
            dpiFactor = PictureUtil.getEmbeddedDecoder( this ).getResolutionScaleY();
        }
        return getHeightScalingFactor() * dpiFactor;
    }

    /**
     * Sets the formula for the image location. The previous formula is released.
     *
     * @param newFormula
     *            the formula field to assign to this picture
     */
    public void setImageLocationFormula( final FormulaField newFormula ) {
        FormulaField.release( imageLocationFormula ); // free old formula field
        imageLocationFormula = bindFormula( newFormula, 1810, "image location" );
    }

    /**
     * get the formula field for the image location. Returns null if no formula field exists.
     *
     * @return the formula field or null.
     */
    public FormulaField getImageLocationFormula() {
        return imageLocationFormula;
    }

    /**
     * return an AWT Image object that contains this picture. May return null if picture is null or not a supported
     * image format
     *
     * @return an AWT Image object of this picture
     */
    public Image getImage() {
        EncodedPicture decoder = PictureUtil.getEmbeddedDecoder( this );
        if( decoder != null ) {
            try {
                return renderImage( decoder );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
                return null;
            }
        }

        return null;
    }

    /**
     * Write all embedding tags to a printwriter
     *
     * @param output
     *            the outputwriter for the report tags
     * @param level
     *            the ident level
     */
    @Override
    void writeElement( final PrintWriter output, final int level ) {
        String ident = BaseUtils.getIndent( level );
        output.print( ident + '<' + "Element"
                      + XmlUtils.attribute( "type", getTypeAsString() )
               + getExtraAttributes() + ">\n" );

        writeCommonProperties( output, level + 1, Element.DEFAULT_OUTPUT );
        writeBorderProperties( output, level + 1, Element.DEFAULT_OUTPUT );
        /*
         * print out embedding tags
         */
        writePictureProperties( output, level + 1 );
        writeHyperlinkProperties( output, level + 1 );
        saveImage(output);
        output.print( ident + '<' + "/" + "Element" + ">\n" );
    }

    @Override
    void appendBaseProperties(StringBuilder stringBuilder, int level) {
        String imageName = imageNumber + ".png";
        // Store the image as embedded element in the rpt
        String ident = BaseUtils.getIndent(level);
        stringBuilder.append(ident + '<');
        stringBuilder.append(XMLTag.Reference.name());
        XmlUtils.appendAttribute(stringBuilder, "value", imageName);

        // While copying, the reference is tagged with this engine's identity hash, so on paste the
        // same engine can resolve the stored image and another engine falls back to the inline hex
        // data.
        if (state == 1) {
            XmlUtils.appendAttribute(stringBuilder,"type", String.valueOf(System.identityHashCode(getEngine())));
        }

        stringBuilder.append("/>" + "\n");
    }

    private void saveImage( final PrintWriter output ) {
        // save embedding
        try {
            EncodedPicture decoder = PictureUtil.getEmbeddedDecoder( this );
            if( decoder == null ) {
                // A missing picture is saved as an error placeholder so the element still gets
                // image data.
                decoder = new ErrDecoder( "Picture not found" );
            }
            byte[] pictureBytes = decoder.getBuffer();
            String imageName = imageNumber + ".png";
            // The copy path writes inline hex. Otherwise the image goes to the store once per
            // name, under the engine alone for context id 0 or under the engine and id.
            if( state == 1 ) {
                output.write( "<" + XMLTag.TextData.name() + ">" );
                output.write( toHex( pictureBytes ) );
                output.write( "</" + XMLTag.TextData.name() + ">" );
            } else if( context.id == 0 ) {
                if( !RfFileStore.contains( context.getEngine(), imageName ) ) {
                    ByteArrayInputStream imageStream = new ByteArrayInputStream( pictureBytes );
                    RfFileStore.store( context.getEngine(), imageName, imageStream );
                }
            } else {
                if( !RfFileStore.contains( context.getEngine(), context.id, imageName ) ) {
                    ByteArrayInputStream imageStream = new ByteArrayInputStream( pictureBytes );
                    RfFileStore.store( context.getEngine(), context.id, imageName, imageStream );
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Each byte is shifted by +128 into 0..255 and written as two hex digits; for example byte
     * -128 becomes "00" and 127 becomes "ff".
     */
    private String toHex( byte[] buffer ) {
        StringBuilder buf = new StringBuilder( buffer.length * 2 );
        for( int i = 0; i < buffer.length; i++ ) {
            String hex = Integer.toHexString( buffer[i] + 128 );
            if( hex.length() == 1 ) {
                buf.append( '0' );
            }
            buf.append( hex );
        }
        return buf.toString();
    }

    /**
     * Reverses toHex: every two hex digits minus 128 give one byte. The length is expected to be
     * even.
     */
    private byte[] fromHex( String value ) {
        byte[] buf = new byte[value.length() / 2];
        for( int i = 0; i < value.length(); i += 2 ) {
            byte b = (byte)( Integer.parseInt( value.substring( i, i + 2 ), 16 ) - 128 );
            buf[i / 2] = b;
        }
        return buf;
    }

    @Override
    final void applyParsedProperty(final int i, final String value) {
        switch(i) {
            case 214:
                imageNumber = Integer.parseInt( value );
                // An image number of -1 asks for a new embedding id from the section.
                if( imageNumber == -1 ) {
                    // assign a fresh embedding id
                    imageNumber = Section.nextEmbeddingId( context );
                }
                break;
            default:
                super.applyParsedProperty( i, value );
                break;
        }
    }

    @Override
    public NodeParser parseElement(XMLTag tag, String sub, Attributes atts, Map<String,Object> arg) throws FatalParserException {
        // Parse image properties
        NodeParser parser = null;
        if (tag != null) {
            switch (tag) {
                case PictureProperties:
                    parser = parsePictureProperty(tag, sub, atts, arg);
                    break;
                case BorderProperties:
                case HyperlinkProperties:
                case CommonProperties:
                    parser = super.parseElement(tag, sub, atts, arg);
                    break;
                default:
            }
        }
        return parser;
    }

    private NodeParser parsePictureProperty(XMLTag parent, final String tag, final Attributes atts, Map<String,Object> arg)
            throws FatalParserException {
        if (XMLTag.Reference.name().equals(tag)) {
            String ref = atts.getValue("value");
            String actualEngine = atts.getValue("type");
            // A reference with no type, or with this engine's hash, is loaded from the reader. A
            // reference from another engine sets state 2 so the hex text that follows is decoded
            // instead.
            if (actualEngine == null || actualEngine.equals(String.valueOf(System.identityHashCode(getEngine())))) {
                imageNumber = Integer.parseInt(ref.substring(0, ref.indexOf('.')));
                String picKey = "embedding " + imageNumber;
                RFReader rfreader = (RFReader)arg.get("KEY_RF_READER");
                // Without a reader the bytes can't be fetched, so the picture waits for inline hex
                // text.
                if (rfreader == null) {
                    state = 2;
                    return null;
                }
                EncodedPicture decoder = null;
                byte[] pictureBytes = null;
                if( context.id == 0 ) {
                    pictureBytes = rfreader.getImage( ref );
                } else {
                    // A copy sub id given by the caller takes precedence over the context id when
                    // looking up the image.
                    Integer copyNumber = (Integer) arg.get( "KEY_COPY_SUB_ID" );
                    if( copyNumber != null ) {
                        pictureBytes = rfreader.getImage( ref, copyNumber );
                    } else {
                        pictureBytes = rfreader.getImage( ref, context.id );
                    }
                }

                if(pictureBytes != null) {
                    decoder = DecoderFactory.getDecoder(pictureBytes,0,pictureBytes.length);
                }
                // A clash with an existing embedding key gets a fresh id so an image already
                // loaded isn't overwritten.
                if (context.getEmbeddings().containsKey(picKey)) {
                    // key already in use: take a new id
                    imageNumber = Section.nextEmbeddingId(context);
                    picKey = "embedding " + imageNumber;
                }
                context.getEmbeddings().put(picKey,decoder);
                return null;
            }
            state = 2;
        } else if (XMLTag.PropertyFormula.name().equals(tag)) {
            FormulaField formula = (FormulaField)super.parseElement(parent,tag,atts,null);
            if (formula != null) {
                assignFormula(formula);
                return formula;
            }
        } else if (tag != null){
            String value = atts.getValue("value");
            applyAttribute(tag,value);
        }
        return null;
    }

    @Override
    public void parseText(String text, Map<String,Object> arg) {
        // Acts only after a reference asked for inline data; the state returns to 0 even if
        // decoding throws.
        if (state == 2) {
            try {
                byte[] pictureBytes = fromHex( text );
                EncodedPicture decoder = DecoderFactory.getDecoder(pictureBytes,0,pictureBytes.length);
                imageNumber = Section.nextEmbeddingId( context );
                String picKey = "embedding " + imageNumber;
                context.getEmbeddings().put( picKey, decoder );
            } finally {
                state = 0;
            }
        }
    }

    @Override
    public void parseEndElement(XMLTag parent, String tag, Map<String,Object> arg) throws FatalParserException {
        // When the element closes, a missing decoder is replaced by an error placeholder so later
        // lookups find an entry.
        if (XMLTag.Element.name().equals(tag)) {
            String picKey = "embedding " + imageNumber;
            EncodedPicture decoder = (EncodedPicture)context.getEmbeddings().get(picKey);
            if (decoder == null) {
                context.getEmbeddings().put(picKey,new ErrDecoder("Picture not found"));
            }
        }
    }

    @Override
    public PictureMetaData createPictureMetaData() {
        return PictureUtil.getEmbeddedDecoder(this);
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
