package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.ImageConstants;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * 
 * decode an DIB image (Device Independent Image) to an java.awt.image
 * 
 */

public class BmpDecoder extends PictureElement
{

    // resolution in pixels per meter
    float xResolution = 3780.0F, yResolution = 3780.0F;

    int readPos;

    /**
     * creates an empty Decoder
     */
    public BmpDecoder()
    {
    }

    /**
     * create a BmpDecoder
     * 
     * @param data
     *            the data which is encoded
     * @param dataStart
     *            the first position
     * @param dataLength
     *            the number of valid bytes
     */
    public BmpDecoder( byte[] data, int dataStart, int dataLength )
    {
        super( data, dataStart, dataLength );

        decodeImage( 0, 0 );
    }

    /**
     * sets the data to an pre-initializes BmpDecoder
     * 
     * @param data
     *            the data which is encoded
     * @param dataStart
     *            the first position
     * @param dataLength
     *            the number of valid bytes
     */
    @Override
    public void setData( byte[] data, int dataStart, int dataLength )
    {
        super.setData( data, dataStart, dataLength );

        decodeImage( 0, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getXScale()
    {
        return 3780.0F / xResolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getYScale()
    {
        return 3780.0F / yResolution;
    }

    /**
     * decodes the BMP (Bitmap) element
     * 
     * @param iWidth
     *            is unused, because of the DIB, that got the size in pixels
     * @param iHeight
     *            is unused, because of the DIB, that got the size in pixels
     * @return the decoded image
     */
    @Override
    Image decodeImage( int iWidth, int iHeight )
    {
        readPos = dataStart;
        //BMP
        readPos += 10; //skip filesize and reserved1-2

        int offBits = readInt32();

        if( offBits != -1 )
        {
            offBits += dataStart;
        }

        //BITMAPINFOHEADER
        int bmiSize = readInt32(); //Size
        if( bmiSize < 40 )
        {
            throw new RuntimeException( "bmi size < 40 : " + bmiSize );
        }

        int width = readInt32();
        int height = readInt32();
        RowIterator rows;
        if( height < 0 )
        {
            height = -height;
            rows = new RowIterator( width, height, true );
        }
        else
        {
            rows = new RowIterator( width, height, false );
        }

        if( width < 0 || height < 0 || (long)width * height > Integer.MAX_VALUE )
        {
            throw new RuntimeException( "invalid image size: " + width + " x " + height );
        }

        readPos += 2; //skip Planes

        int bpp = readUInt16();

        int dynamicMemoryNeeded = width / 4 * 4;

        if( (width % 4) > 0 )
        {
            dynamicMemoryNeeded += 4;
        }

        MemoryImageSource mImgSrc = null;

        int compression = readInt32();

        readPos += 4; // = ImageSizeFromHeader;

        xResolution = readInt32();
        yResolution = readInt32();

        if( xResolution < 0.1 )
        {
            xResolution = 3780.0F;
        }
        if( yResolution < 0.1 )
        {
            yResolution = 3780.0F;
        }

        int colorsUsed = readInt32();
        readPos += 4; //skip important field

        readPos += bmiSize - 40;

        switch( bpp )
        {
        //return an Image presenting the MemoryImageSource 
            case 1:
            {
                IndexColorModel icm = createPalette( bpp, colorsUsed );
                if( (long)width * height > (long)data.length * 8 )
                {
                    throw new RuntimeException( "invalid image data length" );
                }
                // return 1 bit bitmap as 8 bit (because awt can't draw 1 bit bmp)
                byte[] data8Bit = new byte[width * height];
                int widthAlignment = (((width + 31) >> 3) & ~(3)); //Nr of bytes in the bmp for one row, which is DWORD aligned
                int widthCount; // current column
                int pad = readPos; // start position of the current row

                while( rows.hasNextRow() )
                {
                    int off = rows.nextRowOffset();
                    for( widthCount = 0; widthCount < width; widthCount += 8 )
                    {
                        int bytes = data[readPos];

                        for( int bitcount = 0; bitcount < 8 && bitcount < (width - widthCount); bitcount++ )
                            data8Bit[off + widthCount + bitcount] = (byte)((bytes >> (7 - bitcount)) & 1);

                        readPos++;
                    }

                    pad += widthAlignment;
                    readPos = pad;
                }

                mImgSrc = new MemoryImageSource( width, height, icm, data8Bit, 0, width );
            }
            break;
            case 4:
            {
                //supports compression 0(BI_RGB)
                IndexColorModel icm = createPalette( bpp, colorsUsed );
                int pad = (((width + 7) / 8 * 8) - width + 1) / 2;
                if( (long)width * height > (long)data.length * 2 )
                {
                    throw new RuntimeException( "invalid image data length" );
                }
                byte[] data8Bit = new byte[width * height];

                for( int hcount = height - 1; hcount >= 0; hcount-- )
                {
                    for( int wcount = 0; wcount < width; wcount++ )
                    {
                        int pix = data[readPos];
                        if( (wcount & 1) == 0 )
                        {
                            pix >>= 4;
                        }
                        else
                        {
                            readPos++;
                        }
                        pix &= 0xF;
                        data8Bit[hcount * width + wcount] = (byte)pix;
                    }
                    readPos += pad;
                }
                mImgSrc = new MemoryImageSource( width, height, icm, data8Bit, 0, width );
            }
            break;
            case 8:
            {
                //return an Image presenting the MemoryImageSource 
                IndexColorModel icm = createPalette( bpp, colorsUsed );
                int pad = dynamicMemoryNeeded - width;

                if( (long)width * height > data.length )
                {
                    throw new RuntimeException( "invalid image data length" );
                }

                byte[] data8Bit = new byte[width * height];

                while( rows.hasNextRow() )
                {
                    int off = rows.nextRowOffset();
                    for( int wcount = 0; wcount < width; wcount++ )
                    {
                        data8Bit[off + wcount] = data[readPos++];
                    }

                    readPos += pad;
                }

                mImgSrc = new MemoryImageSource( width, height, icm, data8Bit, 0, width );
            }
            break;
            case 16:
            {
                int pad = (width % 2) * 2;

                if( (long)width * height * 2 > data.length )
                {
                    throw new RuntimeException( "invalid image data length" );
                }
                int alphaMask = 0;
                int rMask = 0, gMask = 0, bMask = 0;

                switch( compression )
                {
                    case 0: //no compression
                        //Bits (most significant -> least significant): A(0-1) R(1-5) G(5-10) B(10-16)
                        rMask = 0x7C00;
                        gMask = 0x03E0;
                        bMask = 0x001F;
                        break;

                    case 3: //bitfields
                        if( bmiSize > 40 )
                        {
                            readPos = dataStart + 54;
                        }

                        rMask = readInt32();
                        gMask = readInt32();
                        bMask = readInt32();

                        if( bmiSize >= 56 )
                        {
                            alphaMask = readInt32();
                        }

                        if( bmiSize > 40 )
                        {
                            readPos = bmiSize + 14 + dataStart;
                        }
                        break;

                    default:
                        BaseUtils.warning( "can not read bmp compression: " + compression );
                        return null;
                }

                DirectColorModel dcm = new DirectColorModel( 16, rMask, gMask, bMask, alphaMask );
                int[] data32Bit = new int[width * height];

                while( rows.hasNextRow() )
                {
                    int off = rows.nextRowOffset();
                    for( int wcount = 0; wcount < width; wcount++ )
                    {
                        int pixel1 = readUInt16();
                        data32Bit[off + wcount] = pixel1;
                    }
                    readPos += pad;
                }
                mImgSrc = new MemoryImageSource( width, height, dcm, data32Bit, 0, width );
            }
            break;
            case 24:
            {
                int pad = width % 4;

                if( (long)width * height * 3 > data.length )
                {
                    throw new RuntimeException( "invalid image data length" );
                }

                int[] data32Bit = new int[width * height];

                while( rows.hasNextRow() )
                {
                    int off = rows.nextRowOffset();
                    for( int wcount = 0; wcount < width; wcount++ )
                    {
                        data32Bit[off + wcount] = readRgb24();
                    }

                    readPos += pad;
                }
                mImgSrc = new MemoryImageSource( width, height, data32Bit, 0, width, null );
            }
            break;
            case 32:
            {
                if( (long)width * height * 4 > data.length )
                {
                    throw new RuntimeException( "invalid image data length" );
                }

                int[] data32Bit = new int[width * height];

                while( rows.hasNextRow() )
                {
                    int off = rows.nextRowOffset();
                    for( int wcount = 0; wcount < width; wcount++ )
                    {
                        data32Bit[off + wcount] = readRgb24();
                        readPos++;
                    }
                }
                mImgSrc = new MemoryImageSource( width, height, data32Bit, 0, width, null );
            }
            break;
            default:
                BaseUtils.info( "Invalid BMP Bpp=" + bpp );
                return null;
        }

        Image image = Toolkit.getDefaultToolkit().createImage( mImgSrc );

        MediaTracker mt = new MediaTracker( ImageConstants.COMPONENT );
        mt.addImage( image, 0 );//begin loading image
        try
        {
            mt.waitForAll(); //wait until image is fully loaded
        }
        catch( InterruptedException e )
        {
            return image;
        }

        if( mt.isErrorAny() )
        {
            BaseUtils.info( "err: " + mt.statusID( 0, false ) );
            image = null;
        }

        return image;
    }

    /**
     * reads a 32bit 'int' 
     * 
     * @return the read integer
     */
    private int readInt32()
    {
        int r = ((data[readPos] & 0xFF) + ((data[readPos + 1] & 0xFF) << 8) + ((data[readPos + 2] & 0xFF) << 16) + (data[readPos + 3] << 24));
        readPos += 4;
        return r;
    }

    /**
     * reads a 16bit 'int' 
     * 
     * @return the read integer
     */
    private int readUInt16()
    {
        int r = ((data[readPos] & 0xFF) + (data[readPos + 1] << 8));
        readPos += 2;
        return r;
    }

    /**
     * reads a 24bit color 
     * 
     * @return the read integer which represents the color
     */
    private int readRgb24()
    {
        int pixel = 0xFF000000 | ((data[readPos] & 0xFF)) | (((data[readPos + 1]) & 0xFF) << 8) | (((data[readPos + 2]) & 0xFF) << 16);
        readPos += 3;
        return pixel;
    }

    /**
     * create a Color Palette
     * 
     * @param bpp
     *            the bit per pixel
     * @param colorsUsed
     *            the number of colors in the palette, 0 for all colors of the bpp
     * @return the IndexColorModel for this bpp
     */
    private IndexColorModel createPalette( int bpp, int colorsUsed )
    {
        //Define the Color Model 
        int realcolor = 0;
        if( colorsUsed == 0 )
        {
            realcolor = (1 << bpp);
        }
        else
        {
            realcolor = colorsUsed;
        }

        if( realcolor < 0 || (long)realcolor * 4 > (long)data.length - readPos )
        {
            throw new RuntimeException( "invalid palette size: " + realcolor );
        }

        byte[] colormap = new byte[realcolor * 4];

        for( int colcount = 0; colcount < realcolor; colcount++ )
        {
            colormap[(colcount * 4) + 2] = data[readPos++];
            colormap[(colcount * 4) + 1] = data[readPos++];
            colormap[(colcount * 4) + 0] = data[readPos++];

            colormap[(colcount * 4) + 3] = (byte)255;
            readPos++;
        }
        return new IndexColorModel( bpp, realcolor, colormap, 0, true );
    }

    /**
     * iterates the row offsets of the DIB pixel-data, whose rows can be stored from bottom to top or from top to bottom
     * 
     */
    private static class RowIterator
    {
        private int width;

        private int height;

        private boolean bottomUp;

        private int currentRow;

        /**
         * create the Iterator for the next row
         * 
         * @param width
         *            the width of the image to be decoded
         * @param height
         *            the height of the image to be decoded
         * @param bottomUp
         *            true if the rows are iterated from the first row to the last, false for the reverse order
         */
        RowIterator( int width, int height, boolean bottomUp )
        {
            this.width = width;
            this.height = height;
            this.bottomUp = bottomUp;
            currentRow = bottomUp ? 0 : height - 1;
        }

        /**
         * next image row available
         */
        boolean hasNextRow()
        {
            return bottomUp ? currentRow < height : currentRow >= 0;
        }

        /**
         * return the offset of the next row
         */
        int nextRowOffset()
        {
            return bottomUp ? currentRow++ * width : currentRow-- * width;
        }
    }
}
