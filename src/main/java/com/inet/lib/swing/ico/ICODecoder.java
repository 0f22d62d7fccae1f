package com.inet.lib.swing.ico;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads the images of a Windows icon file (*.ico). The images can be stored as PNG or as bitmap with 1, 4, 8, 24 or 32
 * bits per pixel and a transparency mask.
 */
public class ICODecoder {

    private ICODecoder() {
        // static access only
    }

    /**
     * Read all images of an icon file.
     *
     * @param url the location of the icon file
     * @return the images, each a {@link BufferedImage}
     * @throws IOException if the file can not be read or is not an icon file
     */
    public static List<Image> read( URL url ) throws IOException {
        byte[] data;
        try( InputStream in = url.openStream() ) {
            data = in.readAllBytes();
        }
        LittleEndianInputStream in = new LittleEndianInputStream( new ByteArrayInputStream( data ) );
        in.readShortLE(); // reserved
        int type = in.readShortLE();
        int count = in.readShortLE() & 0xFFFF;
        if( type != 1 ) {
            throw new IOException( "Not an icon file: " + url );
        }
        List<Image> images = new ArrayList<>( count );
        for( int i = 0; i < count; i++ ) {
            in.readUnsignedByte(); // width
            in.readUnsignedByte(); // height
            in.readUnsignedByte(); // color count
            in.readByte(); // reserved
            in.readShortLE(); // planes
            in.readShortLE(); // bit count
            int size = in.readIntLE();
            int offset = in.readIntLE();
            if( offset < 0 || size < 0 || offset + size > data.length ) {
                throw new IOException( "Broken icon file: " + url );
            }
            images.add( readImage( data, offset, size ) );
        }
        return images;
    }

    /**
     * Read one image of the icon file.
     */
    private static BufferedImage readImage( byte[] data, int offset, int size ) throws IOException {
        if( size > 8 && (data[offset] & 0xFF) == 0x89 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G' ) {
            BufferedImage png = ImageIO.read( new ByteArrayInputStream( data, offset, size ) );
            if( png == null ) {
                throw new IOException( "Broken PNG image in icon file" );
            }
            return png;
        }
        LittleEndianInputStream in = new LittleEndianInputStream( new ByteArrayInputStream( data, offset, size ) );
        int headerSize = in.readIntLE();
        int width = in.readIntLE();
        int height = in.readIntLE() / 2; // the height counts the color bitmap and the mask
        in.readShortLE(); // planes
        int bitCount = in.readShortLE();
        int compression = in.readIntLE();
        in.readIntLE(); // image size
        in.readIntLE(); // x pixels per meter
        in.readIntLE(); // y pixels per meter
        int colorsUsed = in.readIntLE();
        in.readIntLE(); // colors important
        if( compression != 0 || width <= 0 || height <= 0 ) {
            throw new IOException( "Unsupported bitmap in icon file" );
        }
        in.skipBytes( headerSize - 40 );
        int[] palette = new int[0];
        if( bitCount <= 8 ) {
            palette = new int[colorsUsed > 0 ? colorsUsed : 1 << bitCount];
            for( int i = 0; i < palette.length; i++ ) {
                int b = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int r = in.readUnsignedByte();
                in.readUnsignedByte();
                palette[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        int rowBytes = ((width * bitCount + 31) / 32) * 4;
        byte[] row = new byte[rowBytes];
        boolean hasAlpha = false;
        for( int y = height - 1; y >= 0; y-- ) { // bottom-up
            in.readFully( row );
            for( int x = 0; x < width; x++ ) {
                int argb;
                switch( bitCount ) {
                    case 32:
                        argb = ((row[x * 4 + 3] & 0xFF) << 24) | ((row[x * 4 + 2] & 0xFF) << 16) | ((row[x * 4 + 1] & 0xFF) << 8) | (row[x * 4] & 0xFF);
                        hasAlpha |= (argb >>> 24) != 0;
                        break;
                    case 24:
                        argb = 0xFF000000 | ((row[x * 3 + 2] & 0xFF) << 16) | ((row[x * 3 + 1] & 0xFF) << 8) | (row[x * 3] & 0xFF);
                        break;
                    case 8:
                    case 4:
                    case 1:
                        int bitPos = x * bitCount;
                        int index = ((row[bitPos / 8] & 0xFF) >> (8 - bitCount - bitPos % 8)) & ((1 << bitCount) - 1);
                        argb = index < palette.length ? palette[index] : 0xFF000000;
                        break;
                    default:
                        throw new IOException( "Unsupported bit count in icon file: " + bitCount );
                }
                image.setRGB( x, y, argb );
            }
        }
        if( bitCount == 32 && !hasAlpha ) {
            // an alpha channel with only zeros is not used, the mask defines the transparency
            for( int y = 0; y < height; y++ ) {
                for( int x = 0; x < width; x++ ) {
                    image.setRGB( x, y, image.getRGB( x, y ) | 0xFF000000 );
                }
            }
        }
        if( bitCount != 32 || !hasAlpha ) {
            // the 1 bit AND mask: a set bit is a transparent pixel
            int maskRowBytes = ((width + 31) / 32) * 4;
            byte[] mask = new byte[maskRowBytes];
            for( int y = height - 1; y >= 0; y-- ) {
                if( in.read( mask ) < maskRowBytes ) {
                    break; // no mask stored
                }
                for( int x = 0; x < width; x++ ) {
                    if( ((mask[x / 8] >> (7 - x % 8)) & 1) != 0 ) {
                        image.setRGB( x, y, 0 );
                    }
                }
            }
        }
        return image;
    }
}
