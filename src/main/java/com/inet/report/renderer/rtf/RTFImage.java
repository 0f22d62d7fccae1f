/*
 * Writes AWT images into RTF output as hex-encoded \pict groups, either as raster pictures (JPEG
 * or PNG) through writePictureImpl and drawImageData or as EMF/WMF metafiles through
 * writePictureAsMetafileExt and encodePicture. Every picture body goes through getHexImage before
 * it is written. Output goes either into the imageStream field when it is set (by setStream, or
 * briefly by writePictureByPara) or is appended to the writer with addObject(0, ...). Raster bytes
 * are cached per key in key2ImageData, so a later call with the same key and no imageData reuses
 * them. isCrossTab only matters while imageStream is set.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.encode.EMFEncoder;
import com.inet.report.encode.MFEncoder;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.encode.WMFEncoder;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.util.HashMap;

/**
 * The RTFImage class controls the image rendering, offered by Images.
 */
public class RTFImage
{
    /**
     * Special end-marker for image entries.<br>
     */
    private final static byte[] ENDBYTES1 = BaseUtils.getBytes( "}\\par" );

    /**
     * Same as ENDBYTES1 plus \pard, so paragraph properties are reset after a metafile placed
     * directly into the writer.
     */
    private final static byte[] ENDBYTES2 = BaseUtils.getBytes( "}\\par\\pard" );

    /**
     * The image declaration for absolute positioned images.<br>
     */
    final static byte[] PICTURE = BaseUtils.getBytes( "{\\pict\\picw" );

    /**
     * A picture header is always PICTURE, width, PICH, height, e.g. "{\pict\picw100\pich50" for a
     * 100x50 pixel image.
     */
    final static byte[] PICH = BaseUtils.getBytes( "\\pich" );

    /**
     * Windows Metafile.<br>
     */
    private final static byte[] WMF = BaseUtils.getBytes( "\\wmetafile8\n" );

    /**
     * Jpeg.<br>
     */
    private final static byte[] JPEG = BaseUtils.getBytes( "\\jpegblip\n" );

    /**
     * Png.<br>
     */
    private final static byte[] PNG = BaseUtils.getBytes( "\\pngblip\n" );

    /**
     * Emf.<br>
     */
    final static byte[] EMF = BaseUtils.getBytes( "\\emfblip\n" );

    /**
     * Receives every picture that is not redirected into imageStream.
     */
    private RTFDocumentWriter writer;

    /**
     * Only the first bytes written for a key are kept; entries are never replaced.
     */
    private HashMap<String, byte[]> key2ImageData;

    // workaround
    private MemoryStream imageStream;

    /**
     * When true and imageStream is set, drawImageData writes one extra closing brace after the
     * picture data.
     */
    private boolean isCrossTab;

    /**
     * Creates a new RTFImage.
     * 
     * @param writer RTFDocumentWriter
     */
    RTFImage( RTFDocumentWriter writer )
    {
        this.writer = writer;
        this.key2ImageData = new HashMap<String, byte[]>();
        isCrossTab = false;
    }

    /**
     * While this stays non-null, drawImageData copies pictures into it instead of appending them
     * to the writer; it is not cleared here.
     */
    void setStream( MemoryStream imageStream )
    {
        this.imageStream = imageStream;
    }

    // workaround
    void setImageForCT( boolean flag  )
    {
        this.isCrossTab = flag;
    }

    void writeToPictureFrame( Image img, byte[] imageData, String key, int[] tl, int[] wh, Adornment adornment, String hyperlink )
    {
        // The stream is registered at the writer before anything is written, so the shape header
        // lands ahead of the picture bytes that writePictureImpl appends later.
        MemoryStream s = new MemoryStream(); //TODO: not need to create with each call
        writer.addObject( 0, s );

        RTFShape rs = new RTFShape( tl[0], tl[1], tl[2], tl[3], adornment, writer, s );
        rs.drawShape( 75 );

        // add properties of the image object
        s.write( BaseUtils.getBytes( "{\\sp{\\sn pibFlags}{\\sv 2}}" ) );
        s.write( BaseUtils.getBytes( "{\\sp{\\sn fRecolorFillAsPicture}{\\sv 0}}" ) );
        s.write( BaseUtils.getBytes( "{\\sp{\\sn fUseShapeAnchor}{\\sv 0}}" ) ); // invisible object
        s.write( BaseUtils.getBytes( "{\\sp{\\sn fBackground}{\\sv 1}}" ) );     // set the paragraph behind the image

        // The hyperlink goes between the image properties and the pib property.
        rs.setHyperLink( hyperlink );

        // Opens the \sp and \sv groups of pib; the picture group written next must sit inside
        // them, which holds when imageStream is null because drawImageData then appends to the
        // writer after s.
        s.write( BaseUtils.getBytes( "{\\sp{\\sn pib}{\\sv " ) );

        // write the actual image
        writePictureImpl( img, imageData, key, wh, false );

        // The first pair closes the \sv and \sp groups of pib; the second pair closes two more
        // groups left open before them.
        writer.addObject( 0, BaseUtils.getBytes( "\n}}" ) );
        writer.addObject( 0, BaseUtils.getBytes( "\n}}" ) );
    }

    /**
     * Writes an image beginning with a paragraph.
     * 
     * @param img The image to be added to document.
     * @param tl The x,y coordinates of the image.
     * @param wh The width and height of the image.
     */
    void writePictureByPara( Image img, byte[] imageData, int[] tl, int[] wh, Adornment adornment, MemoryStream imageStream )
    {
        // A null image writes nothing, and no stream is created or registered.
        if( img == null )
        {
            return;
        }

        // Without a caller stream a new one is registered at the writer right away, so its content
        // keeps its place among the other objects.
        if ( imageStream == null)
        {
            imageStream = new MemoryStream();
            writer.addObject( 0, imageStream);
        }

        // The image is defined as a shape using: shpinst
        // define the shape frame
        RTFShape rs = new RTFShape( tl[0], tl[1], tl[2], tl[3], adornment, writer, imageStream );
        rs.drawImageShape();

        // add all properties of the image object
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fFlipH}{\\sv 0}}" ) );
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fFlipV}{\\sv 0}}" ) );
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fLockCropping}{\\sv 1}}" ) );
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn pib}{\\sv " ) );

        // write the actual image
        this.imageStream = imageStream; //TODO: workaround
        // Setting the field makes drawImageData copy the picture straight after the pib opener in
        // this stream; resetting it afterwards sends later pictures to the writer again. A null
        // key bypasses the cache.
        writePictureImpl( img, imageData, null, wh, false );
        this.imageStream = null;

        // The first brace closes the \pict group, which drawImageData leaves open when writing
        // into imageStream unless isCrossTab is set; the other two close \sv and \sp.
        imageStream.write( BaseUtils.getBytes( "\n}}}" ) );

        // add the remaining properties of the image object
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn pibFlags}{\\sv 2}}" ) );
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fLine}{\\sv 0}}" ) );                     // no line
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn posrelh}{\\sv 0}}" ) );                   // margin relative
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fLayoutInCell}{\\sv 1}}" ) );             // layoutInCell
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fBehindDocument}{\\sv 1}}" ) );
        imageStream.write( BaseUtils.getBytes( "{\\sp{\\sn fLayoutInCell}{\\sv 1}}}" ) );
        imageStream.write( BaseUtils.getBytes( "\n}" ) );
    }

    /*
     * Writes the picture implementation, only.
     */
    void writePictureImpl( Image img, byte[] imageData, String key, int[] wh, boolean isShape )
    {
        // With isShape the positioning bytes are collected in s ahead of the picture, so
        // drawImageData emits both together; if img is null nothing reaches the output.
        MemoryStream s = new MemoryStream();

        if( img != null )
        {
            if( isShape )
            {
                s.write( RTFText.SLPARD );
                ( (RTFStyledLayout)writer.getLayout() ).getCurrentFrame().setPositionsFrame( s, wh[0], wh[1], wh[2], wh[3], true, false );
                // Example: wh[3] = 600 gives 40, so SLTS 40 is written; 720 gives 48 and nothing
                // is written.
                if( wh[3] / 15 < 48 )
                {
                    s.write( RTFText.SLTS );
                    s.writeIntAsString( wh[3] / 15 );
                }
                s.write( '\n' );
            }

            // Stays true unless the given or cached bytes are already JPEG or PNG.
            boolean needsPng = true;
            byte[] imgBytes = null;

            // The pixel size becomes \picw/\pich while wh[2] and wh[3] become the goal sizes; AWT
            // reports -1 for a dimension not yet known, and that value is written as is.
            int widthPx = img.getWidth( ImageUtils.OBSERVER );
            int heightPx = img.getHeight( ImageUtils.OBSERVER );

            if( key != null )
            {
                imgBytes = key2ImageData.get( key );
            }

            // Bytes passed by the caller take priority over cached bytes for the key.
            if( imageData != null )
            {
                imgBytes = imageData;
            }

            if( imgBytes != null )
            {
                // JPEG and PNG bytes are embedded unchanged, without re-encoding.
                if( isJpeg( imgBytes ) )
                {
                    drawImageData( JPEG, widthPx, heightPx, wh[2], wh[3], imgBytes, s );
                    needsPng = false;
                }
                else if( isPng( imgBytes ) )
                {
                    drawImageData( PNG, widthPx, heightPx, wh[2], wh[3], imgBytes, s );
                    needsPng = false;
                }
            }

            // Absent bytes and bytes of another format are encoded from img as PNG.
            if( needsPng )
            {
                // At this point imgBytes is null or neither JPEG nor PNG, so the image is encoded
                // to PNG from img.
                if( imgBytes == null || !isPng( imgBytes ) )
                {
                    imgBytes = PNGEncoder.getPNGImageData( img );
                }

                // If PNG encoding yields null, no picture is written.
                if( imgBytes != null )
                {
                    drawImageData( PNG, widthPx, heightPx, wh[2], wh[3], imgBytes, s );
                }
            }

            // When unknown-format bytes were passed, the PNG encoding is what gets cached for the
            // key, not the original bytes.
            if( key != null && imgBytes != null && !key2ImageData.containsKey( key ) )
            {
                key2ImageData.put( key, imgBytes );
            }
        }
    }

    /**
     * Returns true if imgBytes is a jpeg.
     * 
     * @param imgBytes The byte array containing the image.
     * @return true if is jpeg, false otherwise.
     */
    private static boolean isJpeg( byte[] imgBytes )
    {
        if( imgBytes.length > 2 )
        {
            // expecting 0xffd8 at offset 0
            if( ( imgBytes[0] & 0xff ) == 0xff && ( imgBytes[1] & 0xff ) == 0xd8 )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if imgBytes is a png.
     * 
     * @param imgBytes The byte array containing the image.
     * @return true if is png, false otherwise.
     */
    private static boolean isPng( byte[] imgBytes )
    {
        // At least four bytes are required; a three-byte array is reported as not PNG.
        if( imgBytes.length > 3 )
        {
            // expecting 0x89 followed by "PNG" at offset 0
            if( ( imgBytes[0] & 0xff ) == 0x89 && imgBytes[1] == 'P' && imgBytes[2] == 'N' && imgBytes[3] == 'G' )
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Creates an image from the given imageData
     */
    private void drawImageData( byte[] blipType, int widthPx, int heightPx, int width, int height, byte[] imageData, MemoryStream stream )
    {
        stream.write( PICTURE );
        stream.writeIntAsString( widthPx );
        stream.write( PICH );
        stream.writeIntAsString( heightPx );

        // The goal sizes are omitted entirely when either of them is zero.
        if( width != 0 && height != 0 )
        {
            stream.writeASCII( "\\picwgoal" );
            stream.writeIntAsString( width );
            stream.writeASCII( "\\pichgoal" );
            stream.writeIntAsString( height );
        }
        stream.write( blipType );
        // Hex text follows the blip keyword directly; the data is never null here because every
        // caller checks it.
        stream.write( getHexImage( imageData ) );

        // With imageStream set, the \pict group is left open for the caller to close (crosstabs
        // close it here); otherwise ENDBYTES1 closes it and ends the paragraph in the writer.
        if ( imageStream != null )
        {
            // workaround
            if ( isCrossTab )
            {
                stream.write( '}' ); // additional closing brace for crosstabs
            }
            stream.writeTo( imageStream );
        }
        else
        {
            writer.addObject( 0, stream );
            writer.addObject( 0, ENDBYTES1 );
        }
    }

    /**
     * Null input returns null; otherwise the whole array is converted.
     */
    static byte[] getHexImage( byte[] data )
    {
        if( null == data )
        {
            return null;
        }
        return getHexImage( data, data.length );
    }

    /**
     * Transforms a byte-array into a hex-string.<br>
     * 
     * @param bytes The byte-array.
     * @param length The number of bytes that must be converted.
     */
    private static byte[] getHexImage( byte[] bytes, int length )
    {
        // Asking for more bytes than the array holds returns null instead of throwing.
        if( length > bytes.length )
        {
            return null;
        }

        byte c1, c2;
        // Two uppercase hex digits per input byte, so the output is twice the length.
        byte[] data = new byte[2 * length];
        int i2 = 0;

        for( int i = 0; i < length; i++ )
        {
            // The mask undoes sign extension: byte 0xA7 (-89) shifted right gives 0xFA, masked
            // 0xA, so the pair written is "A7".
            c1 = (byte)( ( bytes[i] >> 4 ) & 0x0F );
            c2 = (byte)( bytes[i] & 0x0F );
            data[i2++] = (byte)( c1 > 9 ? 'A' + c1 - 10 : '0' + c1 );
            data[i2++] = (byte)( c2 > 9 ? 'A' + c2 - 10 : '0' + c2 );
        }
        return data;
    }

    /**
     * Writes an Image as metafile (EMF or WMF).
     * 
     * @param bi The Image object.
     * @param wh an array of x, y, width, height
     */
    void writePictureAsMetafileExt( Image bi, int[] wh, boolean isEmf, boolean setPosition, MemoryStream s )
    {
        // A null image is logged and nothing is written.
        if( bi == null )
        {
            BaseUtils.error( "RTF Image: image == null" );
            return; //TODO: never return null image
        }
        boolean isShape = true;
        int widthTw = -1, heightTw = -1;

        // Without a caller stream the picture is not a shape: a fresh buffer is used and the
        // result is appended to the writer instead of staying in s.
        if( s == null )
        {
            s = new MemoryStream();
            isShape = false;
        }

        if( setPosition )
        {
            // encodePicture already returns hex text, so data is written right after the EMF/WMF
            // keyword.
            byte[] data = encodePicture( bi, isEmf, wh[2], wh[3], false );

            if( data == null )
            {
                BaseUtils.error( "RTF: Image can not be proceeded" );
                return;
            }

            // Only a standalone picture gets its own paragraph and positioned frame; for a shape
            // the caller's stream already holds them.
            if( !isShape )
            {
                RTFText.defineRelativeTextPos( s, writer.getRTFDocument() );
                s.write( RTFText.SLPAR );
                s.write( '\n' );

                s.write( RTFText.SLPARD );
                ( (RTFStyledLayout)writer.getLayout() ).getCurrentFrame().setPositionsFrame( s, wh[0], wh[1], wh[2], wh[3], false, true );
                s.write( '\n' );
            }

            int actualWidth = bi.getWidth( ImageUtils.OBSERVER );
            int actualHeight = bi.getHeight( ImageUtils.OBSERVER );
            // Example: an image 144 pixels wide is written as \picw254.
            actualWidth = actualWidth * 127 / 72;
            actualHeight = actualHeight * 127 / 72;
            s.write( PICTURE );
            s.writeIntAsString( actualWidth );
            s.write( PICH );
            s.writeIntAsString( actualHeight );

            s.write( BaseUtils.getBytes( "\\picwgoal" ) );
            s.writeIntAsString( wh[2] );
            s.write( BaseUtils.getBytes( "\\pichgoal" ) );
            s.writeIntAsString( wh[3] );

            if( isEmf )
            {
                s.write( EMF );
            }
            else
            {
                s.write( WMF );
            }

            // A shape keeps data and the closing brace in the caller's stream; otherwise header,
            // data and ENDBYTES2 are appended to the writer in that order.
            if( isShape )
            {
                s.write( data );
                s.write( '}' );
            }
            else
            {
                writer.addObject( 0, s );
                writer.addObject( 0, data );
                writer.addObject( 0, ENDBYTES2 );
            }
        }
        else
        {
            // data starts null, so the check below always encodes the picture.
            byte[] data = null;

            if( data == null )
            {
                data = encodePicture( bi, isEmf, wh[2], wh[3], false );

                if( data == null )
                {
                    BaseUtils.error( "RTF: Image can not be proceeded" );
                    return;
                }
            }

            widthTw = wh[2];
            heightTw = wh[3];

            // The image is specified using as Picture in a Text frame

            // desired width and height
            int desiredWidth = widthTw * 127 / 72;
            int desiredHeight = heightTw * 127 / 72;

            // actual width and height
            int actualWidth = desiredWidth;
            int actualHeight = desiredHeight;

            s.write( '\n' );

            s.write( RTFText.SLPARD );
            RTFText.defineRelativeTextPos( s, writer.getRTFDocument() );
            ( (RTFStyledLayout)writer.getLayout() ).getCurrentFrame().setPositionsFrame( s, wh[0], wh[1], wh[2], wh[3], false, true );

            // add a font size for small image heights
            int size = Math.abs( wh[3] ) / 15 * 2;
            if( size < 24 )
            {
                s.write( BaseUtils.getBytes( "\\afs" ) );
                s.writeIntAsString( size );
            }

            s.write( '\n' );

            s.write( PICTURE );
            s.writeIntAsString( actualWidth );
            s.write( PICH );
            s.writeIntAsString( actualHeight );

            s.write( BaseUtils.getBytes( "\\picwgoal" ) );
            s.writeIntAsString( widthTw );
            s.write( BaseUtils.getBytes( "\\pichgoal" ) );
            s.writeIntAsString( heightTw );

            if( isEmf )
            {
                s.write( EMF );
            }
            else
            {
                s.write( WMF );
            }

            // Order matters: header, hex data, then ENDBYTES1 closes the \pict group and the
            // paragraph.
            writer.addObject( 0, s );
            writer.addObject( 0, data );
            writer.addObject( 0, ENDBYTES1 );
        }
    }

    /**
     * Returns the metafile as hex text, or null when the image is null or any Throwable occurs
     * while encoding; both cases are logged.
     */
    private static byte[] encodePicture( Image bi, boolean isEmf, int imageWidht, int imageHeight, boolean useSingleBit )
    {
        if( bi == null )
        {
            BaseUtils.error( "RendererRTF writeImage: img == null" );
            return null;
        }

        byte[] data = null;
        MFEncoder enc = null;

        if( isEmf )
        {
            try
            {
                int width = -1, height = -1;
                // The EMF encoder is sized with the given width and height; the target rectangle
                // uses them divided by 15, e.g. 1500 becomes 100.
                enc = new EMFEncoder( imageWidht, imageHeight, useSingleBit );
                boolean waitAndFit = false, reset = false;

                int a = 0, b = 0;
                int widthTwips = imageWidht / 15;
                int heightTwips = imageHeight / 15;
                enc.drawImageEx( bi, a, b, a + widthTwips, b + heightTwips, 0, 0, 0 + width, 0 + height, null, ImageUtils.OBSERVER, waitAndFit, reset );

                data = enc.encode();
            }
            catch( Throwable x )
            {
                BaseUtils.printStackTrace( x );
                return null;
            }
        }
        else
        {
            // The WMF path draws the image at 0,0 at its own size and ignores imageWidht and
            // imageHeight.
            WMFEncoder wmfEnc = new WMFEncoder();
            try
            {
                wmfEnc.drawImage( bi, 0, 0 );
                data = wmfEnc.encode();
                wmfEnc.close();
            }
            catch( Throwable x )
            {
                BaseUtils.printStackTrace( x );
                return null;
            }
        }
        // A null result from the encoder becomes null here, which callers report as an error.
        return getHexImage( data );
    }

}
