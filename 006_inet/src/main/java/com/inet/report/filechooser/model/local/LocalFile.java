/*
 * Represents one regular file on the local disk as an element of the chooser model. It holds the
 * java.io.File together with its parent LocalFolder and LocalLocation. Metadata calls read the
 * file system directly, while icon and preview images are computed on first request and cached in
 * fields. When an icon is asked for on the event dispatch thread without waiting, the lookup runs
 * as a task on the location's NameAndIconLoader, and LocationUtils.fireElementChanged announces
 * the result so views can repaint. Equality and hashing both use the absolute path.
 */
package com.inet.report.filechooser.model.local;

import com.inet.report.filechooser.directorytree.NameAndIconLoader;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.LocationUtils;
import com.inet.report.filechooser.utils.FileChooserIcons;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Implementation of {@link IFile} for a {@link File} on the local machine
 */
public class LocalFile implements IFile
{

    /**
     * Never reassigned; every file-system query goes through it.
     */
    private final File file;

    /**
     * Set from outside through setThumbNail and preferred over any preview computed here.
     */
    private Icon thumbNail;

    private final LocalFolder parentFolder;

    private final LocalLocation location;

    /**
     * Cached result of getPreview, including the placeholder icons, so a file is decoded at most
     * once per object.
     */
    private Icon preview;

    /**
     * Last icon produced by either path of getIcon, returned while an asynchronous lookup is still
     * pending.
     */
    private Icon lastIcon;

    /**
     * Lowercase extensions that getPreview tries to decode directly with ImageIO.
     */
    private static List<String> imageExtensions = new ArrayList<String>();

    static
    {
        imageExtensions.add( "jpeg" );
        imageExtensions.add( "jpg" );
        imageExtensions.add( "png" );
        imageExtensions.add( "bmp" );
        imageExtensions.add( "gif" );
        imageExtensions.add( "tif" );
        imageExtensions.add( "ico" );
    }

    public LocalFile( File file, LocalFolder parentFolder, LocalLocation location )
    {
        this.file = file;
        this.parentFolder = parentFolder;
        this.location = location;
    }

    @Override
    public ILocation getLocation()
    {
        return location;
    }

    @Override
    public String getDisplayName()
    {
        return getName();
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    /**
     * Cached icon, null until resolved and reset by rename; both getIcon and the loader task write
     * it.
     */
    private Icon icon;

    /**
     * Report (.rpt) and dataview files get fixed icons without touching the file system. For other
     * files, a call on the event dispatch thread with wait false queues a lookup and at once
     * returns lastIcon or the look-and-feel file icon. Every other call resolves the icon
     * synchronously through the location's JFileChooser, falling back to the FileView.fileIcon and
     * then the Tree.leafIcon UI defaults.
     */
    @Override
    public Icon getIcon( boolean showName, boolean wait )
    {
        if( icon != null )
            return icon;

        String fName = getName().toLowerCase();
        if( fName.endsWith( ".rpt" ) )
        {
            icon = FileChooserIcons.ICON_REPORT;
        }
        else if( fName.endsWith( ".dataview" ) )
        {
            icon = FileChooserIcons.ICON_DATAVIEW;
        }

        if( icon != null )
            return icon;

        // Skipping the synchronous path here keeps the event dispatch thread from waiting on the
        // system icon lookup.
        if( !wait && SwingUtilities.isEventDispatchThread() )
        {
            // load the icon asynchronously with the name and icon loader
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    JFileChooser fileChooser = location.getFileChooser();
                    if( fileChooser != null )
                    {
                        try
                        {
                            icon = fileChooser.getIcon( file );
                        }
                        catch( Throwable th )
                        {
                            // leave the default icon
                        }
                    }
                    if( icon == null )
                    {
                        icon = UIManager.getIcon( "FileView.fileIcon" );
                    }
                    if( icon == null )
                    {
                        icon = UIManager.getIcon( "Tree.leafIcon" );
                    }
                    // Listeners are only notified when there is an icon to show.
                    if( icon != null )
                    {// only fire if there is an icon to update
                        LocationUtils.fireElementChanged( LocalFile.this );
                    }
                    lastIcon = icon;
                }
            };

            // The loader is created and started lazily on the location the first time one of its
            // files needs an asynchronous icon.
            if( location.getNameAndIconLoader() == null )
            {
                location.setAndStartNameAndIconLoader( new NameAndIconLoader() );
            }
            location.getNameAndIconLoader().execute( task );
            if( lastIcon != null )
                return lastIcon;
            return UIManager.getIcon( "FileView.fileIcon" );
        }

        if( icon == null )
        {
            JFileChooser fileChooser = location.getFileChooser();
            if( fileChooser != null )
            {
                try
                {
                    icon = fileChooser.getIcon( file );
                }
                catch( Throwable th )
                {
                    // leave the default icon
                }
            }
        }
        if( icon == null )
        {
            icon = UIManager.getIcon( "FileView.fileIcon" );
        }
        if( icon == null )
        {
            icon = UIManager.getIcon( "Tree.leafIcon" );
        }
        lastIcon = icon;
        return icon;

    }

    @Override
    public List<String> getKeywords()
    {
        return null;
    }

    @Override
    public boolean setKeywords( List<String> keywords )
    {
        return false;
    }

    @Override
    public Date getLastModified()
    {
        return new Date( file.lastModified() );
    }

    @Override
    public IFolder getParent()
    {
        return parentFolder;
    }

    @Override
    public String getRelativePath()
    {
        return file.getParentFile().getAbsolutePath();
    }

    /**
     * Looks in this order: a thumbnail set from outside, the cached preview, a decoded image for
     * known image extensions, then a PNG stored as Thumbnails/thumbnail.png inside the file read
     * as a ZIP archive. Failing those, it uses a placeholder, one for .rpt files and another for
     * everything else. All errors are swallowed, and the placeholder is cached like a real
     * preview, so failed files are not retried.
     */
    @Override
    public Icon getPreview()
    {
        if( thumbNail != null )
        {
            return thumbNail;
        }
        if( preview != null )
        {
            return preview;
        }

        String name = getName();
        int index = name.lastIndexOf( '.' );
        if( index > 0 )
        {
            try
            {
                String ending = name.substring( index + 1 );
                Runtime runtime = Runtime.getRuntime();
                // Images are decoded only while more than 10 MB of heap headroom remain: maximum
                // heap minus claimed heap plus its free part. With a 256 MB maximum, 200 MB
                // claimed and 20 MB free, that is 76 MB, so decoding goes ahead.
                if( imageExtensions.contains( ending.toLowerCase() )
                    && runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory() > 10 * 1024 * 1024 )
                {
                    BufferedImage image = ImageIO.read( file );
                    if( image != null )
                    {
                        Image scaledImage = scaleImage( image );
                        preview = new ImageIcon( scaledImage );
                    }
                }
            }
            catch( Throwable th )
            {
                // ignore this
            }
        }
        // try to read the thumbnail if available
        if( preview == null )
        {
            InputStream stream = null;
            ZipFile zip = null;
            try
            {
                // A file that is not an archive makes the ZipFile constructor throw; the catch
                // below absorbs this and leaves the placeholder step to fill preview.
                zip = new ZipFile( file );
                ZipEntry thumbnailEntry = zip.getEntry( "Thumbnails/thumbnail.png" );
                if( thumbnailEntry != null )
                {
                    try
                    {
                        stream = zip.getInputStream( thumbnailEntry );
                        BufferedImage image = ImageIO.read( stream );
                        if( image != null )
                        {
                            Image scaledImage = scaleImage( image );
                            preview = new ImageIcon( scaledImage );
                        }
                    }
                    catch( OutOfMemoryError ex )
                    {// preview stays null, a placeholder is used below
                    }
                }
            }
            // catch and ignore all exceptions
            catch( Throwable th )
            {
                // ignore this
            }
            finally
            {
                if( zip != null )
                {
                    try
                    {
                        zip.close();
                    }
                    catch( IOException e1 )
                    {
                        // ignore
                    }
                }
                if( stream != null )
                {
                    try
                    {
                        stream.close();
                    }
                    catch( IOException e )
                    {
                        // ignore
                    }
                }
            }
        }
        if( preview == null )
        {
            String lowerCase = file.getName().toLowerCase();
            if( lowerCase.endsWith( ".rpt" ) )
            {
                preview = PREVIEW_NOTHUMBNAIL;
            }
            else
            {
                preview = PREVIEW_NOREPORT;
            }
        }
        return preview;
    }

    /**
     * Shrinks the image so its longer edge is at most 300 pixels, keeping the aspect ratio; for
     * example, 1200 x 600 gives factor 4 and 300 x 150. Smaller images are copied at their own
     * size. The result is always a new ABGR image, so an alpha channel is available.
     */
    private Image scaleImage( Image image )
    {
        if( image == null )
        {
            return image;
        }
        int width = image.getWidth( null );
        int height = image.getHeight( null );
        int newWidth = width;
        int newHeight = height;
        int maxEdge = 300;
        if( width > maxEdge || height > maxEdge )
        {
            float factor = Math.max( width, height ) / ( float ) maxEdge;
            newWidth = ( int ) ( width / factor );
            newHeight = ( int ) ( height / factor );
        }
        // scale the image
        BufferedImage dimg = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics g = dimg.getGraphics();
        g.drawImage( image, 0, 0, newWidth, newHeight, 0, 0, width, height, null );
        return dimg;
    }

    /**
     * Adds flags to a base of 1: 4 when readable and 2 when writable. A readable and writable file
     * gives 7 and a read-only one gives 5.
     */
    @Override
    public int getRights()
    {
        int rights = 1;
        if( file.canRead() )
        {
            rights += 4;
        }
        if( file.canWrite() )
        {
            rights += 2;
        }
        return rights;
    }

    @Override
    public long getSize()
    {
        return file.length();
    }

    @Override
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    /**
     * Two LocalFile objects are equal when their absolute paths match, consistent with hashCode;
     * any other object falls back to identity.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof LocalFile )
        {
            return getAbsolutePath().equals( ( ( LocalFile ) obj ).getAbsolutePath() );
        }
        return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
        return getAbsolutePath().hashCode();
    }

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    @Override
    public boolean exists()
    {
        // False for directories and missing paths; only regular files count.
        return file.isFile();
    }

    @Override
    public boolean isThumbnailCached()
    {
        // Also true once getPreview has stored a placeholder.
        return thumbNail != null || preview != null;
    }

    @Override
    public void setThumbNail( Icon thumbNail )
    {
        this.thumbNail = thumbNail;
    }

    /**
     * Returns a new stream that the caller must close, or null after printing the trace when the
     * file cannot be opened.
     */
    @Override
    public InputStream getInputStream()
    {
        try
        {
            return new FileInputStream( file );
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean delete()
    {
        return file.delete();
    }

    @Override
    public boolean rename( String name )
    {
        // Dropping the cached icon makes the next getIcon look it up again; the result is whatever
        // File.renameTo reports.
        icon = null;
        return file.renameTo( new File( file.getParentFile(), name ) );
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
