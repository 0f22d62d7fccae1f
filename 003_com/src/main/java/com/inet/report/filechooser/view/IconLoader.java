package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.view.PreviewView.ThumbnailItem;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Background loader for thumbnails.
 */
public class IconLoader extends Thread {

  private LinkedBlockingQueue<ThumbnailItem> requests = new LinkedBlockingQueue<ThumbnailItem>();
  private boolean running = false;
  private Image noReportImage = null;
  private Image noThumbnailImage = null;
  private Image loadingImage = null;

  /**
   * Creates a new {@code IconLoader} instance
   */
  public IconLoader() {
    super();
    setName( "AsyncImageLoader" );
    // As a daemon, this thread does not keep the JVM alive.
    setDaemon( true );
    
    loadingImage = java.awt.Toolkit.getDefaultToolkit().getImage( PreviewView.class
        .getResource( "/com/inet/report/repository/filechooser/images/thumbloader.gif" ) );
    // Each placeholder gets up to 2 seconds to load. On timeout or interrupt the image may be
    // incomplete and loading still goes on.
    MediaTracker tracker = new MediaTracker( new JLabel() );
    tracker.addImage( loadingImage, 1 );
    try {
      tracker.waitForAll( 2000 );
    } catch( InterruptedException e ) {
      e.printStackTrace();
    }
    
    noThumbnailImage = java.awt.Toolkit.getDefaultToolkit().getImage(
        PreviewView.class.getResource( "/com/inet/report/repository/filechooser/images/no_thumbnail.png" ) );
    MediaTracker tracker2 = new MediaTracker( new JLabel() );
    tracker2.addImage( noThumbnailImage, 1 );
    try {
      tracker2.waitForAll( 2000 );
    } catch( InterruptedException e ) {
      e.printStackTrace();
    }
    
    noReportImage = java.awt.Toolkit.getDefaultToolkit().getImage(
        PreviewView.class.getResource( "/com/inet/report/repository/filechooser/images/no_report.png" ) );
    MediaTracker tracker1 = new MediaTracker( new JLabel() );
    tracker1.addImage( noReportImage, 1 );
    try {
      tracker1.waitForAll( 2000 );
    } catch( InterruptedException e ) {
      e.printStackTrace();
    }
    // Nothing here sets this back to false, so run() ends only through an interrupt.
    running = true;
  }

  /**
   * enqueue a new request for the background loader.
   * 
   * @param item the item to load
   */
  public void enqueue( ThumbnailItem item ) {
    requests.add( item );
  }

  /**
   * Clears all enqueued requests.
   */
  public void clearRequests() {
    requests.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    while( running ) {
      // Between items the thread sleeps 1 ms; on an empty queue it sleeps 100 ms.
      while( running && !requests.isEmpty() ) {
        // we have a object to load
        ThumbnailItem item = requests.poll();
        // poll can return null if clearRequests empties the queue after the isEmpty check.
        if( item != null )
          item.setThumbnail( createThumbnail( item.getFile() ) );
        try {
          Thread.sleep( 1 );
        } catch( InterruptedException e ) {
          return;
        }
      }
      // nothing more to do
      try {
        Thread.sleep( 100 );
      } catch( InterruptedException e ) {
        break;
      }
    }
  }

  /**
   * Creates a new Thumbnail for the given rpt file and scale it down if the size is too large.
   * 
   * @param rptFile The rpt file (may be null)
   * @return The thumb of the rpt file. If no thumb is found a standard icon is returned.
   */
  public ImageIcon createThumbnail( IFile rptFile ) {
    Image thumbNail = null;
    if( rptFile != null ) {
      try {
        Icon icon = rptFile.getPreview();
        if( icon instanceof ImageIcon ) {
          thumbNail = ((ImageIcon)icon).getImage();
          // An image that is not yet loaded reports -1, which is never above 96, so it stays
          // unscaled.
          int w = thumbNail.getWidth( null );
          int h = thumbNail.getHeight( null );
          if( w > 96 || h > 96 ) {
            // scale the image
            double factor = 0;
            // The longer side is scaled to 96 and the aspect ratio kept: 300x150 gives factor
            // 3.125 and becomes 96x48.
            if( w > h ) {
              factor = (w / 96.0);
            } else {
              factor = (h / 96.0);
            }
            w = (int)(w / factor);
            h = (int)(h / factor);
            // Very thin images round down to 0, and getScaledInstance rejects a zero size: 1000x5
            // gives 96x0, clamped to 96x1.
            if( w == 0 ) {
              w = 1;
            }
            if( h == 0 ) {
              h = 1;
            }
            thumbNail = thumbNail.getScaledInstance( w, h, Image.SCALE_DEFAULT );
          }
        }
      } catch( OutOfMemoryError t ) {
      }
    }

    // If memory ran out after the preview image was taken, that unscaled image is used; otherwise
    // a placeholder is chosen.
    if( thumbNail == null ) {
      // Files ending in ".rpt" (in any case) without a preview get the no-thumbnail image; all
      // other files get the no-report image.
      if( rptFile != null && rptFile.getName().toLowerCase().endsWith( ".rpt" ) ) {
        thumbNail = noThumbnailImage;
      } else {
        thumbNail = noReportImage;
      }
    }

    try {
      ImageIcon icon = new ImageIcon( thumbNail );

      if( thumbNail != null && rptFile != null ) {
        // The icon is cached on the file. When memory runs out, null is returned instead.
        rptFile.setThumbNail( icon );
      }

      return icon;
    } catch( OutOfMemoryError t ) {
      return null;
    }
  }

  /**
   * 
   * @return the loading image
   */
  public Image getLoadingImage() {
    return loadingImage;
  }

}
