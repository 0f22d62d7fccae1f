/*
 * Emits RTF picture groups for report images: bitmaps as JPEG or PNG blips through writePicture
 * and writeShapePicture, and images rendered as EMF or WMF metafiles through writeImage. Every
 * picture group starts with picStart, the source size, optional goal sizes, a format tag and the
 * hex-encoded bytes from toHex. The finished group is appended to the document through addObject,
 * or, when layoutInCell is set and setOutputStream supplied a stream, closed and copied into that
 * stream. imageCache, keyed by caller strings, lets later calls with the same key reuse the bitmap
 * bytes embedded earlier. writeShapePicture opens an RtfShapeWriter shape and its pib property
 * before delegating to writePicture, then closes both groups.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.encode.ImageVectorEncoder;
import com.inet.report.encode.PathEncoder;
import com.inet.report.encode.WmfEncoder;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.util.HashMap;

/**
 * Writes pictures into RTF file.
 */
public class RtfPictureWriter {

    /**
     * Closes a picture group and ends the paragraph; it follows picture data whenever the
     * document, not the external stream, receives it.
     */
    static final byte[] parEnd = BaseUtils.getBytes( "}\\par" );

    /**
     * Like parEnd plus \pard, which resets paragraph formatting; writeImage uses it after opening
     * its own paragraph.
     */
    static final byte[] parPardEnd = BaseUtils.getBytes( "}\\par\\pard" );

    /**
     * An integer width must follow directly, then picHeightTag and the height.
     */
    static final byte[] picStart = BaseUtils.getBytes( "{\\pict\\picw" );

    static final byte[] picHeightTag = BaseUtils.getBytes( "\\pich" );

    /**
     * Each format tag ends with a newline, so the hex data starts on its own line.
     */
    static final byte[] wmfTag = BaseUtils.getBytes( "\\wmetafile8\n" );

    static final byte[] jpegTag = BaseUtils.getBytes( "\\jpegblip\n" );

    static final byte[] pngTag = BaseUtils.getBytes( "\\pngblip\n" );

    static final byte[] emfTag = BaseUtils.getBytes( "\\emfblip\n" );

    static final byte[] boxBorderTag = BaseUtils.getBytes( "\\box\\brdrs\\brdrw" );

    private static boolean verbose = true;

    /**
     * Receives finished objects through addObject and supplies the layout and writer used for
     * positioning and defaults.
     */
    private RtfDocument writer;

    /**
     * Entries are added only if the key is absent and never removed here, so the first bytes
     * stored for a key are kept.
     */
    private HashMap<String, byte[]> imageCache;

    /**
     * Used only while layoutInCell is true; otherwise picture data goes to the document.
     */
    private MemoryStream pictStream;

    private boolean layoutInCell;

    /**
     * Starts with an empty cache and layoutInCell false, so output goes to the document until both
     * setLayoutInCell(true) and setOutputStream are called.
     */
    RtfPictureWriter( RtfDocument writer ) {
        this.writer = writer;
        this.imageCache = new HashMap<String, byte[]>();
        this.layoutInCell = false;
    }

    /**
     * optionally use external MemoryStream
     *
     * @param pictStream optional external MemoryStream
     */
    void setOutputStream( MemoryStream pictStream ) {
        // May be null; a null stream makes writePictureData fall back to the document even when
        // layoutInCell is set.
        this.pictStream = pictStream;
    }

    /**
     * Sets whether the picture data is written into the external stream.
     */
    void setLayoutInCell( boolean flag ) {
        this.layoutInCell = flag;
    }

    /**
     * Writes a picture inside of a picture shape with an optional hyperlink.
     */
    void writeShapePicture(Image img, byte[] imageData, String key, int[] picBounds, int[] scaleBounds, BorderStyle wrapStyle, String fileUrl) {
        // The shape header is registered before the picture is written, so document order is shape
        // properties, picture data, then closing braces.
        MemoryStream str = new MemoryStream();
        writer.addObject( 0, str );
        RtfShapeWriter shp = new RtfShapeWriter( picBounds[0], picBounds[1], picBounds[2], picBounds[3], wrapStyle, writer, str );
        // picBounds holds x, y, width and height; the shape constructor turns width and height
        // into right and bottom edges.
        shp.writeShape( 75 );
        // {\sp{\sn pibFlags}{\sv 2}}
        str.write( BaseUtils.getBytes( "{\\sp{\\sn pibFlags}{\\sv 2}}" ) );
        str.write( BaseUtils.getBytes( "{\\sp{\\sn fRecolorFillAsPicture}{\\sv 0}}" ) );
        str.write( BaseUtils.getBytes( "{\\sp{\\sn fUseShapeAnchor}{\\sv 0}}" ) );
        str.write( BaseUtils.getBytes( "{\\sp{\\sn fBackground}{\\sv 1}}" ) );

        // Adds a hyperlink property only when fileUrl is non-null.
        shp.writeButtonLink( fileUrl );

        // The picture group written next becomes the value of the pib property.
        str.write( BaseUtils.getBytes( "{\\sp{\\sn pib}{\\sv " ) );

        // With inshape false, writePicture emits no paragraph or position codes, and the pib value
        // and property are closed after the picture.
        boolean inshape = false;
        if( inshape ) {
            str.write( BaseUtils.getBytes( "\n}}" ) );
        }
        writePicture( img, imageData, key, scaleBounds, inshape );
        if( !inshape ) {
            writer.addObject( 0, BaseUtils.getBytes( "\n}}" ) );
        }
        // Closes the shpinst and shp groups opened by writeShape.
        writer.addObject( 0, BaseUtils.getBytes( "\n}}" ) );
    }

    /**
     * Writes the picture as JPEG or PNG data. The original data is used if it is available,
     * else a PNG is created from the image.
     */
    void writePicture( Image img, byte[] imageData, String key, int[] bounds, boolean inshape ) {
        // Collects optional position codes and the picture group; writePictureData hands it to the
        // document or the external stream.
        MemoryStream stream = new MemoryStream();

        // A null image writes nothing, not even cached bytes.
        if( img != null ) {
            if( inshape ) {
                stream.write( RtfTextWriter.paragraphStartCode );
                ((RtfLayout)writer.getLayout()).getSectionWriter().writePosition( stream, bounds[0], bounds[1], bounds[2], bounds[3], true, false );
                // For bounds[3] = 300 the value is 20, which is below 48, so a font size of 20 is
                // written; 720 gives 48 and no size.
                if( bounds[3] / 15 < 48 ) {
                    stream.write( RtfTextWriter.fontSizeCode );
                    stream.writeIntAsString( bounds[3] / 15 );
                }
                stream.write( '\n' );
            }
            boolean encodePng = true;
            byte[] pBuffer = null;

            // Source dimensions come from the Image, not the encoded bytes; AWT returns -1 while a
            // size is not yet known.
            int imageW = img.getWidth( ImageUtils.OBSERVER );
            int imageH = img.getHeight( ImageUtils.OBSERVER );

            // The cache is consulted first, but explicit imageData overrides any cached bytes.
            if( key != null ) {
                pBuffer = imageCache.get( key );
            }

            if( imageData != null ) {
                pBuffer = imageData;
            }

            // Only JPEG and PNG bytes are embedded unchanged; any other format falls through to
            // PNG encoding.
            if( pBuffer != null ) {
                if( isJpeg( pBuffer ) ) {
                    writePictureData( jpegTag, imageW, imageH, bounds[2], bounds[3], pBuffer, stream );
                    encodePng = false;
                } else if( isPng( pBuffer ) ) {
                    writePictureData( pngTag, imageW, imageH, bounds[2], bounds[3], pBuffer, stream );
                    encodePng = false;
                }
            }

            if( encodePng ) {
                // if no usable original data is available create a PNG from the given image
                if( pBuffer == null || !isPng( pBuffer ) ) {
                    pBuffer = ImageEncoder.encodePng( img );
                }

                // If encoding yields null, no picture is written for this image.
                if( pBuffer != null ) {
                    writePictureData( pngTag, imageW, imageH, bounds[2], bounds[3], pBuffer, stream );
                }
            }

            // Caches the bytes actually embedded, including a freshly encoded PNG, so a later call
            // with the same key and no imageData skips encoding.
            if( key != null && pBuffer != null && !imageCache.containsKey( key ) ) {
                imageCache.put( key, pBuffer );
            }
        }
    }

    private boolean isJpeg( byte[] data ) {
        // Compares with the JPEG start-of-image marker FF D8; masking with 0xFF is needed because
        // Java bytes are signed.
        if( data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 ) {
            return true;
        }
        return false;
    }

    private boolean isPng( byte[] data ) {
        // Compares with the first four bytes of the PNG file signature.
        if( data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47 ) {
            return true;
        }
        return false;
    }

    /**
     * @param imageTag the type of the picture wmfTag, jpegTag, pngTag, etc.
     * @param width source picture width
     * @param height source picture height
     * @param desiredWidth destination picture width in twips
     * @param desiredHeight destination picture height in twips
     * @param pBuffer the image data
     * @param str the stream to write to
     */
    private void writePictureData( byte[] imageTag, int width, int height, int desiredWidth, int desiredHeight, byte[] pBuffer, MemoryStream str ) {
        // Output takes the form {\pict\picwW\pichH, optional goal sizes, tag and hex; the closing
        // brace comes from either branch below.
        str.write( picStart );
        str.writeIntAsString( width );
        str.write( picHeightTag );
        str.writeIntAsString( height );
        // Goal sizes are written only when both are non-zero, so a zero in either dimension leaves
        // just picw and pich.
        if( desiredWidth != 0 && desiredHeight != 0 ) {
            str.writeASCII( "\\picwgoal" );
            str.writeIntAsString( desiredWidth );
            str.writeASCII( "\\pichgoal" );
            str.writeIntAsString( desiredHeight );
        }
        str.write( imageTag );
        str.write( toHex( pBuffer ) );

        // In cell layout the group is closed here and copied into the shared stream; otherwise
        // parEnd supplies the closing brace.
        if( layoutInCell && pictStream != null ) {
            // close now, we use stream
            str.write( '}' );
            // write to compound stream
            str.writeTo( pictStream );
        } else {
            writer.addObject( 0, str );
            writer.addObject( 0, parEnd );
        }
    }

    /**
     * Returns null for null input, so callers must check the result.
     */
    static byte[] toHex( byte[] buffer ) {
        if( buffer == null ) {
            return null;
        }
        return bytesToHex( buffer, buffer.length );
    }

    private static byte[] bytesToHex( byte[] buffer, int length ) {
        // Through toHex the length always equals buffer.length, so this guard does not trigger
        // there.
        if( length > buffer.length ) {
            return null;
        }

        // Two upper-case hex digits per byte, high nibble first: byte 0x3C becomes "3C".
        byte[] result = new byte[length * 2];

        int index = 0;
        for( int i = 0; i < length; ++i ) {
            // Masking after the shift removes sign extension: byte 0xAB is -85, shifting gives -6,
            // and & 0x0F gives 10, written as 'A'.
            byte l = (byte)((buffer[i] >> 4) & 0x0F);
            byte r = (byte)(buffer[i] & 0x0F);
            result[index++] = (byte)((l > 9) ? 'A' + (l - 10) : '0' + l);
            result[index++] = (byte)((r > 9) ? 'A' + (r - 10) : '0' + r);
        }
        return result;
    }

    /**
     * Writes the image as EMF or WMF picture.
     */
    void writeImage( Image img, int[] bounds, boolean emf, boolean attachToDocument, MemoryStream str ) {
        // Logs the problem and returns without writing anything.
        if( img == null ) {
            BaseUtils.error( "RTF Image: image == null" );
            return;
        }

        // A supplied str receives the picture and, when attached, its closing brace; a null str
        // means a new stream whose contents go to the document.
        boolean writeParInTheEnd = true;
        if( str == null ) {
            str = new MemoryStream();
            writeParInTheEnd = false;
        }

        if( attachToDocument ) {
            byte[] pictureBytes = null;
            if( verbose ) {
            }

            if( pictureBytes == null ) {
                // encodeImage already returns hex text, so the bytes go straight after the format
                // tag.
                pictureBytes = encodeImage( img, emf, bounds[2], bounds[3], false );
                if( pictureBytes == null ) {
                    BaseUtils.error( "RTF: Image can not be proceeded" );
                    return;
                }
                if( verbose ) {
                }
            }

            // A supplied stream gets no defaults, paragraph break or position codes in this
            // method.
            if( !writeParInTheEnd ) {
                RtfTextWriter.writeDefaults( str, writer.getWriter() );
                str.write( RtfTextWriter.paragraphCode );
                str.write( '\n' );
                str.write( RtfTextWriter.paragraphStartCode );
                ((RtfLayout)writer.getLayout()).getSectionWriter().writePosition( str, bounds[0], bounds[1], bounds[2], bounds[3], false, true );
                str.write( '\n' );
            }

            int imageW = img.getWidth( ImageUtils.OBSERVER );
            int imageH = img.getHeight( ImageUtils.OBSERVER );

            str.write( picStart );
            // Multiplication happens before division: a width of 100 gives 12700 / 72 = 176, and
            // 72 gives 127.
            str.writeIntAsString( imageW * 127 / 72 );
            str.write( picHeightTag );
            str.writeIntAsString( imageH * 127 / 72 );

            str.write( BaseUtils.getBytes( "\\picwgoal" ) );
            str.writeIntAsString( bounds[2] );
            str.write( BaseUtils.getBytes( "\\pichgoal" ) );
            str.writeIntAsString( bounds[3] );

            if( emf ) {
                str.write( emfTag );
            } else {
                str.write( wmfTag );
            }

            // write hex buffer
            if( writeParInTheEnd ) {
                str.write( pictureBytes );
                str.write( '}' );
            } else {
                writer.addObject( 0, str );
                writer.addObject( 0, pictureBytes );
                writer.addObject( 0, parPardEnd );
            }
        } else {
            byte[] pictureBytes = null;
            if( verbose ) {
            }

            if( pictureBytes == null ) {
                pictureBytes = encodeImage( img, emf, bounds[2], bounds[3], false );
                if( pictureBytes == null ) {
                    BaseUtils.error( "RTF: Image can not be proceeded" );
                    return;
                }
            }

            // Here the picture size derives from the target bounds, not the image pixels:
            // bounds[2] = 720 gives 1270.
            int picWidth = bounds[2] * 127 / 72;
            int picHeight = bounds[3] * 127 / 72;
            if( verbose ) {
            }
            str.write( '\n' );
            str.write( RtfTextWriter.paragraphStartCode );
            RtfTextWriter.writeDefaults( str, writer.getWriter() );
            ((RtfLayout)writer.getLayout()).getSectionWriter().writePosition( str, bounds[0], bounds[1], bounds[2], bounds[3], false, true );
            // For a height of 150 this is 150 / 15 * 2 = 20, below 24, so \afs20 is written; 180
            // gives 24 and no size.
            int i = Math.abs( bounds[3] ) / 15 * 2; // insert font size with info about row height
            if( i < 24 ) {
                str.write( BaseUtils.getBytes( "\\afs" ) );
                str.writeIntAsString( i );
            }
            str.write( '\n' );

            str.write( picStart );
            str.writeIntAsString( picWidth );
            str.write( picHeightTag );
            str.writeIntAsString( picHeight );

            str.write( BaseUtils.getBytes( "\\picwgoal" ) );
            str.writeIntAsString( bounds[2] );
            str.write( BaseUtils.getBytes( "\\pichgoal" ) );
            str.writeIntAsString( bounds[3] );

            if( emf ) {
                str.write( emfTag );
            } else {
                str.write( wmfTag );
            }

            // write hex buffer
            writer.addObject( 0, str );
            writer.addObject( 0, pictureBytes );
            writer.addObject( 0, parEnd );
        }
    }

    /* Converts an image to EMF or WMF data and returns it as hex bytes */
    private static byte[] encodeImage( Image img, boolean emf, int bounds2, int bounds3, boolean horDPIHack ) {
        // Callers get null and log their own error.
        if( img == null ) {
            BaseUtils.error( "RendererRTF writeImage: img == null" );
            return null;
        }

        byte[] imageBytes = null;

        // The EMF path traces the image into vector paths sized by the bounds; the WMF path places
        // the bitmap at the origin.
        if( emf ) {
            try {
                Object transColor = null;
                int transX = -1, transY = -1;

                ImageVectorEncoder encoder = new PathEncoder( bounds2, bounds3, horDPIHack );

                boolean oneBitTransparency = false;
                boolean startPathAtFirstPixel = false;

                // The target corner is the bounds divided by 15: bounds of 1500 by 750 give (100,
                // 50).
                int x0 = 0, y0 = 0;
                int x1 = x0, y1 = y0;
                x1 += bounds2 / 15;
                y1 += bounds3 / 15;

                int glyphXOffset = 0, glyphYOffset = 0;
                // transX and transY are -1, so both offsets are -1.
                int off3 = glyphXOffset + transX;
                int off5 = glyphYOffset + transY;

                encoder.drawImage( img, x0, y0, x1, y1, glyphXOffset, glyphYOffset, off3, off5, null, ImageUtils.OBSERVER, oneBitTransparency,
                        startPathAtFirstPixel );

                imageBytes = encoder.encode();

            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
                return null;
            }
        } else {
            WmfEncoder encoder = new WmfEncoder();
            try {
                encoder.addImage( img, 0, 0 );
                imageBytes = encoder.encode();
                encoder.close();
            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
                return null;
            }
        }

        // Hex-encoded so the result can be written directly after emfTag or wmfTag.
        return toHex( imageBytes );
    }
}
