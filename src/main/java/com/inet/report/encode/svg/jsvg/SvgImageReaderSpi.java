/*
 * Describes the SVG reader to ImageIO through its format names, suffix, MIME type and accepted
 * input type. It decides whether an input is SVG by sniffing at most its first 1024 bytes through
 * MimeTypes, and it creates a SvgImageReader for each request.
 */
package com.inet.report.encode.svg.jsvg;

import com.inet.http.utils.MimeTypes;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageReaderSpi for SVG (`.svg`) based on jsvg.
 *
 */
public class SvgImageReaderSpi extends ImageReaderSpi {

    private static final String[] SUPPORTED_NAMES = {"svg", "SVG"};
    private static final String[] SUFFIXES = {"svg"};
    private static final String[] MIME_TYPES = {"image/svg+xml"};

    /**
     * Creates a new SVG image reader SPI.
     */
    public SvgImageReaderSpi() {
        // Vendor, version, names, suffixes and MIME types, then the reader class name and
        // ImageInputStream as the only input type; writers and metadata formats are left null or
        // false.
        super( "i-net software", "1.0", SUPPORTED_NAMES, SUFFIXES, MIME_TYPES, SvgImageReader.class.getName(),
                new Class<?>[]{ImageInputStream.class}, null, false,
                null, null, null, null, false,
                null, null, null, null );
    }

    @Override
    public String getDescription( final Locale locale ) {
        return "Scalable Vector Graphics (SVG) image reader";
    }

    @Override
    public boolean canDecodeInput( final Object source ) throws IOException {
        if( !(source instanceof ImageInputStream) ) {
            return false;
        }
        ImageInputStream in = (ImageInputStream)source;
        byte[] buffer = new byte[1024];
        // mark and reset around the probe leave the stream position unchanged, so the reader later
        // sees the data from the start.
        in.mark();
        try {
            int read = in.read( buffer );
            // An empty stream is never reported as SVG.
            if( read <= 0 ) {
                return false;
            }
            // A short read is trimmed so the detector sees only real bytes; a 300-byte file yields
            // a 300-byte array, not 1024 bytes with trailing zeros.
            if( read < buffer.length ) {
                byte[] trimmed = new byte[read];
                System.arraycopy( buffer, 0, trimmed, 0, read );
                buffer = trimmed;
            }
        } finally {
            in.reset();
        }
        String mimeType = MimeTypes.getMimeTypeFromData( buffer );
        // Decodable only when the detected MIME type is exactly image/svg+xml.
        return "image/svg+xml".equals( mimeType );
    }

    @Override
    @Nonnull
    public ImageReader createReaderInstance( final Object extension ) {
        return new SvgImageReader( this );
    }

}
