package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads PNG images
 */
public class PngReader extends ImageSource {

    //-------- PNG chunk types ---------
    private final static int[]    PNG_SIGNATURE = new int[] {137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Chunk types are indexed by position in readChunks, so the order of this array must not
     * change.
     */
    private final static String[] CHUNK_TYPES   = new String[] {"IHDR", "PLTE", "tRNS", "IDAT", "IEND"};

    /**
     * The buffer is reused for every chunk type, so a reader instance should not be shared between
     * threads.
     */
    private StringBuilder        chunkTypeBuffer = new StringBuilder();

    /**
     * @param data image data for reading
     */
    public PngReader( byte[] data, int width, int height ) {
        super( data, width, height );
    }

    /**
     * @return the info about source image, or null if it can't be read or is not supported.
     */
    public PngInfo readPng() {
        InputStream in = getInputStream();

        // The signature must be checked first because it moves the shared stream past the first
        // eight bytes.
        if( !checkSignature( in ) ) {
            BaseUtils.error( "image file is not a valid png file" );
            return null;
        }

        PngInfo pngInfo = new PngInfo( getData(), getWidth(), getHeight() );

        return readChunks( in, pngInfo ) ? pngInfo : null;
    }

    /**
     * Read the signature that is always placed first in a PNG file.
     * @return true if the signature is valid
     */
    private boolean checkSignature( InputStream in ) {
        try {
            for( int i = 0; i < PNG_SIGNATURE.length; i++ ) {
                // \x89 P N G 
                // 89   50 4e 47
                // \r \n \x1A \n
                // 0d 0a 1a 0a
                // 137 80 78 71 13 10 26 10
                if( PNG_SIGNATURE[i] != in.read() ) {
                    return false;
                }
            }
            return true;
        } catch(Exception e) {
            BaseUtils.error( e.getMessage() );
        }
        return false;
    }

    /**
     * Read file chunks.
     * @param in - png file stream
     * @param pngInfo - PNG info collector
     * @return true if all chunks has been read successfully
     */
    private boolean readChunks( InputStream in, PngInfo pngInfo ) {
        try {
            int length;
            // An empty string is passed as the message, so a missing length at end of data ends
            // the loop, with only an empty error logged.
            while( ( length = readUInt32( in, "" ) ) != -1 ) {
                // A null chunk type matches none of the names, so its length is skipped.
                String chunkType = readChunkType( in );

                if( CHUNK_TYPES[0].equals( chunkType ) ) { //IHDR
                    readHeaderChunk( in, length, pngInfo );
                } else if( CHUNK_TYPES[1].equals( chunkType ) ) { //PLTE
                    readPaletteChunk( in, length, pngInfo );
                } else if( CHUNK_TYPES[2].equals( chunkType ) ) { //tRNS
                    readTransparencyChunk( in, length, pngInfo );
                } else if( CHUNK_TYPES[3].equals( chunkType ) ) { //IDAT
                    readDataChunk( in, length, pngInfo );
                } else if( CHUNK_TYPES[4].equals( chunkType ) ) { //IEND
                    // Leaving on IEND skips its CRC, which is fine because nothing is read after
                    // it.
                    break;
                } else {
                    in.skip( length );
                }
                // Every handled chunk must leave the stream at its CRC; a handler that reads less
                // than length misaligns all the chunks after it.
                in.skip( 4 ); //CRC code
            }
            return isSupported( pngInfo );
        } catch(Exception e) {
            BaseUtils.error("read png image failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * @param in - png file stream
     * @return the chunk type (4 chars), or null if it can't be read
     */
    private String readChunkType( InputStream in ) {
        chunkTypeBuffer.setLength(0);
        try {
            for(int i = 0; i < 4; i++) {
                int c = in.read();
                if( c == -1 ) {
                    BaseUtils.error( "invalid chunk type " + chunkTypeBuffer.toString() );
                    return null;
                }
                chunkTypeBuffer.append( (char)c );
            }
            return chunkTypeBuffer.toString();
        } catch(Exception e) {
            BaseUtils.error( e.getMessage() );
        }
        return null;
    }

    /**
     * IHDR segment data
     * @param in file stream
     * @param pngInfo sink where all data has been collected
     * @throws IOException if I/O error
     */
    private void readHeaderChunk( InputStream in, int length, PngInfo pngInfo ) throws IOException {
        // width and height are logged on mismatch but not stored, so PngInfo keeps the caller's
        // size.
        int width = readUInt32( in, "invalid width of the png image" );
        int height = readUInt32( in, "invalid height of the png image" );
        //width and height were given by the caller, but can differ in the png header
        if(width != getWidth()) {
            BaseUtils.warning( "png image width is changed: " + width + "<>" + getWidth() );
        }
        if(height != getHeight()) {
            BaseUtils.warning( "png image height is changed: " + height + "<>" + getHeight() );
        }

        int bitDepth = in.read();
        pngInfo.setBitDepth( bitDepth );

        int colorType = in.read();
        pngInfo.setColorType( colorType );

        int compression = in.read();
        if(compression != 0) {
            if(BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of compression in PNG: " + compression);
            }
        }

        int filter = in.read();
        if(filter != 0) {
            if(BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of filter in PNG: " + filter);
            }
        }

        int interlace = in.read();
        if(interlace != 0 && interlace != 1) {
            if(BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of interlace in PNG: " + interlace);
            }
        }
        // The header handler reads only 13 bytes and assumes the IHDR length is exactly 13.
        pngInfo.setInterlace( interlace );
    }

    /**
     * Read image palette
     * @param in       input stream
     * @param length   chunk length
     * @param pngInfo destination image info
     * @throws IOException if io error
     */
    private void readPaletteChunk( InputStream in, int length, PngInfo pngInfo ) throws IOException {
        if(pngInfo.getColorType() == 3) {
            if(length % 3 != 0) {
                throw new IllegalStateException("corrupt color table length: " + length);
            }
            // The length is checked against the remaining bytes before allocating, so a corrupt
            // length cannot force a huge array.
            checkChunkLength( in, length );
            byte[] rgb = new byte[length];
            for(int i=0; i < length; i++) {
                rgb[i] = (byte)in.read();
            }
            pngInfo.setPalette( rgb );
        } else {
            in.skip( length );
        }
    }

    /**
     * Read transparency information
     * @param in image data stream
     * @param length segment length
     * @param pngInfo destination image info collector
     * @throws IOException if i/o error
     */
    private void readTransparencyChunk( InputStream in, int length, PngInfo pngInfo ) throws IOException {
        switch(pngInfo.getColorType()) {
            case 0: //grayscaled
                // Gray and RGB reads ignore length and assume a chunk of 2 or 6 bytes.
                pngInfo.setTransparentGray( readUInt16( in, "invalid transparent grayscale value" ) );
                break;
            case 2: //RGB
                pngInfo.setTransparentRgb(
                        readUInt16( in, "invalid transparent red color component" ),
                        readUInt16( in, "invalid transparent green color component" ),
                        readUInt16( in, "invalid transparent blue color component" )
                );
                break;
            case 3:
                // Without an earlier PLTE chunk the tRNS bytes are not consumed.
                if(pngInfo.getPalette() != null && pngInfo.getPalette().length != 0) {
                    int[] palette = new int[pngInfo.getPalette().length];
                    for(int i=0; i < palette.length; i++) {
                        // Palette entries past the chunk length are treated as fully opaque (255).
                        if( i < length ) {
                            palette[i] = in.read();
                        } else {
                            palette[i] = 255;
                        }
                    }
                    pngInfo.setTransparentPalette( palette );
                }
                break;
            default:
                BaseUtils.error( "transparent table is not allowed for the color type " + pngInfo.getColorType() );
                break;
        }
    }

    /**
     * Read image data and append it to the data of the previous data chunks
     */
    private void readDataChunk( InputStream in, int length, PngInfo pngInfo ) throws IOException {
        checkChunkLength( in, length );
        byte[] buffer = new byte[length];
        in.read( buffer );
        byte[] data = pngInfo.getData();
        // IDAT chunks are concatenated in order because together they form one zlib stream.
        if( data == null || data.length == 0 ) {
            data = buffer;
        } else {
            byte[] d = new byte[data.length + buffer.length];
            System.arraycopy( data, 0, d, 0, data.length );
            System.arraycopy( buffer, 0, d, data.length, buffer.length );
            data = d;
        }
        pngInfo.setData( data );
    }

    /**
     * Check that a chunk length is not negative and does not exceed the remaining image data
     * @param in image data stream
     * @param length chunk length
     * @throws IOException if i/o error
     */
    private static void checkChunkLength( InputStream in, int length ) throws IOException {
        // available() on the byte array stream is the exact number of bytes left, so the check
        // bounds the chunk to the data.
        if( length < 0 || length > in.available() ) {
            throw new IllegalStateException( "corrupt chunk length: " + length );
        }
    }

    /**
     * Check image capability (only non-interlaced 8-bit images without transparency)
     * @param pngInfo source image info
     * @return true if supported (to document writing)
     */
    private boolean isSupported( PngInfo pngInfo ) {
        // Only 8-bit, non-interlaced, opaque images pass; any color type not listed falls through
        // and is accepted.
        int bits = pngInfo.getBitDepth();
        if( bits != 8 ) {
            BaseUtils.warning( "PNG image with " + bits + " bits per component has not been implemented" );
            return false;
        }
        int interlace = pngInfo.getInterlace();
        if( interlace != 0) {
            BaseUtils.warning( "PNG image with interlace = " +  interlace + " has not been implemented" );
            return false;
        }
        switch( pngInfo.getColorType() ) {
            case 0: //grayscaled
                if(pngInfo.getTransparentGray() != -1) {
                    BaseUtils.warning( "Transparent grayscale png has not been implemented" );
                    return false;
                }
                break;
            case 2: //true color
                if(pngInfo.getTransparentRgb() != null) {
                    BaseUtils.warning( "Single transparent color in rgb png has not been implemented" );
                    return false;
                }
                break;
            case 3: //indexed color
                if(pngInfo.getTransparentPalette() != null) {
                    BaseUtils.warning( "Transparent mask array color in indesed png has not been implemented" );
                    return false;
                }
                break;
            case 4: //grayscaled with alpha chanel
                BaseUtils.warning( "Transparent grayscaled png has not been implemented" );
                return false;
            case 6: //true color with alpha chanel
                BaseUtils.warning( "Transparent rgb png has not been implemented" );
                return false;

        }
        return true;
    }

}
