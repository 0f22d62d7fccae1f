/*
 * A daemon worker thread that turns queued FileItemPanel requests into thumbnails one at a time,
 * in queue order. The constructor loads a loading image and two fallback images up front. run then
 * polls the queue, builds each thumbnail with createThumbnail and hands it back through
 * setThumbnail. createThumbnail shrinks a file's preview to fit 96 by 96 pixels, caches the result
 * on the file, and falls back to one of the preloaded images when there is no usable preview.
 */
package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.view.FilePreviewPanel.FileItemPanel;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Special thread that provides thumbnails. It is possible to enqueue a number of
 * FileItemPanels and the sequence is equal to the sequence in which the item has been added to the
 * queue.
 * 
 */
public class ThumbnailProvider extends Thread
{

    /**
     * Unbounded queue that enqueue and clearQueue write from the caller's thread and run reads
     * from this thread; LinkedBlockingQueue lets these threads share it without extra locking.
     */
    private LinkedBlockingQueue<FileItemPanel> requestQueue = new LinkedBlockingQueue<FileItemPanel>();

    /**
     * Keeps the run loop going; it is set to true at the end of the constructor and nothing here
     * sets it back, so the loop ends through an interrupt.
     */
    private boolean running = false;

    // some images that will be shown dynamically
    private Image noReportImage = null;

    private Image noThumbnailImage = null;

    private Image loadingImage = null;

    public ThumbnailProvider()
    {
        setName( "AsyncImageLoader" );
        setDaemon( true );

        loadingImage = Toolkit.getDefaultToolkit().getImage(
                FilePreviewPanel.class.getResource( "/com/inet/report/repository/filechooser/images/thumbloader.gif" ) );
        // Each image gets its own MediaTracker and a wait of at most 2000 ms, so construction can
        // block for about six seconds. An image that is not finished by then is still used as it
        // is.
        MediaTracker mt = new MediaTracker( new JLabel() );
        mt.addImage( loadingImage, 1 );
        try
        {
            mt.waitForAll( 2000 );
        }
        catch( InterruptedException e )
        {
            // An interrupt during the wait is only printed, and loading continues with the next
            // image.
            e.printStackTrace();
        }
        noThumbnailImage = Toolkit.getDefaultToolkit().getImage(
                FilePreviewPanel.class.getResource( "/com/inet/report/repository/filechooser/images/no_thumbnail.png" ) );
        mt = new MediaTracker( new JLabel() );
        mt.addImage( noThumbnailImage, 1 );
        try
        {
            mt.waitForAll( 2000 );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
        noReportImage = Toolkit.getDefaultToolkit().getImage(
                FilePreviewPanel.class.getResource( "/com/inet/report/repository/filechooser/images/no_report.png" ) );
        mt = new MediaTracker( new JLabel() );
        mt.addImage( noReportImage, 1 );
        try
        {
            mt.waitForAll( 2000 );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }

        running = true;
    }

    /**
     * Executes a thumbnail generation.
     *
     * @param task task to execute
     */
    public void enqueue( FileItemPanel task )
    {
        requestQueue.add( task );
    }

    /**
     * Clears the queue regardless of the running state.
     */
    public void clearQueue()
    {
        requestQueue.clear();
    }

    @Override
    public void run()
    {
        while( running )
        {
            while( running && !requestQueue.isEmpty() )
            {
                // Uses poll instead of take because clearQueue may have emptied the queue since
                // the isEmpty check, which is why null is tested.
                FileItemPanel task = requestQueue.poll();
                if( task != null )
                {
                    final ImageIcon thumbnail = createThumbnail( task.getFile() );
                    task.setThumbnail( thumbnail );
                }
                try
                {

                    // A short pause between items gives time to other threads; an interrupt here,
                    // like the one in the idle sleep below, ends the thread.
                    Thread.sleep( 1 );
                }
                catch( InterruptedException e )
                {
                    return;
                }
            }
            try
            {
                // Idle polling interval of 100 ms while the queue is empty.
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                return;
            }
        }
    }

    /**
     * Creates the thumbnail for a file.
     * 
     * @param file the file
     * @return the new icon, or what ever the model has decided to show.
     */
    public ImageIcon createThumbnail( IFile file )
    {
        Image image = null;

        if( file != null )
        {
            try
            {
                Icon previewIcon = file.getPreview();
                if( previewIcon instanceof ImageIcon )
                {
                    image = ( (ImageIcon)previewIcon ).getImage();

                    int imageWidth = image.getWidth( null );
                    int imageHeigh = image.getHeight( null );
                    int maxWidth = 96;
                    int maxHeight = 96;
                    // Scales by the larger side so the aspect ratio is kept. For example, 192 by
                    // 96 gives a ratio of 2.0 and a result of 96 by 48; a square of 200 by 200
                    // takes the height branch and becomes 96 by 96.
                    if( imageWidth > maxWidth || imageHeigh > maxHeight )
                    {
                        double ratio = 0;
                        if( imageWidth > imageHeigh )
                        {
                            ratio = imageWidth / (double)maxWidth;
                        }
                        else
                        {
                            ratio = imageHeigh / (double)maxHeight;
                        }
                        int newWidth = (int)( imageWidth / ratio );
                        int newHeight = (int)( imageHeigh / ratio );
                        // Clamp for very thin images: 1000 by 5 gives a ratio of about 10.42, so
                        // the height 5 / 10.42 truncates to 0 and is raised to 1.
                        if( newWidth == 0 )
                        {
                            newWidth = 1;
                        }
                        if( newHeight == 0 )
                        {
                            newHeight = 1;
                        }
                        image = image.getScaledInstance( newWidth, newHeight, Image.SCALE_DEFAULT );
                    }
                }
            }
            catch( OutOfMemoryError outOfMem )
            {
                // do nothing
            }
        }

        // The image is still null if the preview is missing or is not an ImageIcon; if memory ran
        // out while scaling, it keeps the unscaled preview. Names ending in .rpt, in any case, get
        // noThumbnailImage, and everything else, including a null file, gets noReportImage.
        if( image == null )
        {
            if( file != null && file.getName().toLowerCase().endsWith( ".rpt" ) )
            {
                image = noThumbnailImage;
            }
            else
            {
                image = noReportImage;
            }
        }
        try
        {
            ImageIcon icon = new ImageIcon( image );
            // Only a real image for a real file is cached back on the file through setThumbNail.
            if( image != null && file != null )
            {
                file.setThumbNail( icon );
            }
            return icon;
        }
        catch( OutOfMemoryError outOfMem )
        {
            // Running out of memory while wrapping the image returns null, which run passes on to
            // setThumbnail unchanged.
            return null;
        }
    }

    /**
     * @return the loadingImage
     */
    public Image getLoadingImage()
    {
        return loadingImage;
    }
}
