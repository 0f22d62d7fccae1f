package com.inet.pdfc.util;

import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.thread.SessionLocal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Helpers for sizing, aligning and analyzing the rendered page images.
 */
public class PageImageUtil
{

    /**
     * The max amount of images stored.
     */
    private static final int IMAGE_CACHE_SIZE = 300;

    /**
     * One resized-image cache per session, created lazily by getCache and dropped by clearCache.
     */
    private static final SessionLocal<MemoryStoreMap<String, BufferedImage>> imageCache = new SessionLocal<>();

    @Nonnull
    private static MemoryStoreMap<String, BufferedImage> getCache()
    {
        MemoryStoreMap<String, BufferedImage> map = imageCache.get();
        if( map == null )
        {
            // Double-checked creation so two threads of the same session cannot each install their
            // own map and lose entries put into the other.
            synchronized( imageCache )
            {
                map = imageCache.get();
                if( map == null )
                {
                    // Holds at most IMAGE_CACHE_SIZE resized images.
                    map = new MemoryStoreMap<>( IMAGE_CACHE_SIZE, true );
                    imageCache.set( map );
                }
            }
        }
        return map;
    }

    /**
     * @param model
     * @return four times the largest page width and height of the model
     */
    @Nonnull
    public static Pair<@Nonnull Integer> getScaledPageSize( @Nonnull ResultModel model )
    {
        @Nonnull
        Pair<Integer> maxWH = getMaxPageSize( model );
        // Scales both sides by 4, e.g. a largest page of 595 x 842 gives 2380 x 3368.
        maxWH = new Pair<>( maxWH.get( true ) * 4, maxWH.get( false ) * 4 );
        return maxWH;
    }

    /**
     * make sure 2 images of same size and also same if scaled
     *
     * @param rendered1
     * @param rendered2
     * @return the pair of images with identical size, or null if their aspect ratios differ by more than a factor of 4
     */
    public static Pair<BufferedImage> alignImagePair( BufferedImage rendered1, BufferedImage rendered2 )
    {
        int w1 = rendered1.getWidth( null );
        int h1 = rendered1.getHeight( null );
        int w2 = rendered2.getWidth( null );
        int h2 = rendered2.getHeight( null );
        BufferedImage r1;
        BufferedImage r2;
        if( w1 == w2 && h1 == h2 )
        {
            // Same size but only one side has alpha: both go through getResizedImage so
            // transparent areas become white and both results share TYPE_INT_RGB.
            if( rendered1.getColorModel().hasAlpha() != rendered2.getColorModel().hasAlpha() )
            {
                r1 = getResizedImage( rendered1, w1, h1, true );
                r2 = getResizedImage( rendered2, w2, h2, false );
            }
            else
            {
                r1 = rendered1;
                r2 = rendered2;
            }
        }
        else
        {
            // Aspect ratio width/height; e.g. 100x400 gives 0.25 and 400x100 gives 4, a ratio of
            // 16, so the pair is rejected.
            double r1y = (double)w1 / h1;
            double r2y = (double)w2 / h2;
            if( Math.max( r1y, r2y ) / Math.min( r1y, r2y ) > 4 )
            {
                return null;
            }
            // Both images are scaled to the smaller pixel area so neither is enlarged. The int
            // product can overflow for very large images.
            if( w1 * h1 < w2 * h2 )
            {
                r1 = getResizedImage( rendered1, w1, h1, true );
                r2 = getResizedImage( rendered2, w1, h1, false );
            }
            else
            {
                r1 = getResizedImage( rendered1, w2, h2, true );
                r2 = getResizedImage( rendered2, w2, h2, false );
            }
        }
        return new Pair<>( r1, r2 );
    }

    /**
     * Look for the highest Width and height amongst images
     *
     * @param model  The Model to check height and width
     * @return pair of the highest width (true) and the highest height (false)
     */
    @Nonnull
    public static Pair<@Nonnull Integer> getMaxPageSize( @Nonnull ResultModel model )
    {
        int maxHeight = 0, maxWidth = 0;
        // Iterates over the longer document; the shorter side returns null pages past its end,
        // which are skipped.
        int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );
        for( int index = 0; index < pageCount; index++ )
        {
            ResultPage f = model.getPage( index, true );
            if( f != null )
            {
                maxHeight = Math.max( f.getHeight(), maxHeight );
                maxWidth = Math.max( f.getWidth(), maxWidth );
            }
            f = model.getPage( index, false );
            if( f != null )
            {
                maxHeight = Math.max( f.getHeight(), maxHeight );
                maxWidth = Math.max( f.getWidth(), maxWidth );
            }
        }
        return new Pair<>( maxWidth, maxHeight );
    }

    /**
     * Get a resized version of an image. The returned image will have the given width and height. If possible the provided image will be returned but this is only the
     * case if the width and height of the image are equals to the given width and height. If this is not the case a new image will be created and the original image
     * resize to fill the new provided image.
     *
     * @param image  the image which should be resized
     * @param width  the width of the target image
     * @param height the height of the target image
     * @param pdf1   is this the left side of the compare
     * @return the image with the given height and width
     */
    public static BufferedImage getResizedImage( BufferedImage image, int width, int height, boolean pdf1 )
    {
        BufferedImage shot = image;
        String imageKey = null;
        if( image instanceof SerializableImage )
        {
            SerializableImage serializableImage = (SerializableImage)image;
            Image serializableImageImage = serializableImage.getImage();
            PersistenceKey persistenceKey = serializableImage.getPersistenceKey();
            imageKey = persistenceKey != null ? persistenceKey.toString() : null;
            if( imageKey != null )
            {
                // The key includes target size and side, so the same source resized for different
                // targets or for the first and second document gets separate entries.
                imageKey += "_" + width + "_" + height + "_" + (pdf1 ? "first" : "second");
                //check if resized image is in cache
                shot = getCache().get( imageKey );
                if( shot != null )
                {
                    return shot;
                }
            }
            // Same size and no transparency: the wrapped image is returned and cached as is,
            // without copying.
            if( width == serializableImage.getWidth() && height == serializableImage.getHeight() )
            {
                if( serializableImageImage instanceof BufferedImage )
                {
                    //if transparency
                    if( !hasTransparency( (BufferedImage)serializableImageImage ) )
                    {
                        if( imageKey != null )
                        {
                            getCache().put( imageKey, (BufferedImage)serializableImageImage );
                        }
                        return (BufferedImage)serializableImageImage;
                    }
                    // else proceed to resize
                }
                else
                {
                    BufferedImage bufferedImage = serializableImage.getBufferedImage();
                    //if transparency
                    if( !hasTransparency( bufferedImage ) )
                    {
                        if( imageKey != null )
                        {
                            getCache().put( imageKey, bufferedImage );
                        }
                        return bufferedImage;
                    }
                    // else proceed to resize
                }
            }
        }
        else if( shot instanceof BufferedImage )
        {
            // Plain BufferedImage results are never cached because there is no persistence key to
            // build a cache key from.
            if( width == shot.getWidth() && height == shot.getHeight() && !hasTransparency( shot ) )
            {
                return shot;
            }
        }

        // white background on transparent areas

        BufferedImage shotPdf1Resized = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        // Fill white first so transparent pixels come out white in the opaque RGB result instead
        // of black.
        Graphics2D g2 = shotPdf1Resized.createGraphics();
        g2.setColor( Color.WHITE );
        g2.fillRect( 0, 0, width, height );
        g2.drawImage( image, 0, 0, width, height, null );
        g2.dispose();
        // Releases cached resources of the new image; the pixel data itself stays valid.
        shotPdf1Resized.flush();
        if( imageKey != null )
        {
            getCache().put( imageKey, shotPdf1Resized );
        }
        return shotPdf1Resized;
    }

    /**
     * Check if image has transparency
     *
     * @param image The image to examine
     * @return true if the image has transparency
     */
    static boolean hasTransparency( BufferedImage image )
    {
        switch( image.getType() )
        {
            case BufferedImage.TYPE_CUSTOM:
            case BufferedImage.TYPE_BYTE_BINARY:
            case BufferedImage.TYPE_BYTE_INDEXED:
                // For these types only the color model is consulted; pixels are not inspected, so
                // an alpha channel that is fully opaque still counts as transparent.
                return image.getColorModel().hasAlpha();
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                if( !image.getColorModel().hasAlpha() )
                {
                    return false;
                }
                DataBuffer buffer1 = image.getRaster().getDataBuffer();
                if( buffer1 instanceof DataBufferByte )
                {
                    DataBufferByte buffer = (DataBufferByte)buffer1;
                    // One bank per component: bank 3 is checked for any alpha byte other than -1
                    // (0xFF, fully opaque).
                    if( buffer.getNumBanks() == 4 )
                    {
                        byte[] alphaData = buffer.getData( 3 );
                        for( int i = 0; i < alphaData.length; i++ )
                        {
                            if( alphaData[i] != -1 )
                            {
                                return true;
                            }
                        }

                    }
                    // Interleaved 4-byte pixels in a single bank: every 4th byte starting at 0 is
                    // checked as the alpha byte. With 4 banks the previous check already returned
                    // if it found anything.
                    if( buffer.getNumBanks() == 1 && image.getRaster().getNumDataElements() == 4 )
                    {
                        byte[] values = buffer.getData( 0 );

                        for( int i = 0; i < values.length; i += 4 )
                        {
                            if( values[i] != -1 )
                            {
                                return true;
                            }
                        }
                    }

                    return false;
                }
                else if( buffer1 instanceof DataBufferInt )
                {
                    DataBufferInt buffer = (DataBufferInt)buffer1;

                    // Any value other than 0x00FFFFFF in bank 0 counts as transparency.
                    if( buffer.getNumBanks() == 4 )
                    {
                        int[] alphaData = buffer.getData( 0 );
                        for( int i = 0; i < alphaData.length; i++ )
                        {
                            if( alphaData[i] != 0x00FFFFFF )
                            {
                                return true;
                            }
                        }

                    }

                    if( buffer.getNumBanks() == 1 )
                    {
                        int[] alphaData = buffer.getData( 0 );

                        for( int i = 0; i < alphaData.length; i++ )
                        {
                            // Unsigned shift extracts the top alpha byte of a packed ARGB int;
                            // anything below 255 is not fully opaque.
                            if( alphaData[i] >>> 24 < 255 )
                            {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                // Unrecognised buffer layout is treated as transparent, so the image is redrawn
                // onto white.
                return true; // unknown status
        }
        return false;
    }

    /**
     * Add element to area if candidates contains point
     *
     * @param point      starting point
     * @param candidates possible points
     * @param area       growing area
     */
    public static void floodFill( Point point, HashSet<Point> candidates, HashSet<Point> area )
    {
        // Breadth-first growth: each round processes one ring of points around the previous ring.
        HashSet<Point> neighbors = new HashSet<>();
        neighbors.add( point );
        for( ; ; )
        {
            HashSet<Point> nextNeighbors = new HashSet<>();
            for( Point n : neighbors )
            {
                //look in all neighbor pixels and add to next neighbors
                for( Point nextNeighbor : collectNeighbors( n, candidates ) )
                {
                    // Points already in area are skipped; collectNeighbors also removes found
                    // points from candidates, so no point is handed out twice.
                    if( !area.contains( nextNeighbor ) )
                    {
                        nextNeighbors.add( nextNeighbor );
                    }
                }
            }
            //remove neighbors
            candidates.removeAll( neighbors );
            //add neighbors
            area.addAll( neighbors );
            //continue with the next ring of neighbors
            neighbors = nextNeighbors;
            //break if no neighbors found
            if( neighbors.isEmpty() )
            {
                break;
            }
        }
    }

    /**
     * Returns the up to 9 points in the 3x3 block around p, p included, that are in pixels, and
     * removes them from pixels. The set is modified as a side effect.
     */
    public static HashSet<Point> collectNeighbors( Point p, HashSet<Point> pixels )
    {
        HashSet<Point> neighbors = new HashSet<>();
        //look 1 around a pixel including corners, collected points are removed from the pixels

        for( int ax = -1; ax <= 1; ax++ )
        {
            for( int ay = -1; ay <= 1; ay++ )
            {
                Point p2 = new Point( p.x + ax, p.y + ay );
                if( pixels.contains( p2 ) )
                {
                    neighbors.add( p2 );
                }
            }
        }
        pixels.removeAll( neighbors );
        return neighbors;

    }

    public static void clearCache()
    {
        MemoryStoreMap<String, BufferedImage> map = imageCache.get();
        if( map != null )
        {
            map.clear();
        }
        // Clearing before unsetting also empties the map for anyone still holding it; the next
        // getCache creates a fresh map.
        imageCache.set( null );
    }
}
