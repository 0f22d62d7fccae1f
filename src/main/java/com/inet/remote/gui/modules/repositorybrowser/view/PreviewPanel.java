/*
 * Shows a folder's resources as a grid of clickable thumbnail images and keeps the grid's
 * selection in step with a shared browser state object. The widgets are built lazily by
 * getContentPane, which creates the grid that populateFolder, showFolder and selectResource all
 * use, so those calls need getContentPane to have run first. Folder changes arrive through
 * onFolderSet, which rebuilds the grid only while the pane is registered. A click on a thumbnail
 * highlights it and passes its resource back to the state object, and a double-click may open a
 * render dialog.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.echo2.DoubleClickButton;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.style.DefaultStyle;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Preview window
 */
public class PreviewPanel implements PreviewView
{

    /**
     * Created on the first getContentPane call and null until then; onFolderSet uses that null to
     * skip rebuilding.
     */
    private ContentPane contentPane;

    /**
     * Holds one ThumbnailButton per resource plus any spacer cells; emptied and refilled by
     * populateFolder.
     */
    private Grid grid;

    /**
     * A single listener instance is added to every thumbnail, so all clicks go through the same
     * selection logic.
     */
    private ActionListener selectionListener;

    /**
     * Shared by every thumbnail so each cell centres its button horizontally and pins it to the
     * top.
     */
    private GridLayoutData gridLayoutData;

    private final RepositoryBrowserState controller;

    /**
     * The currently highlighted thumbnail, kept so the next click can remove its highlight before
     * highlighting the new one.
     */
    private ThumbnailButton selectedThumbnail;

    private final Msg msg;

    public PreviewPanel( RepositoryBrowserState controller, Msg msg, ResourceListView resourceListView )
    {
        this.controller = controller;
        this.msg = msg;

        // Registers this panel with the state object so that onFolderSet runs when the state's
        // folder changes.
        controller.addSelectionListener( this );

        this.selectionListener = new ActionListener()
        {

            public void actionPerformed( ActionEvent event )
            {
                Object source = event.getSource();

                if( source instanceof ThumbnailButton )
                {
                    if( selectedThumbnail != null )
                    {
                        selectedThumbnail.applySelectedStyle( false );
                    }

                    ThumbnailButton thumbnail = (ThumbnailButton)source;
                    CCResource rs = thumbnail.getResource();

                    // When the state's current folder is a search folder, the clicked resource's
                    // own parent is announced as the folder before the resource is set; a null
                    // resource or a null parent skips this step.
                    if( PreviewPanel.this.controller.getFolder() instanceof SearchFolder )
                    {
                        CCFolder folder = ( rs == null ) ? null : rs.getParent();

                        if( folder != null )
                        {
                            PreviewPanel.this.controller.fireFolderAction( null, folder );
                        }
                    }

                    // The resource is set after any folder action above, so the state ends with
                    // the clicked resource as its selection.
                    thumbnail.applySelectedStyle( true );
                    selectedThumbnail = thumbnail;
                    PreviewPanel.this.controller.setResource( rs );

                    // A double-click arrives with this action command; a single click stops after
                    // the selection above.
                    if( "dblActionCommand".equals( event.getActionCommand() ) )
                    {
                        if( rs != null )
                        {
                            // Starts at zero, so a resource without a parent folder gets no
                            // permission and opens nothing.
                            int riPermission = 0;
                            CCFolder rsParent = rs.getParent();
                            if( rsParent == null || rsParent instanceof SearchFolder )
                            {
                                rsParent = rs.getParent();
                            }
                            if( rsParent != null )
                            {
                                riPermission = rsParent.getPermission( rs.getName() );
                            }

                            // Only the lowest bit of the permission value is tested; for example 3
                            // passes and 2 does not, and a failing value leaves the double-click
                            // as a plain selection.
                            if( ( riPermission & 1 ) > 0 )
                            {
                                // Only names accepted by the extended resource file filter open a
                                // render dialog; other resources are just selected.
                                if( AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( rs.getName() ) ) )
                                {
                                    // The dialog is added to the grandparent of the resource list
                                    // view when both ancestors exist, and to this panel's own
                                    // content pane otherwise.
                                    Component listParent = resourceListView.getParent();
                                    if( listParent != null )
                                    {
                                        listParent = listParent.getParent();
                                        if( listParent != null )
                                        {
                                            listParent.add( resourceListView.createRenderDialog() );
                                            return;
                                        }
                                    }
                                    getContentPane().add( resourceListView.createRenderDialog() );
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the widgets on the first call and returns the same pane on every later call.
     */
    public ContentPane getContentPane()
    {
        if( this.contentPane == null )
        {
            initComponents();
        }
        return this.contentPane;
    }

    private void initComponents()
    {
        this.contentPane = new ContentPane();
        this.contentPane.setStyleName( "template.spacing" );

        // The first child added is the caption button and the second is the pane holding the grid;
        // the separator sits at 30 pixels.
        SplitPane splitPane = new SplitPane( 5, new Extent( 30, Extent.PX ) );

        // A button used only as a centred caption; no listener is attached to it.
        Button labelDummy = new Button( msg.getMsg( "gui.label.files" ) );
        labelDummy.setAlignment( Alignment.ALIGN_CENTER );

        splitPane.add( labelDummy );
        this.contentPane.add( splitPane );

        ContentPane listContentPane = new ContentPane();
        listContentPane.setStyleName( "repositorybrowser.previewView" );
        splitPane.add( listContentPane );

        // The grid is created empty here and filled later by populateFolder.
        this.grid = new Grid();
        this.grid.setStyleName( "repositorybrowser.previewView" );

        this.gridLayoutData = new GridLayoutData();
        this.gridLayoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );

        listContentPane.add( this.grid );
    }

    /**
     * Clears the state's selected resource and the grid, then adds one thumbnail per resource in
     * name order. A null folder or a null resource list leaves the grid empty.
     */
    private void populateFolder( CCFolder folder )
    {
        controller.setResource( (CCResource)null );

        grid.removeAll();
        if( folder != null )
        {
            List<CCResource> resources = folder.getResources();
            if( resources != null )
            {
                // Sorts the list returned by getResources in place, ignoring case, so "b.rpt"
                // comes before "C.rpt".
                Collections.sort( resources, new Comparator()
                {

                    private int compareResources( CCResource resource1, CCResource resource2 )
                    {
                        return resource1.getName().compareToIgnoreCase( resource2.getName() );
                    }

                    @Override
                    public int compare( Object o1, Object o2 )
                    {
                        return compareResources( (CCResource)o1, (CCResource)o2 );
                    }
                } );

                for( CCResource resource : resources )
                {
                    try
                    {
                        ThumbnailButton thumbnail = new ThumbnailButton( resource );
                        thumbnail.setLayoutData( gridLayoutData );
                        thumbnail.addActionListener( selectionListener );

                        grid.add( thumbnail );
                    }
                    catch( Throwable t )
                    {
                        // A resource whose thumbnail cannot be built is logged and left out, and
                        // the loop goes on with the remaining resources.
                        AngularApplicationServlet.LOGGER.error( t );
                    }
                }

                //fill up grid till there are at least 5 cells
                if( resources.size() < 5 )
                {
                    // Pads the grid to five cells: two resources get three spacer cells, and five
                    // or more get none.
                    for( int i = resources.size(); i < 5; i++ )
                    {
                        Grid spacer = new Grid();
                        spacer.setStyleName( "repositorybrowser.previewView.spacer" );
                        grid.add( spacer );
                    }
                }

            }
        }
    }

    public void onFolderSet( CCFolder folder )
    {
        // Skips the rebuild until the pane has been built and registered, so the grid is not
        // touched before it exists.
        if( contentPane != null && contentPane.isRegistered() )
        {
            populateFolder( folder );
        }
    }

    @Override
    public void onResourceSet( CCResource resource )
    {
    }

    /**
     * Highlights the thumbnail whose resource equals the given one and unhighlights all others. If
     * none matches, selectedThumbnail stays null and the state's resource is set to null.
     */
    public void selectResource( CCResource resource )
    {
        CCResource selected = null;
        selectedThumbnail = null;
        Component[] components = grid.getComponents();
        for( Component component : components )
        {
            if( component instanceof ThumbnailButton )
            {
                ThumbnailButton currentThumbNail = (ThumbnailButton)component;
                boolean isSelected = currentThumbNail.getResource().equals( resource );
                if( isSelected )
                {
                    selected = currentThumbNail.getResource();
                    selectedThumbnail = currentThumbNail;
                }
                currentThumbNail.applySelectedStyle( isSelected );
            }
        }
        controller.setResource( selected );
    }

    public void showFolder( CCFolder folder )
    {
        // Fires a folder action with no folder before filling the grid for the given one.
        controller.fireFolderAction( null, null );
        populateFolder( folder );
    }

    public String toString()
    {
        return msg.getMsg( "gui.label.previewview" );
    }

    /**
     * Button whose icon is built by the shared reflection renderer from the resource's stored
     * thumbnail, or from a placeholder image when no thumbnail can be read.
     */
    private static class ThumbnailButton extends DoubleClickButton
    {

        private final CCResource resource;

        /**
         * Both placeholder images are static. The first constructor that finds one null loads it,
         * and every later button reuses it.
         */
        private static Image noReportImage = null;

        private static Image noThumbnailImage = null;

        private Font font = new Font( "sans", Font.PLAIN, 11 );

        /**
         * One renderer is shared by every button, and its start alpha changes per button, so the
         * alpha is set again before each createReflection call.
         */
        private static ImageReflection reflection;

        static
        {
            reflection = new ImageReflection();
            reflection.setReflectionBGColor( new Color( DefaultStyle.REPORT_SELECT_BACKGROUND_COLOR.getRed(),
                                                        DefaultStyle.REPORT_SELECT_BACKGROUND_COLOR.getGreen(),
                                                        DefaultStyle.REPORT_SELECT_BACKGROUND_COLOR.getBlue() ) );
            // Configured once when the class loads: a 96 by 96 target size, a reflection size of
            // 25, a one-pixel grey border and margins of 4 and 8.
            reflection.setTargetSize( 96, 96, false );
            reflection.setReflectionSize( 25, false );
            reflection.setBorder( 1, Color.GRAY );
            reflection.setCenterMode( ImageReflection.CENTER_MODE.baseline );
            reflection.setMargin( new Insets( 4, 8, 4, 8 ) );
            reflection.setReflectBorder( false );
        }

        public ThumbnailButton( CCResource resource )
        {
            if( noThumbnailImage == null )
            {
                noThumbnailImage = Toolkit.getDefaultToolkit().getImage(
                                                                         PreviewPanel.class
                                                                                           .getResource( "/com/inet/remote/gui/template/images/no_thumbnail.png" ) );
                // The MediaTracker waits up to 2000 ms for the image to finish loading before it
                // is drawn; an interrupt is only logged.
                MediaTracker mediaTracker = new MediaTracker( new JLabel() );
                mediaTracker.addImage( noThumbnailImage, 1 );
                try
                {
                    mediaTracker.waitForAll( 2000 );
                }
                catch( InterruptedException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }

            }
            if( noReportImage == null )
            {
                noReportImage = Toolkit.getDefaultToolkit().getImage(
                                                                      PreviewPanel.class
                                                                                        .getResource( "/com/inet/remote/gui/template/images/no_report.png" ) );
                MediaTracker mediaTracker = new MediaTracker( new JLabel() );
                mediaTracker.addImage( noReportImage, 1 );
                try
                {
                    mediaTracker.waitForAll( 2000 );
                }
                catch( InterruptedException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }

            }

            this.resource = resource;
            setStyleName( "repositorybrowser.previewView" );
            setToolTipText( resource.getName() );
            Image thumbnail = null;
            try
            {
                // A null byte array or a read failure leaves thumbnail null. ImageIO.read also
                // returns null for data it cannot decode, and that case falls through to a
                // placeholder as well.
                byte[] thumbnailAsBytes = resource.getThumbnail();
                if( thumbnailAsBytes != null )
                {
                    InputStream in = new ByteArrayInputStream( thumbnailAsBytes );
                    thumbnail = ImageIO.read( in );
                }
            }
            catch( MalformedURLException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
            catch( IOException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }

            // Real thumbnails use a start alpha of 190, while placeholders below use 255.
            reflection.setStartAlpha( 190 );
            if( thumbnail == null )
            {
                // Names accepted by the extended resource filter get the no-thumbnail placeholder,
                // and all other names get the no-report placeholder.
                if( AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( resource.getName() ) ) )
                {
                    thumbnail = noThumbnailImage;
                }
                else
                {
                    thumbnail = noReportImage;
                }
                reflection.setStartAlpha( 255 );
            }

            // we make the reflection
            Image img = reflection.createReflection( thumbnail, resource.getName(), Color.BLACK, font );
            setIcon( new AwtImageReference( img ) );

        }

        public CCResource getResource()
        {
            return resource;
        }

        public void applySelectedStyle( boolean selected )
        {
            // Appends "Selected" to the base style name, giving
            // "repositorybrowser.previewViewSelected" when true.
            setStyleName( "repositorybrowser.previewView" + ( selected ? "Selected" : "" ) );

        }

    }

}
