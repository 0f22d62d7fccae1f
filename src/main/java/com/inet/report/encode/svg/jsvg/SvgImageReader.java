/*
 * Adapts jsvg to the ImageIO reader contract. The whole input stream is buffered and parsed into
 * an SVGDocument on first use, and that document is cached until setInput supplies new input.
 * Every input holds exactly one image, at index 0. Width and height come from the document size,
 * truncated to int. read renders into a new ARGB image, either at the document size or at the
 * source render size from the read parameters, with each side raised to at least 1.
 */
package com.inet.report.encode.svg.jsvg;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageReader implementation for SVG based on jsvg.
 *
 */
public class SvgImageReader extends ImageReader {

    /**
     * Parsed document for the current input, or null before the first parse; cleared by setInput.
     */
    @Nullable
    private SVGDocument svgDocument;

    /**
     * Set before parsing starts; the cached document is returned only when this is true and a
     * document was stored.
     */
    private boolean parsed;

    /**
     * Creates a new SVG image reader.
     *
     * @param originatingProvider the provider that created this reader
     */
    protected SvgImageReader( @Nonnull final ImageReaderSpi originatingProvider ) {
        super( originatingProvider );
    }

    @Override
    public void setInput( final Object input, final boolean seekForwardOnly, final boolean ignoreMetadata ) {
        super.setInput( input, seekForwardOnly, ignoreMetadata );
        // Clearing the cache makes the next call parse the new input rather than return the
        // document of the previous one.
        this.svgDocument = null;
        this.parsed = false;
    }

    @Nonnull
    private SVGDocument getDocument() throws IOException {
        if( this.parsed && this.svgDocument != null ) {
            return this.svgDocument;
        }
        this.parsed = true;
        // With no input set, this throws NullPointerException with the message "No input set"
        // instead of an IOException.
        Object currentInput = Objects.requireNonNull( this.input, "No input set" );
        // Only ImageInputStream is accepted, the single input type the SPI declares.
        if( !(currentInput instanceof ImageInputStream) ) {
            throw new IOException( "Unsupported input type: " + currentInput.getClass().getName() );
        }
        ImageInputStream in = (ImageInputStream)currentInput;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // Copies the remaining stream in 8 KB chunks until read returns 0 or -1, because the jsvg
        // loader takes a plain InputStream.
        while( (read = in.read( chunk )) > 0 ) {
            buffer.write( chunk, 0, read );
        }
        SVGLoader loader = new SVGLoader();
        SVGDocument document = loader.load( new ByteArrayInputStream( buffer.toByteArray() ), null, LoaderContext.createDefault() );
        // A null result from the loader becomes an IOException, so callers of getDocument never
        // receive null.
        if( document == null ) {
            throw new IOException( "Data could not be parsed as SVG" );
        }
        this.svgDocument = document;
        return document;
    }

    @Override
    public int getNumImages( final boolean allowSearch ) {
        return 1;
    }

    @Override
    public int getWidth( final int imageIndex ) throws IOException {
        checkImageIndex( imageIndex );
        // A fractional size is truncated, for example 120.9 becomes 120.
        return (int)getDocument().size().width;
    }

    @Override
    public int getHeight( final int imageIndex ) throws IOException {
        checkImageIndex( imageIndex );
        return (int)getDocument().size().height;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes( final int imageIndex ) throws IOException {
        checkImageIndex( imageIndex );
        // Only ARGB is offered, matching the type that read creates.
        return Collections.singletonList( ImageTypeSpecifier.createFromBufferedImageType( BufferedImage.TYPE_INT_ARGB ) ).iterator();
    }

    @Override
    public ImageReadParam getDefaultReadParam() {
        return new ImageReadParam();
    }

    @Override
    @Nullable
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    @Nullable
    public IIOMetadata getImageMetadata( final int imageIndex ) throws IOException {
        checkImageIndex( imageIndex );
        return null;
    }

    @Override
    @Nonnull
    public BufferedImage read( final int imageIndex, final ImageReadParam param ) throws IOException {
        checkImageIndex( imageIndex );
        SVGDocument document = getDocument();
        int width = (int)document.size().width;
        int height = (int)document.size().height;
        // The requested render size replaces the document size. For example, a 100.5 by 50
        // document with a 300 by 150 source render size renders at 300 by 150, scaled through the
        // ViewBox.
        if( param != null && param.getSourceRenderSize() != null ) {
            width = param.getSourceRenderSize().width;
            height = param.getSourceRenderSize().height;
        }
        // Sizes of zero or below are raised to 1, because the BufferedImage constructor throws
        // IllegalArgumentException for non-positive dimensions, e.g. an SVG whose size truncates
        // to 0.
        if( width <= 0 ) {
            width = 1;
        }
        if( height <= 0 ) {
            height = 1;
        }
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // The ViewBox covers the whole target image, so jsvg scales the drawing to fill width
            // by height.
            document.render( null, graphics, new ViewBox( width, height ) );
        } finally {
            // Disposing in finally releases the graphics context even when rendering throws.
            graphics.dispose();
        }
        return image;
    }

    /**
     * Throws IndexOutOfBoundsException for any index other than 0, since getNumImages reports one
     * image.
     */
    private void checkImageIndex( final int imageIndex ) {
        if( imageIndex != 0 ) {
            throw new IndexOutOfBoundsException( "Only image index 0 is supported, got " + imageIndex );
        }
    }

}
