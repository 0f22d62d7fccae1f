/*
 * Caches what is needed to redraw the pages of both compared documents: rendered pages, embedded
 * images and fonts. A page is registered with its size at once and rendered on a shared pool of
 * daemon threads. The result is held through a soft reference and also written to a temporary
 * directory owned by the instance, so drawing can reload it after the garbage collector clears it.
 * Embedded images follow the same pattern with numeric indexes, and fonts are kept in an indexed
 * list. clear empties all three and the directory, and finalize removes the directory.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.report.rendering.graphics.CachedPageImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class RenderCache implements PageImageCache {

    /**
     * Leaves three processors free but never uses fewer than two render threads: 8 processors give
     * 5 threads, 4 give max(2, 1) = 2.
     */
    private static final int maxThreads = Math.max( 2, Runtime.getRuntime().availableProcessors() - 3 );
    /**
     * Shared by all instances. With a core size of 0 and a SynchronousQueue nothing waits in a
     * queue: a task gets an idle or new thread up to maxThreads. When all threads are busy,
     * CallerRunsPolicy runs the task on the submitting thread. Idle threads end after 120 seconds.
     */
    private static ThreadPoolExecutor renderExecutor = new ThreadPoolExecutor( 0, maxThreads,
            120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy() );
    static
    {
        // Wraps the default factory only to make the threads daemons, so render threads do not
        // keep the JVM alive.
        final ThreadFactory defaultFactory = renderExecutor.getThreadFactory();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread( Runnable run )
            {
                Thread thread = defaultFactory.newThread( run );
                thread.setDaemon( true );
                return thread;
            }
        };
        renderExecutor.setThreadFactory( factory );
    }

    private static final AtomicInteger tempCounter = new AtomicInteger( 1000000 );

    /**
     * Keyed like pagA0 and guarded by synchronizing on the map itself.
     */
    private HashMap<String, CacheEntry> cacheMap;
    /**
     * imageList also serves as the lock for imageIndexMap, which maps an image's identity string
     * to its position in the list.
     */
    private ArrayList<ImageHolder> imageList;
    private HashMap<String, Integer> imageIndexMap;
    /**
     * fontList is the lock for fontMap; a font's index is its position in the list.
     */
    private ArrayList<Font> fontList;
    private HashMap<Font, Integer> fontMap;
    File tempDir;

    /**
     * Holds the size of one page and its rendered image. The image sits behind a SoftReference
     * that starts out empty, so getPageImage returns null before rendering and after the collector
     * clears it. The disk copy named by key is the fallback.
     */
    static class CacheEntry {

        String key;
        private float width;
        private float height;
        private SoftReference<CachedPageImage> pageRef = new SoftReference<CachedPageImage>( null );

        private CacheEntry( String key, float width, float height )
        {
            this.key = key;
            this.width = width;
            this.height = height;
        }

        public float getWidth()
        {
            return width;
        }

        public float getHeight()
        {
            return height;
        }

        public CachedPageImage getPageImage()
        {
            return pageRef.get();
        }

        public void setPageImage( CachedPageImage page )
        {
            pageRef = new SoftReference<CachedPageImage>( page );
        }
    }

    private static class ImageHolder {

        private SoftReference<Image> imageRef = new SoftReference<Image>( null );

        public void setImage( Image image )
        {
            imageRef = new SoftReference<Image>( image );
        }

        public Image getImage()
        {
            return imageRef.get();
        }
    }

    private RenderCache()
    {
        cacheMap = new HashMap<String, CacheEntry>();
        imageList = new ArrayList<ImageHolder>();
        imageIndexMap = new HashMap<String, Integer>();
        fontList = new ArrayList<Font>();
        fontMap = new HashMap<Font, Integer>();

        try
        {
            // createTempFile reserves a unique name, which is then deleted and recreated as a
            // directory. deleteOnExit on a directory only works if it is empty at exit, so each
            // file inside is marked as well.
            tempDir = File.createTempFile( "pdfc_" + tempCounter.getAndIncrement(), "rendercache" );
            tempDir.delete();
            tempDir.mkdir();
            tempDir.deleteOnExit();
        }
        catch( IOException e )
        {
            throw new CacheException( "Cannot create temporary folder in '" + System.getProperty( "java.io.tmpdir" ) + "'", e );
        }

        clear();
    }

    public static RenderCache createInstance()
    {
        return new RenderCache();
    }

    public static class CacheException extends RuntimeException {

        private CacheException( Throwable cause )
        {
            super( cause );
        }

        public CacheException( String message, IOException cause )
        {
            super( message, cause );
        }
    }

    public void putPage( boolean left, int pageIndex, final PDFPage page ) throws IOException
    {
        // Keys combine side and index: left page 3 is pagA3, right page 3 is pagB3.
        final String key = pageKey( left, pageIndex );
        putPage( key, page );
    }

    /**
     * The size is registered before rendering starts, so getPageBounds answers at once. The caller
     * then blocks until the render task holds the entry lock, for at most 5 seconds. A drawEntry
     * call made after return therefore waits for the finished image instead of finding neither an
     * image nor a file.
     */
    public void putPage( final String key, final PDFPage page ) throws IOException
    {
        float width = page.getWidth();
        float height = page.getHeight();

        final CacheEntry entry = new CacheEntry( key, width, height );
        final AtomicBoolean ready = new AtomicBoolean( false );
        synchronized( cacheMap )
        {
            cacheMap.put( key, entry );
        }

        renderExecutor.execute( new Runnable() {

            @Override
            public void run()
            {
                // Render the page image and put it into the cache entry
                CachedPageImage pageImage = new RenderCachePageImage( RenderCache.this );
                // The entry lock is held for the whole render, which makes drawEntry wait; ready
                // and notify are set only after the lock is taken.
                synchronized( entry )
                {
                    synchronized( key )
                    {
                        // The flag covers a notify that fires before the caller reaches wait. When
                        // CallerRunsPolicy runs this task on the caller's own thread, ready is
                        // already true and no wait happens.
                        key.notify();
                        ready.set( true );
                    }
                    page.setBuildPageImage( true );
                    Rectangle imageSize = new Rectangle( 0, 0, (int)page.getWidth(), (int)page.getHeight() );
                    Rectangle2D clipRect = new Rectangle2D.Double( 0, 0, page.getWidth(), page.getHeight() );

                    PDFRenderer renderer = new PageImageRenderer( this, page, pageImage, imageSize, clipRect, null );
                    renderer.go( true );
                    renderer.waitForFinish();
                    entry.setPageImage( pageImage );
                }

                // Store on disk for later reuse
                File entryFile = new File( tempDir, entry.key );
                // The file is written under the key string, the same instance as entry.key, and
                // drawEntry reads it under that same lock. A failed write is only logged.
                entryFile.deleteOnExit();
                synchronized( entry.key )
                {
                    try
                    {
                        DataOutputStream stream = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( entryFile ), 65536 ) );
                        pageImage.write( stream );
                        stream.close();
                    }
                    catch( IOException e )
                    {
                        Logger.getLogger( "RenderCache" ).error( e );
                    }
                }
            }
        } );
        synchronized( key )
        {
            if( !ready.get() )
            {
                try
                {
                    key.wait( 5000 );
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Rectangle2D getPageBounds( boolean left, int pageIndex )
    {
        // Returns null for a page that was never put; otherwise the size comes from the entry
        // without waiting for rendering.
        CacheEntry entry = findEntry( left, pageIndex );
        if( entry != null )
            return new Rectangle2D.Float( 0, 0, entry.getWidth(), entry.getHeight() );
        return null;
    }

    private CacheEntry findEntry( boolean left, int pageIndex )
    {
        final String key = pageKey( left, pageIndex );
        return findEntryByKey( key );
    }

    private CacheEntry findEntryByKey( final String key )
    {
        CacheEntry entry;
        synchronized( cacheMap )
        {
            entry = cacheMap.get( key );
        }
        return entry;
    }

    /**
     * Reading the soft reference under the entry lock blocks while the page is still rendering. If
     * the image was collected, it is read back from the key's file under the key lock and kept
     * again. If that file is not readable, nothing is drawn. A read failure becomes a
     * CacheException.
     */
    private void drawEntry( Graphics2D g, CacheEntry entry )
    {
        CachedPageImage image;
        synchronized( entry )
        {
            image = entry.getPageImage();
        }
        if( image == null )
        {
            try
            {
                File storedFile = new File( tempDir, entry.key );
                if( !storedFile.canRead() )
                    return;
                synchronized( entry.key )
                {
                    InputStream is = new BufferedInputStream( new FileInputStream( storedFile ) );
                    image = new RenderCachePageImage( this );
                    image.read( new DataInputStream( is ) );
                    is.close();
                }
                entry.setPageImage( image );
            }
            catch( IOException e )
            {
                throw new CacheException( e );
            }
        }
        synchronized( entry )
        {
            image.draw( g );
        }
    }

    @Override
    @Nullable
    public BufferedImage getPageImage( boolean left, int pageIndex, double rx, double ry )
    {
        CacheEntry entry = findEntry( left, pageIndex );
        if( entry == null )
            return null;
        // The page size is rounded up before scaling: width 595.3 at rx 2 gives round(2 × 596) =
        // 1192 pixels. The white fill is the background the page is drawn over.
        BufferedImage image = new BufferedImage( (int)Math.round( rx * Math.ceil( entry.getWidth() ) ), (int)Math.round( ry * Math.ceil( entry.getHeight() ) ), BufferedImage.TYPE_INT_RGB );
        Graphics2D g = (Graphics2D)image.getGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
        g.scale( rx, ry );
        drawEntry( g, entry );
        return image;
    }

    @Override
    public void renderPage( boolean left, int pageIndex, double scale, Graphics2D g )
    {
        CacheEntry entry = findEntry( left, pageIndex );
        if( entry == null )
            return;
        // The scale stays in the caller's Graphics2D transform after return.
        g.scale( scale, scale );
        drawEntry( g, entry );
    }

    @Override
    public void renderPage( String pageName, Graphics2D g )
    {
        // pageName is used as the cache key directly, for example pagB2, with no scaling.
        CacheEntry entry = findEntryByKey( pageName );
        if( entry == null )
            return;
        drawEntry( g, entry );
    }

    /**
     * An id made from identity hash, size and toString lets the same image object return its
     * stored index. A new image takes the next list position and is written to imgN on the pool.
     * The write task casts it to RenderedImage, so the image must implement that type.
     */
    public int putImage( final Image image ) throws IOException
    {
        final String id = System.identityHashCode( image ) + "/" + image.getWidth( null ) + "/" + image.getHeight( null ) + "/" + image.toString();
        final int index;
        synchronized( imageList )
        {
            Integer existing = imageIndexMap.get( id );
            if( existing != null )
                return existing.intValue();

            index = imageList.size();
            ImageHolder imageHolder = new ImageHolder();
            imageHolder.setImage( image );
            imageList.add( imageHolder );
            imageIndexMap.put( id, index );
        }

        final File file = imageFile( index );
        renderExecutor.execute( new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    file.deleteOnExit();
                }
                catch( RuntimeException e )
                {
                    // A runtime exception from deleteOnExit, such as a SecurityException, skips
                    // writing the file.
                    return;
                }
                RenderedImage image2 = (RenderedImage)image;
                try
                {
                    // Four-band images go to PNG and others to JPG. When ImageIO finds no writer,
                    // the image is copied into a three-band RGB image and written as JPG.
                    String formatName = image2.getSampleModel().getNumBands() == 4 ? "PNG" : "JPG";
                    if( !ImageIO.write( image2, formatName, file ) )
                    {
                        BufferedImage img = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_RGB );
                        img.createGraphics().drawImage( image, 0, 0, null );
                        ImageIO.write( img, img.getSampleModel().getNumBands() == 4 ? "PNG" : "JPG", file );
                    }
                }
                catch( IOException e )
                {
                    Logger.getLogger( "RenderCache" ).error( e );
                }
                synchronized( imageList )
                {
                    // If clear ran during the write, the id is gone from the map and the file is
                    // removed.
                    if( !imageIndexMap.containsKey( id ) )
                    {
                        file.delete();
                    }
                }
            }
        } );

        return index;
    }

    /**
     * Takes an index from putImage; any other index throws IndexOutOfBoundsException. A collected
     * image is read back from imgN under the holder lock, so concurrent callers load it only once.
     */
    public Image getImage( int index ) throws IOException
    {
        ImageHolder holder;
        synchronized( imageList )
        {
            holder = imageList.get( index );
        }
        Image image;
        synchronized( holder )
        {
            image = holder.getImage();
            if( image == null )
            {
                InputStream is = new FileInputStream( imageFile( index ) );
                try
                {
                    image = ImageIO.read( is );
                }
                finally
                {
                    is.close();
                }
                holder.setImage( image );
            }
        }

        return image;
    }

    /**
     * Equal fonts share an index; a new font is appended and gets its list position, so the first
     * font is 0.
     */
    protected int getFontIndex( Font font )
    {
        if( font == null )
            throw new IllegalArgumentException( "Null font" );
        synchronized( fontList )
        {
            Integer existing = fontMap.get( font );
            if( existing != null )
                return existing.intValue();

            int index = fontList.size();
            fontList.add( font );
            fontMap.put( font, index );
            return index;
        }
    }

    protected Font getFont( int index )
    {
        synchronized( fontList )
        {
            return fontList.get( index );
        }
    }

    @Override
    public void clear()
    {
        // Files go first, then the maps; image and font indexes start again at 0 afterwards.
        deleteTempFiles();
        synchronized( cacheMap )
        {
            cacheMap.clear();
        }
        synchronized( imageList )
        {
            imageList.clear();
            imageIndexMap.clear();
        }
        synchronized( fontList )
        {
            fontList.clear();
            fontMap.clear();
        }
    }

    private void deleteTempFiles()
    {
        // Recreates the directory if it is missing so it can be listed. A file that cannot be
        // deleted is reported on stderr and left in place.
        tempDir.mkdirs();
        for( File f : tempDir.listFiles() )
        {
            if( !f.delete() )
                System.err.println( "Unable to clean-up temp file: " + f );
        }
    }

    private String pageKey( boolean left, int pageIndex )
    {
        return ( left ? "pagA" : "pagB" ) + pageIndex;
    }

    private File imageFile( int index )
    {
        // Named img plus the index, for example img0, which cannot clash with the pagA/pagB page
        // files in the same directory.
        return new File( tempDir, "img" + index );
    }

    @Override
    protected void finalize() throws Throwable
    {
        // When the instance is collected, its files are removed and then the empty directory.
        super.finalize();
        deleteTempFiles();
        tempDir.delete();
    }
}
