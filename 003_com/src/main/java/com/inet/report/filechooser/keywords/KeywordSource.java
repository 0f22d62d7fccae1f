package com.inet.report.filechooser.keywords;

import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Class to handle reading keywords of the filechooser. Not synchronized.
 */
public class KeywordSource {

    private List<String> tags = new ArrayList<String>();

    private boolean loaded = false;

    private Thread loaderThread;

    private final IFolder folder;

    /**
     * Creates the {@link KeywordSource} for the given location. When the location is null the list will always be ready
     * without any tag.
     * 
     * @param folder the location to read tags
     */
    public KeywordSource( IFolder folder ) {
        this.folder = folder;
    }

    /**
     * Add a tag after loading.
     * 
     * @param tag the tag to add
     */
    public void addTag( String tag ) {
        // Tags are stored trimmed and without duplicates. A null tag throws a
        // NullPointerException.
        tag = tag.trim();
        if( !tags.contains( tag ) ) {
            tags.add( tag );
        }
    }

    /**
     * Get all tags that where set.
     * 
     * @return a list of all tags
     */
    public List<String> getTags() {
        List<String> result = new ArrayList<String>();
        // Do not share this list while it is filled in another thread
        if( isReady() && ( loaderThread == null || !loaderThread.isAlive() ) ) {
            result.addAll( tags );
        }
        return result;
    }

    /**
     * Check if reading the tags is done. Also returns true if there is no location.
     * 
     * @return true if loading done
     */
    public boolean isReady() {
        // Without a folder there is nothing to load, so the source counts as ready at once.
        return loaded || folder == null;
    }

    /**
     * Mark this list as loaded.
     * 
     * @param loaded true if done
     */
    public void setLoaded( boolean loaded ) {
        this.loaded = loaded;
    }

    /**
     * Start loading all tags for this location.
     * 
     * @param model the model to add tags when ready
     */
    public void startLoading( KeywordComboModel model ) {
        // No thread is started without a folder, since isReady already reports true in that case.
        if( folder == null ) {
            return;
        }
        TagLoadTask task = new TagLoadTask( model, folder, this );
        loaderThread = new Thread( task, "TagReader" );
        // The thread is a daemon, so a pending tag read does not keep the JVM alive.
        loaderThread.setDaemon( true );
        loaderThread.start();
    }

    private static class TagLoadTask implements Runnable {

        private final KeywordComboModel model;

        private final IFolder folder;

        private final KeywordSource tagList;

        public TagLoadTask( KeywordComboModel model, IFolder folder, KeywordSource tagList ) {
            this.model = model;
            this.folder = folder;
            this.tagList = tagList;
        }

        public void run() {
            // Only WebDAV root folders supply tags. For any other folder the source is marked
            // loaded with no tags.
            if( folder != null && folder instanceof WebDavRootFolder ) {
                final List<String> availableTags = ( (WebDavRootFolder)folder ).getAvailableTags();
                if( availableTags != null ) {
                    // The combo model is filled on the event dispatch thread. This may run after
                    // setLoaded below, so being loaded does not mean the model already holds the
                    // tags.
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            for( String tag : availableTags ) {
                                model.insertElementAt( tag, 0 );
                                model.addKeyword( tag );
                            }
                        }
                    } );
                }
            }
            // This is set even when no tags were read, so isReady turns true after every finished
            // run.
            tagList.setLoaded( true );
        }
    }
}
