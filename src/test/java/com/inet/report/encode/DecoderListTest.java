package com.inet.report.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The engine's own picture decoders come from its decoder list and are chosen by the magic bytes of the data.
 */
public class DecoderListTest {

    @Test
    public void pictureDataIsDecodedByItsMagicBytes() throws Exception {
        assertTrue( DecoderFactory.getSupportedSuffixes( DecoderFactory.DataType.IMAGE ).containsAll( java.util.List.of( "png", "jpg", "gif", "bmp" ) ) );
        BufferedImage image = new BufferedImage( 30, 10, BufferedImage.TYPE_INT_RGB );
        image.setRGB( 5, 5, Color.RED.getRGB() );
        for( String format : new String[] { "png", "bmp" } ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write( image, format, out );
            byte[] data = out.toByteArray();
            Decoder decoder = DecoderFactory.getDecoder( data, 0, data.length );
            assertEquals( "png".equals( format ) ? GifJpegDecoder.class : BMPDecoder.class, decoder.getClass(), format );
            // the image may still be loading: ImageIcon waits for it
            javax.swing.ImageIcon icon = new javax.swing.ImageIcon( decoder.getImage( 30, 10 ) );
            BufferedImage decoded = new BufferedImage( 30, 10, BufferedImage.TYPE_INT_RGB );
            decoded.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            assertEquals( Color.RED.getRGB(), decoded.getRGB( 5, 5 ) | 0xff000000, format );
        }
        byte[] text = "no picture".getBytes();
        // data without a known magic gets the decoder of the error picture
        assertEquals( ErrDecoder.class, DecoderFactory.getDecoder( text, 0, text.length ).getClass() );
    }

    @Test
    public void metafileWithASelectedPaletteIsDrawn() {
        java.nio.ByteBuffer wmf = java.nio.ByteBuffer.allocate( 18 + 10 + 14 + 8 + 6 ).order( java.nio.ByteOrder.LITTLE_ENDIAN );
        // standard header: type, header size, version, file size, objects, largest record, unused
        wmf.putShort( (short)1 ).putShort( (short)9 ).putShort( (short)0x300 ).putInt( wmf.capacity() / 2 ).putShort( (short)1 ).putInt( 7 ).putShort( (short)0 );
        // SETWINDOWEXT 10 x 10, CREATEPALETTE with one entry, SELECTOBJECT of it, EOF
        wmf.putInt( 5 ).putShort( (short)0x020C ).putShort( (short)10 ).putShort( (short)10 );
        wmf.putInt( 7 ).putShort( (short)0x00F7 ).putShort( (short)0x300 ).putShort( (short)1 ).putInt( 0x00FF0000 );
        wmf.putInt( 4 ).putShort( (short)0x012D ).putShort( (short)0 );
        wmf.putInt( 3 ).putShort( (short)0 );
        byte[] data = wmf.array();
        assertEquals( 10, new WMFDecoder( data, 0, data.length ).createThumbnail( 10, 10 ).getWidth( null ) );
    }
}
