/*
 * Shows a folder's items as a grid of icon buttons, sorted by name ignoring case. Each button
 * shows a thumbnail or a placeholder image with a reflection and the item name. The components are
 * built lazily by getContentPane, and showFolder and folder-selection events refill the grid
 * through populateGrid, which first clears the controller's current resource. All buttons share
 * one ActionListener, which moves the highlight stored in selectedButton and reports the clicked
 * item to the RepositoryModel. selectResource does the same highlighting from outside.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.repository.RepositoryFilters;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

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
 * Display the content of a RepositoryFolder in a grid with the icons of the resources
 *
 */
public class PreviewView implements RepositoryView
{
    private ContentPane contentPane;

    private Grid grid;

    /**
     * Shared by every ResourceButton. It is created in the constructor, so it exists before any
     * grid is filled.
     */
    private ActionListener selectionListener;

    /**
     * One layout object reused for every button in the grid.
     */
    private GridLayoutData gridLayout;

    private final RepositoryModel controller;

    /**
     * The button currently styled as selected, or null. The shared listener unselects it before
     * highlighting a new one.
     */
    private ResourceButton selectedButton;
    private final MessageBundle localizer;

    public PreviewView( RepositoryModel controller, MessageBundle localizer )
    {
        this.controller = controller;
        this.localizer = localizer;
        controller.addSelectionListener( this );

        selectionListener = new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                Object src = e.getSource();
                if( src instanceof ResourceButton )
                {
                    if( selectedButton != null )
                    {
                        selectedButton.setSelected( false );
                    }
                    ResourceButton l = (ResourceButton)src;

                    RepositoryItem currentRes = l.getResource();

                    //workarround in case we have currently search results which are not direct children of the folder
                    if( PreviewView.this.controller.getCurrentFolder() instanceof SearchRepository )
                    {
                        // When the controller's current folder is a search result, the clicked
                        // item may belong to another folder, so its parent is announced first. An
                        // item without a parent skips this step.
                        RepositoryFolder parentFolder = currentRes == null ? null : currentRes.getParent();
                        if( parentFolder != null )
                        {
                            //enter the new folder to load children etc.
                            PreviewView.this.controller.fireFolderUpdated( null, parentFolder );
                        }
                    }

                    // The clicked button is highlighted and remembered before the controller is
                    // told about the item.
                    l.setSelected( true );
                    selectedButton = l;
                    PreviewView.this.controller.setCurrentResource( currentRes );

                }
            }

        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane getContentPane()
    {
        // Builds the components once; later calls reuse them.
        if( contentPane == null )
        {
            buildView();
        }
        return contentPane;
    }

    private void buildView()
    {
        contentPane = new ContentPane();

        contentPane.setStyleName( "template.spacing" );

        // The first region, 30 pixels, holds a caption button. The second region holds a styled
        // pane containing the icon grid.
        SplitPane sp = new SplitPane( 5, new Extent( 30, 1 ) );
        Button b = new Button( localizer.getText( "gui.label.files" ) );
        b.setAlignment( Alignment.ALIGN_CENTER );
        sp.add( b );
        contentPane.add( sp );

        ContentPane pp = new ContentPane();
        pp.setStyleName( "repositorybrowser.properties" );
        sp.add( pp );

        grid = new Grid();
        grid.setStyleName( "repositorybrowser.previewView" );

        gridLayout = new GridLayoutData();
        gridLayout.setAlignment( new Alignment( 4, 6 ) );

        pp.add( grid );

    }

    /**
     * Clears the current resource so that no item from the removed buttons stays current. It then
     * sorts the list returned by listItems in place and adds one button per item. A null folder or
     * a null list leaves the grid empty.
     */
    private void populateGrid( RepositoryFolder folder )
    {
        controller.setCurrentResource( (RepositoryItem)null );

        grid.removeAll();
        if( folder != null )
        {
            List list = folder.listItems();
            if( list != null )
            {
                Collections.sort( list, new Comparator()
                {
                    public int compareByName( RepositoryItem o1, RepositoryItem o2 )
                    {
                        return o1.getName().compareToIgnoreCase( o2.getName() );
                    }

                    public int compare( Object o1, Object o2 )
                    {
                        return compareByName( (RepositoryItem)o1, (RepositoryItem)o2 );
                    }

                } );
                for( Iterator it = list.iterator(); it.hasNext(); )
                {
                    RepositoryItem element = (RepositoryItem)it.next();
                    ResourceButton rb = new ResourceButton( element );
                    rb.setLayoutData( gridLayout );
                    rb.addActionListener( selectionListener );
                    grid.add( rb );
                }
            }
        }

    }

    /**
     * Ignored until the pane is registered in the component hierarchy.
     */
    public void onFolderSelected( RepositoryFolder currentFolder )
    {
        if( contentPane != null && contentPane.isRegistered() )
        {
            populateGrid( currentFolder );
        }
    }

    @Override
    public void onResourceSelected( RepositoryItem resource )
    {
    }

    /**
     * Selects the given resource {@code selectedItem} in this view.
     *
     * @param selectedItem
     */
    public void selectResource( RepositoryItem selectedItem )
    {
        // Every button's highlight is set by an equals test, so all other buttons are cleared. If
        // several buttons match, the last one becomes selectedButton. With no match, the
        // controller's current resource becomes null.
        RepositoryItem newResource = null;
        selectedButton = null;
        for( Component c : grid.getComponents() )
        {
            if( c instanceof ResourceButton )
            {
                ResourceButton resourceButton = (ResourceButton)c;
                boolean selected = resourceButton.getResource().equals( selectedItem );
                if( selected )
                {
                    newResource = resourceButton.getResource();
                    selectedButton = resourceButton;
                }
                resourceButton.setSelected( selected );
            }
        }
        controller.setCurrentResource( newResource );
    }

    /**
     * Announces a folder update with null arguments, then rebuilds the grid for the given folder.
     */
    @Override
    public void showFolder( RepositoryFolder folder )
    {
        // deselect all
        controller.fireFolderUpdated( null, null );

        populateGrid( folder );
    }

    @Override
    public String toString()
    {
        return localizer.getText( "gui.label.previewview" );
    }

    /**
     * Icon button bound to one repository item. Its image is built once, in the constructor.
     */
    private static class ResourceButton extends Button
    {

        private final RepositoryItem resource;

        /**
         * The placeholder images are static. They are loaded by the first button constructed and
         * then shared by all buttons.
         */
        private static Image noReportImage = null;

        private static Image noThumbnailImage = null;

        private boolean selected = false;

        private Font font = new Font( "sans", Font.PLAIN, 11 );

        /**
         * A single reflection renderer is shared by all buttons and configured once in the static
         * block below. Its start alpha changes per button, so each constructor sets it before
         * rendering.
         */
        private static ImageReflection reflection = new ImageReflection();

        static
        {

            reflection.setReflectionBGColor( new Color( 237, 238, 242 ) );
            reflection.setTargetSize( 96, 96, false );
            reflection.setReflectionSize( 25, false );
            reflection.setBorder( 1, Color.LIGHT_GRAY );
            reflection.setCenterMode( ImageReflection.CENTER_MODE.baseline );
            reflection.setMargin( new Insets( 4, 8, 4, 8 ) );
            reflection.setStartAlpha( 70 );
        }

        public ResourceButton( RepositoryItem res )
        {
            // Waits up to 2000 ms for the image to load. A timeout or an interruption does not
            // stop construction.
            if( noThumbnailImage == null )
            {
                noThumbnailImage = Toolkit.getDefaultToolkit().getImage( PreviewView.class.getResource( "/com/inet/remote/gui/template/images/no_thumbnail.png" ) );

                MediaTracker tracker = new MediaTracker( new JLabel() );
                tracker.addImage( noThumbnailImage, 1 );
                try
                {
                    tracker.waitForAll( 2000 );
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }
            }
            if( noReportImage == null )
            {
                noReportImage = Toolkit.getDefaultToolkit().getImage( PreviewView.class.getResource( "/com/inet/remote/gui/template/images/no_report.png" ) );

                MediaTracker tracker = new MediaTracker( new JLabel() );
                tracker.addImage( noReportImage, 1 );
                try
                {
                    tracker.waitForAll( 2000 );
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }
            }
            this.resource = res;
            setStyleName( "repositorybrowser.previewView" );
            this.setToolTipText( res.getName() );

            // An error while reading the thumbnail leaves image null, which falls through to the
            // placeholder choice below.
            Image image = null;
            try
            {
                image = res.getThumbnail2();

            }
            catch( MalformedURLException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }

            // Reset for every button because an earlier placeholder button may have left the
            // shared renderer at 0xFF.
            reflection.setStartAlpha( 70 );

            // Without a thumbnail, a name accepted by the report file filter gets the no-thumbnail
            // image and any other name gets the no-report image. Placeholders are drawn with a
            // start alpha of 0xFF instead of 70.
            if( image == null )
            {
                if( RepositoryFilters.ReportFileFilter.accept( new File( res.getName() ) ) )
                {
                    image = noThumbnailImage;
                }
                else
                {
                    image = noReportImage;
                }
                reflection.setStartAlpha( 0xFF );

            }

            // The item name is drawn as the caption, in black, with the 11-point font.
            Image reflected = reflection.createReflection( image, res.getName(), Color.BLACK, font );

            this.setIcon( new AwtImageReference( reflected ) );

        }

        public RepositoryItem getResource()
        {
            return resource;
        }

        /**
         * Selection is shown only by switching between the normal style name and the one ending in
         * 'Selected'.
         */
        public void setSelected( boolean selected )
        {
            this.selected = selected;
            setStyleName( "repositorybrowser.previewView" + (selected ? "Selected" : "") );
        }
    }

}
