package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.directorytree.FolderTreePanel;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of the previously viewed folders and allows the user to make
 * back and forth jumps to them.
 */
public class NavigationHistory implements SelectionListener {

    private List<DavFolder> history = new ArrayList<DavFolder>();

    private List<Component> backComponents = new ArrayList<Component>();
    private List<Component> forwardComponents = new ArrayList<Component>();

    private static final int HISTORY_SIZE = 10;

    private int position = 0;
    private FolderTreePanel navigator;

    /**
     * Creates a new instance and registers it at the context
     * 
     * @param context the context
     */
    public NavigationHistory( FileChooserContext context ) {
        context.addSelectionListener( this );
        context.setNavigationHistory( this );
    }

    @Override
    public void onFolderChanged( DavFolder resource ) {
        // Search folders, null and the folder already at the current position are not recorded.
        // Any forward entries beyond the current position are dropped before appending.
        if(!(resource instanceof SearchFolder)
            && resource != null
            && ((position < history.size()) || (history.size() == 0))
            && !(history.size() != 0 && resource.equals(history.get(position)))) {
            while(position < history.size() - 1) {
                history.remove(history.size() - 1);
            }
            history.add(resource);
            // After the first addition position is 1 while the list holds one entry; goBack and
            // trimHistory pull it back within range.
            position++;
            trimHistory();
        }

        for( Component component : backComponents ) {
            // Enabled state is refreshed on every folder change, even when nothing was recorded.
            component.setEnabled( position > 0 );
        }

        for( Component component : forwardComponents ) {
            component.setEnabled( position < history.size() - 1 );
        }
    }

    /**
     * Throws away elements from the history until only HISTORY_SIZE elements are left.
     */
    private void trimHistory() {
        // Keeps at most 10 entries by dropping the oldest, and pulls position back to the last
        // entry if it ran past the end.
        while( history.size() > HISTORY_SIZE ) {
            history.remove( 0 );
        }
        if( position >= history.size() ) {
            position = history.size() - 1;
        }
    }

    @Override
    public void onResourcesSelected( DavResource... resources ) {
        // Nothing to handle
    }

    /**
     * Adds a GUI component whose enabledness is controlled by this history.
     * The component is activated whenever its not yet reached the beginning
     * Should only be called once for each component. This call does not modify
     * the component, e.g. no listeners are added.
     * 
     * @param component the component to control
     */
    public void addBackComponent( Component component ) {
        if( !backComponents.contains( component ) ) {
            backComponents.add( component );
        }
    }

    /**
     * Adds a GUI component whose enabledness is controlled by this history.
     * The component is activated whenever its not yet reached the end.
     * Should only be called once for each component. This call does not modify
     * the component, e.g. no listeners are added.
     * 
     * @param component the component to control
     */
    public void addForwardComponent( Component component ) {
        if( !forwardComponents.contains( component ) ) {
            forwardComponents.add( component );
        }
    }

    /**
     * Jumps to a predecessor in this history stack.
     * This method has no influence on the component enabledness as the component should keep active even if nothing has to be done.
     * Enable and disabled is controlled by a listener registration.
     */
    public void goBack() {
        if( position > 0 ) {
            // A position past the end is first moved to the last entry instead of stepping back.
            if( position >= history.size() ) {
                position = history.size() - 1;
            } else {
                position--;
            }
        }
        if( position == -1 ) {
            position = 0;
            return;
        }
        DavFolder folder = history.get( position );

        // Missing folders are skipped by stepping back recursively; at position 0 a missing folder
        // stops the search.
        if( folder.exists() ) {

            navigator.onFolderChanged( folder );
        } else if( position > 0 ) {
            // If the folder hasn't been found, then proceed to the previous one
            goBack();
        }
    }

    /**
     * Jumps to a successor in this history stack.
     * This method has no influence on the component enabledness as the component should keep active even if nothing has to be done.
     * Enable and disabled is controlled by a listener registration.
     */
    public void goForward() {
        if( position < history.size() - 1 ) {
            position++;
        }

        DavFolder folder = history.get( position );

        if( folder.exists() ) {

            // The navigator must be set before going back or forward, or this call fails.
            navigator.onFolderChanged( folder );
        } else {
            // If the folder hasn't been found, then go back instead
            goBack();
        }
    }

    public void setNavigator( FolderTreePanel navigator ) {
        this.navigator = navigator;
    }
}
