package com.inet.report.filechooser.utils;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Some utils for icons and the asynchronous execution of tasks.
 */
public class AsyncUiUtils
{

    /**
     * Error icon.
     */
    public static final Icon ICON_ERROR = getIcon( "error_14.png" );

    /**
     * Doc icon.
     */
    public static final Icon ICON_DOC = getIcon( "cc_doc_16.png" );

    /**
     * Dataview icon
     */
    public static final Icon ICON_DATA_VIEW = getIcon( "dataViewIcon_16.png" );

    /**
     * Details open icon
     */
    public static final Icon ICON_DETAILS_OPEN = getIcon( "details_open_16.gif" );

    /**
     * Details close icon
     */
    public static final Icon ICON_DETAILS_CLOSE = getIcon( "details_close_16.gif" );

    /**
     * Home folder icon
     */
    public static final Icon ICON_HOME = getIcon( "home_16.gif" );

    /**
     * All users folder icon
     */
    public static final Icon ICON_ALL_USERS = getIcon( "allusers_16.png" );

    /**
     * Get an icon from the defined directory.
     * 
     * @param iconFileName filename of the icon
     * @return the icon, or null if icon does not exist
     */
    public static ImageIcon getIcon( String iconFileName )
    {
        // The path is absolute from the classpath root, so the icon file must sit in the
        // filechooser images package. getResource returns null when it is absent.
        URL imgURL = AsyncUiUtils.class.getResource( "/com/inet/report/filechooser/images/" + iconFileName );
        if( imgURL == null )
        {
            // Because of this, any ICON_* constant above may be null if its file is missing.
            return null;
        }
        return new ImageIcon( imgURL );
    }

    /**
     * Get a grayscale icon for unavailable toolbar buttons or other menus.
     * 
     * @param colourIcon the icon in full colour
     * @return the icon in grayscale
     */
    public static Icon toGrayIcon( Icon colourIcon )
    {
        // The canvas is fixed at 16x16 with an alpha channel. Larger icons are clipped and smaller
        // ones are padded with transparent pixels.
        BufferedImage image = new BufferedImage( 16, 16, BufferedImage.TYPE_4BYTE_ABGR );
        colourIcon.paintIcon( null, image.getGraphics(), 0, 0 );

        // This brightens the result and applies a gray level of 55 percent, as the GrayFilter
        // constructor defines.
        GrayFilter filter = new GrayFilter( true, 55 );
        FilteredImageSource filteredimagesource = new FilteredImageSource( image.getSource(), filter );

        // The JLabel only serves as a Component that can turn the filtered image producer into an
        // Image. It is never shown.
        return new ImageIcon( new JLabel().createImage( filteredimagesource ) );
    }

    /**
     * Resolves the owner component for a {@link java.awt.Component} of objects that are shown
     * inside a popup.
     * 
     * @param sourceObject the {@link java.awt.Component} from which to resolve the component
     * @return the owner {@link java.awt.Component}, or null if the object is no component
     */
    public static Component resolveOwnerComponent( Object sourceObject )
    {
        Component ownerComponent = null;
        // Anything that is not a Component, including null, makes this method return null.
        if( sourceObject instanceof Component )
        {
            ownerComponent = (Component)sourceObject;
            Component rootPopup = null;

            // For an item inside a popup, the popup itself is taken first, so that the step below
            // can jump to its invoker.
            if( ownerComponent.getParent() instanceof JPopupMenu )
            {
                rootPopup = ownerComponent.getParent();
                ownerComponent = rootPopup;
            }

            // special case JPopupMenu, we need the invoker
            if( ownerComponent instanceof JPopupMenu )
            {
                JPopupMenu popup = (JPopupMenu)ownerComponent;
                // The invoker can be null for a popup shown without one, so the scroll pane check
                // below guards against null.
                ownerComponent = popup.getInvoker();
            }

            // if the component is located inside a ScrollPane, use the ScrollPane
            if( ownerComponent != null && ownerComponent.getParent() instanceof JViewport
                    && ownerComponent.getParent().getParent() instanceof JScrollPane )
            {
                // The enclosing JScrollPane is returned instead of the component it shows.
                ownerComponent = ownerComponent.getParent().getParent();
            }
        }

        return ownerComponent;
    }

    /**
     * Executes the given callback to get data.<br>
     * If the owner is showing, this method will use a {@link LockPane} while executing; otherwise
     * the callback is executed directly.
     * 
     * @param owner the owner component;
     * @param callback the callback
     */
    public static void executeWithLockPane( Component owner, AsyncCallback<?, ?> callback )
    {
        // LockPane is only used for a showing owner that has a root pane. Setting the system
        // property filechooser.noBlockingGuiPane to "true" (any case) always forces direct
        // execution. The owner must not be null.
        if( owner.isShowing() && SwingUtilities.getRootPane( owner ) != null
                && !System.getProperty( "filechooser.noBlockingGuiPane", "false" ).equalsIgnoreCase( "true" ) )
        {
            LockPane.callInPool( owner, callback );
        }
        else
        {
            // This runs synchronously on the calling thread, with no lock pane.
            callback.execute();
        }
    }

    /**
     * Executes the given callback to get data.<br>
     * The callback is marked as atomic before it is executed like
     * {@link #executeWithLockPane(Component, AsyncCallback)}.
     * 
     * @param owner the owner component;
     * @param callback the callback
     */
    public static void executeAtomicWithLockPane( Component owner, AsyncCallback<?, ?> callback )
    {
        // The flag is set before dispatching, so both the LockPane and the direct path see an
        // atomic callback.
        callback.setAtomic( true );
        executeWithLockPane( owner, callback );
    }

}
