package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper to read an image from an inputstream and generating a BufferedImage from it. Also meta
 * information from the image are returned.
 */
@InternalApi
public class PdfcImageIO {


    /**
     * The property with the size in milimeter as string with double value.
     */
    public static final String VERTICAL_PIXEL_SIZE = "VerticalPixelSize";


    /**
     * The property with the size in milimeter as string with double value.
     */
    public static final String HORIZONTAL_PIXEL_SIZE = "HorizontalPixelSize";

    /**
     * Factor for dpi/dpmm conversion
     */
    public static final float DPI_TO_DPMM = 25.4f;


    /**
     * Result of a read: the decoded image, a single dpi value or -1, and the flattened metadata of
     * every format the reader offers.
     */
    @InternalApi
    public static class ImageWithMeta {

        private BufferedImage image;

        private int dpi;

        private Properties metaInfo;


        private ImageWithMeta( BufferedImage image, int dpi, Properties allMetaInfo ) {
            this.image = image;
            this.dpi = dpi;
            this.metaInfo = allMetaInfo;
        }

        /**
         * Get the image
         *
         * @return the image
         */
        public BufferedImage getImage() {
            return image;
        }


        /**
         * Get the dpi of the image
         *
         * @return the dpi value, -1 if unknown
         */
        public int getDPI() {
            return dpi;
        }


        /**
         * Get all meta info that was extracted from the stream. The meta info are contained as key
         * value pairs. The key is the dot separated path of the metadata node names, the value is the
         * value of the first attribute of that node.
         *
         * @return the metainfo.
         */
        public Properties getMeta() {
            return metaInfo;
        }
    }


    /**
     * Read the image from the file
     *
     * @param path the file to read from
     * @return the image if existing. Null is for invalid inputs
     * @throws IOException on any io errors
     */
    public static ImageWithMeta readImage( final File path ) throws IOException {
        try( ImageInputStream iis = ImageIO.createImageInputStream( path ) ) {
            return readFromStream( iis );
        }
    }


    /**
     * Read the image from the stream
     *
     * @param in the stream to read from
     * @return the image if existing. Null is for invalid inputs
     * @throws IOException on any io errors
     */
    public static ImageWithMeta readImage( final InputStream in ) throws IOException {
        return readFromStream( ImageIO.createImageInputStream( in ) );
    }


    /**
     * Only the first reader found for the stream is used, and only image 0 is decoded, so further
     * frames of multi-image formats are ignored. Returns null when no installed reader recognises
     * the data.
     */
    private static ImageWithMeta readFromStream( ImageInputStream iis ) throws IOException {
        Iterator<ImageReader> iterator = ImageIO.getImageReaders( iis );
        if( !iterator.hasNext() ) {
            return null;
        }

        ImageReader reader = iterator.next();
        reader.setInput( iis );

        final BufferedImage image = reader.read( 0 );
        int xDPI = -1;
        int yDPI = -1;

        // extract all relevant properties
        Properties properties = new Properties();
        IIOMetadata metaData = reader.getImageMetadata( 0 );
        if( metaData != null ) {

            String[] formatNames = metaData.getMetadataFormatNames();
            // All formats share one Properties object and start with an empty prefix. A key
            // produced by a later format replaces an equal key from an earlier one.
            for( String format : formatNames ) {
                String prefix = "";
                Node node = metaData.getAsTree( format );
                collectMetadata( (IIOMetadataNode)node, properties, prefix );
            }

            // Reads the standard tree again and relies on the reader offering that format. Its
            // pixel sizes are millimetres per pixel, so dpi is 25.4 divided by them: 0.254 mm
            // gives 100 dpi.
            IIOMetadataNode root = (IIOMetadataNode)metaData.getAsTree( "javax_imageio_1.0" );
            NodeList horizontal = root.getElementsByTagName( HORIZONTAL_PIXEL_SIZE );
            if( horizontal.getLength() > 0 ) {
                float horizontalResolution =
                        Float.parseFloat( ((IIOMetadataNode)horizontal.item( 0 )).getAttributes().item( 0 ).getNodeValue() );
                xDPI = Math.round( DPI_TO_DPMM / horizontalResolution );
            }
            NodeList vertical = root.getElementsByTagName( VERTICAL_PIXEL_SIZE );
            if( vertical.getLength() > 0 ) {
                float verticalResolution =
                        Float.parseFloat( ((IIOMetadataNode)vertical.item( 0 )).getAttributes().item( 0 ).getNodeValue() );
                yDPI = Math.round( DPI_TO_DPMM / verticalResolution );
            }
        }
        // Combines both axes: 72 and 96 give the integer mean 84. A single positive axis is used
        // alone, and with none the result stays -1. Results that are not positive count as
        // unknown.
        int dpi = -1;
        if( xDPI > 0 ) {
            if( yDPI > 0 ) {
                dpi = (xDPI + yDPI) / 2;
            } else {
                dpi = xDPI;
            }
        } else if( yDPI > 0 ) {
            dpi = yDPI;
        }
        return new ImageWithMeta( image, dpi, properties );
    }


    /**
     * Flattens the tree into dot-joined node-name paths below the root name, e.g. ending in
     * "Dimension.HorizontalPixelSize". Only the first attribute of a node is stored. Nodes without
     * attributes only lengthen the path, and a later sibling with the same name overwrites an
     * earlier one.
     */
    private static void collectMetadata( IIOMetadataNode node, Properties properties, String prefix ) {
        // The blank check keeps the top-level key free of a leading dot.
        String newprefix = prefix + (prefix.isBlank() ? "" : ".") + node.getNodeName();
        if( node.getAttributes().getLength() != 0 ) {
            properties.put( newprefix, node.getAttributes().item( 0 ).getNodeValue() );
        }
        for( int i = 0; i < node.getLength(); i++ ) {
            collectMetadata( (IIOMetadataNode)node.item( i ), properties, newprefix );
        }
    }


    /**
     * Write the image to the given path or outputStream.
     *
     * @param image the image.
     * @param dpi the dpi for the image. This can be negative
     * @param formatName the name of the format e.g. png, jpg, ...
     * @param out the path to write to. Can not be null. Must be of type {@link File} or
     *            {@link OutputStream}. Anything else will lead to an {@link IllegalArgumentException}
     * @throws IOException on any io error
     */
    public static void writeImage( BufferedImage image, int dpi, String formatName, Object out ) throws IOException {
        // Checked before any writer is looked up. A null out also fails here, but with a
        // NullPointerException from getClass.
        if( !(out instanceof File) && !(out instanceof OutputStream) ) {
            throw new IllegalArgumentException( "The parameter 'out' has to be either a File or an OutputStream. A '"
                + out.getClass().getSimpleName() + "' is not allowe here" );
        }
        // Writers are tried in registry order; the first one with writable metadata in the
        // standard format is used and the loop ends. If none qualifies, nothing is written and no
        // exception is thrown.
        Iterator<ImageWriter> writerIterator = ImageIO.getImageWritersByFormatName( formatName );
        while( writerIterator.hasNext() ) {
            // try next writer
            ImageWriter writer = writerIterator.next();
            //create default parameter
            ImageWriteParam param = writer.getDefaultWriteParam();
            //get meta data to write out meta infos
            ImageTypeSpecifier specifier =
                    ImageTypeSpecifier.createFromRenderedImage( image );
            IIOMetadata metadata = writer.getDefaultImageMetadata( specifier, param );
            if( metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported() ) {
                // not possible in this one. try next writer
                continue;
            }
            // Only the format name decides the branch. Every other format, not just JPEG, goes
            // through the RGB conversion; the JFIF tree is only merged for the JPEG native format.
            if( "png".equalsIgnoreCase( formatName ) ) {
                writePngDpi( metadata, dpi );
            } else {
                // Drawing onto TYPE_INT_RGB drops the alpha channel, so transparent pixels end up
                // over the black of the fresh image.
                if( image.getColorModel().getNumComponents() != 3 && image.getColorModel().getNumComponents() != 1 ) {
                    // convert images with other than 1 or 3 color components to RGB
                    BufferedImage copy = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
                    Graphics graphics = copy.getGraphics();
                    graphics.drawImage( image, 0, 0, null );
                    graphics.dispose();
                    image = copy;
                    // now the metadata object is not synced anymore to the new image. So create again
                    specifier =
                            ImageTypeSpecifier.createFromBufferedImageType( image.getType() );
                    metadata = writer.getDefaultImageMetadata( specifier, param );
                }
                if( "javax_imageio_jpeg_image_1.0".equals( metadata.getNativeMetadataFormatName() ) ) {
                    writeJpegDpi( metadata, dpi );
                }
            }
            // The stream is closed in the finally block even when the write fails.
            ImageOutputStream ios = ImageIO.createImageOutputStream( out );
            try {
                writer.setOutput( ios );
                writer.write( metadata, new IIOImage( image, null, metadata ), param );
            } finally {
                ios.close();
            }
            break;
        }
    }


    /**
     * Write the DPI as pixel size in the standard metadata format.
     *
     * @param meta the meta data to modify
     * @param dpi the dpi
     * @throws IOException if something goes wrong
     */
    private static void writePngDpi( IIOMetadata meta, int dpi ) throws IOException {
        // The same value is used for both axes: 254 dpi gives 10.0.
        double dpmm = dpi / DPI_TO_DPMM;

        IIOMetadataNode horiz = new IIOMetadataNode( HORIZONTAL_PIXEL_SIZE );
        horiz.setAttribute( "value", Double.toString( dpmm ) );

        IIOMetadataNode vert = new IIOMetadataNode( VERTICAL_PIXEL_SIZE );
        vert.setAttribute( "value", Double.toString( dpmm ) );

        IIOMetadataNode dim = new IIOMetadataNode( "Dimension" );
        dim.appendChild( horiz );
        dim.appendChild( vert );

        IIOMetadataNode root = new IIOMetadataNode( "javax_imageio_1.0" );
        root.appendChild( dim );

        // The tree is merged into the writer's default metadata in the standard format. Any writer
        // reaching this point supports that format, as checked in writeImage.
        meta.mergeTree( "javax_imageio_1.0", root );
    }


    /**
     * Write the DPI as density of the JFIF marker in the JPEG metadata format.
     *
     * @param meta the meta data to modify
     * @param dpi the dpi
     */
    private static void writeJpegDpi( IIOMetadata meta, int dpi ) {
        // JFIF APP0 values: version 1.2, no thumbnail, and resUnits 1 meaning density in dots per
        // inch, with the same density on both axes.
        String metaFormatName = "javax_imageio_jpeg_image_1.0";
        IIOMetadataNode root = new IIOMetadataNode( metaFormatName );
        IIOMetadataNode jfif = new IIOMetadataNode( "JPEGvariety" );
        IIOMetadataNode aunt = new IIOMetadataNode( "markerSequence" );
        IIOMetadataNode jfifNode = new IIOMetadataNode( "app0JFIF" );

        jfifNode.setAttribute( "majorVersion", "1" );
        jfifNode.setAttribute( "minorVersion", "2" );
        jfifNode.setAttribute( "thumbWidth", "0" );
        jfifNode.setAttribute( "thumbHeight", "0" );
        jfifNode.setAttribute( "resUnits", "1" );
        jfifNode.setAttribute( "Xdensity", String.valueOf( dpi ) );
        jfifNode.setAttribute( "Ydensity", String.valueOf( dpi ) );

        // The root carries JPEGvariety and markerSequence in the order of the native JPEG tree;
        // markerSequence stays empty.
        root.appendChild( jfif );
        root.appendChild( aunt );
        jfif.appendChild( jfifNode );
        // A tree the writer rejects is dropped silently, and the write still goes ahead with the
        // default metadata.
        try {
            meta.mergeTree( metaFormatName, root );
        } catch( IIOInvalidTreeException e ) {
            // ignored, the image is written without dpi
        }
    }

}
