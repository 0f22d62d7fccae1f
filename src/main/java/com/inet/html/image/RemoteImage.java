package com.inet.html.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An image that is loaded from a URL in the background; the observers get told about its progress.
 */
public class RemoteImage implements ImageObserver {

    /** Status: the load has not started. */
    public static final int NOT_STARTED = 0;

    /** Status: the image is loading. */
    public static final int LOADING = 1;

    /** Status: the image is complete. */
    public static final int DONE = 2;

    /** Status: the image could not be loaded. */
    public static final int FAILED = 3;

    private final CopyOnWriteArrayList<AnimationObserver> observers = new CopyOnWriteArrayList<AnimationObserver>();

    private volatile Image content;

    private volatile int status = NOT_STARTED;

    /**
     * Create an image that is complete already.
     * @param image the image
     */
    RemoteImage( Image image ) {
        this.content = image;
        this.status = DONE;
    }

    /**
     * Start loading an image from a URL.
     * @param url the URL
     */
    RemoteImage( URL url ) {
        status = LOADING;
        content = Toolkit.getDefaultToolkit().createImage( url );
        if( !Toolkit.getDefaultToolkit().prepareImage( content, -1, -1, this ) ) {
            int flags = Toolkit.getDefaultToolkit().checkImage( content, -1, -1, this );
            if( ( flags & ( ERROR | ABORT ) ) != 0 ) {
                status = FAILED;
            }
        } else {
            status = DONE;
        }
    }

    /**
     * The state of the load.
     * @return {@link #NOT_STARTED}, {@link #LOADING}, {@link #DONE} or {@link #FAILED}
     */
    public int getStatus() {
        return status;
    }

    /**
     * The image, maybe not complete yet.
     * @return the image or null if it failed
     */
    public Image getContent() {
        return status == FAILED ? null : content;
    }

    /**
     * Let an observer get told about the progress.
     * @param observer the observer
     */
    void addObserver( AnimationObserver observer ) {
        if( observer != null ) {
            observers.addIfAbsent( observer );
        }
    }

    /**
     * Stop telling an observer about the progress.
     * @param observer the observer
     */
    public void removeObserver( AnimationObserver observer ) {
        observers.remove( observer );
    }

    @Override
    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
        if( ( infoflags & ( ERROR | ABORT ) ) != 0 ) {
            status = FAILED;
        } else if( ( infoflags & ALLBITS ) != 0 ) {
            status = DONE;
        }
        for( AnimationObserver observer : observers ) {
            observer.imageUpdate( img, infoflags, x, y, width, height );
        }
        return status == LOADING || ( infoflags & FRAMEBITS ) != 0;
    }
}
