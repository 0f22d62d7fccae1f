/*
 * Shows the documents of a repository folder as a grid of thumbnail buttons sorted by name,
 * padding the grid with spacer cells up to five entries. The content pane is built lazily on the
 * first getContentPane call, and refreshPreviews clears the controller's handle and rebuilds the
 * grid for a folder. One listener, shared by every button, tracks the single highlighted button
 * and pushes its document to the controller as the handle; on a double-click command it adds a
 * render dialog from the view model. The nested button class draws thumbnails through one static
 * ImageReflection, falling back to shared images when a document has no thumbnail.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.echo2.DoubleClickButton;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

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
 * Implementation of the preview view.
 *
 */
public class RepositoryPreviewPanel implements ViewItem {

    /**
     * Null until buildLayout runs on the first getContentPane call; onRepositorySet checks it to
     * skip refreshes before the view exists.
     */
    private ContentPane contentPane;

    /**
     * Holds one button per resource plus spacer grids; it is created in buildLayout, so
     * refreshPreviews and selectDocument need getContentPane to have run first.
     */
    private Grid previewGrid;

    /**
     * One listener instance for every thumbnail button, so the selection state lives only in
     * selectedButton.
     */
    private ActionListener selectionListener;

    /**
     * Shared by all thumbnail buttons: centered horizontally, aligned to the top of the cell.
     */
    private GridLayoutData gridLayoutData;

    private final RepositoryBrowserState controller;

    private final MessageBundle messages;

    /**
     * The button currently shown with the selected style; it is replaced on each click and set to
     * null by selectDocument when no button matches.
     */
    private PreviewThumbnailButton selectedButton;

    /**
     * Create new instance
     *
     * @param controller The Controller to obtain additional informations from
     * @param messages The message bundle with the localized messages
     * @param viewMode the view model
     */
    public RepositoryPreviewPanel( RepositoryBrowserState controller, MessageBundle messages, ResourceViewModel viewMode )
    {
        this.controller = controller;
        this.messages = messages;
        // Registers this panel with the controller so it receives onRepositorySet and onHandleSet
        // calls.
        controller.addStateListener( this );
        //define the selectionListener
        this.selectionListener = new ActionListener()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                if( source instanceof PreviewThumbnailButton )
                {
                    // The previous highlight is cleared first, so only one button carries the
                    // selected style after a click.
                    if( selectedButton != null )
                    {
                        selectedButton.setSelected( false );
                    }
                    PreviewThumbnailButton button = (PreviewThumbnailButton)source;
                    Resource2 handle = button.getDocument();
                    // When the controller's repository is a search result node, the controller is
                    // notified of the clicked document's own parent folder before the handle is
                    // set; a null document or parent skips the notification.
                    if( controller.getRepository() instanceof SearchResultNode )
                    {
                        Folder parent = handle == null ? null : handle.getParent();
                        if( parent != null )
                            controller.notifyRepositoryAction( null, parent );
                    }
                    button.setSelected( true );
                    selectedButton = button;
                    controller.setHandle( handle );
                    // A double click arrives as the action command "dblActionCommand"; the render
                    // dialog is added only after the handle has been set to the clicked document.
                    if( "dblActionCommand".equals( e.getActionCommand() ) )
                    {
                        // double click
                        getContentPane().add( viewMode.createRenderDialog() );
                    }
                }
            }
        };
    }

    /**
     * Returns the instance of the view. If the view is not created here, this create it.
     *
     * @return the Instance of the view
     */
    @Override
    public ContentPane getContentPane()
    {
        // The first call builds the whole layout; later calls return the same pane.
        if( contentPane == null )
        {
            buildLayout();
        }
        return contentPane;
    }

    /**
     * Builds the layout, including all components.
     *
     */
    private void buildLayout()
    {
        this.contentPane = new ContentPane();
        this.contentPane.setStyleName( "template.spacing" );
        // Vertical split whose first pane is 30 pixels high: the header button on top, the preview
        // container below.
        SplitPane splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL, new Extent( 30, Extent.PX ) );

        Button headerButton = new Button( messages.getMsg( "gui.label.files" ) );
        headerButton.setAlignment( Alignment.ALIGN_CENTER );
        splitPane.add( headerButton );

        contentPane.add( splitPane );

        ContentPane container = new ContentPane();
        container.setStyleName( "repositorybrowser.previewView" );
        splitPane.add( container );

        this.previewGrid = new Grid();
        this.previewGrid.setStyleName( "repositorybrowser.previewView" );
        this.gridLayoutData = new GridLayoutData();
        gridLayoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
        container.add( this.previewGrid );
    }

    /**
     * Load the previews for the folder
     *
     * @param folder the folder to preview
     */
    private void refreshPreviews( Folder folder )
    {
        // The handle is cleared before the early returns, so a null folder or a folder without
        // resources still leaves no stale selection on the controller.
        controller.setHandle( (Resource2)null );
        previewGrid.removeAll();
        if( folder == null )
            return;
        List<Resource2> resources = folder.getResources();
        if( resources == null )
            return;
        // Sorts the returned list in place by name, ignoring case; for example "beta", "Alpha"
        // become "Alpha", "beta".
        Collections.sort( resources, new Comparator<Resource2>()
        {

            @Override
            public int compare( Resource2 o1, Resource2 o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

        } );

        for( Resource2 resource : resources )
        {
            PreviewThumbnailButton button = new PreviewThumbnailButton( resource );
            button.setLayoutData( gridLayoutData );
            button.addActionListener( selectionListener );
            previewGrid.add( button );
        }

        // Pads the grid to at least five cells: with 2 resources the loop runs for i = 2, 3, 4 and
        // adds three spacers; with none it adds five.
        if( resources.size() < 5 )
        {
            for( int i = resources.size(); i < 5; i++ )
            {
                Grid grid = new Grid();
                grid.setStyleName( "repositorybrowser.previewView.spacer" );
                previewGrid.add( grid );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRepositorySet( Folder folder )
    {
        // Refreshes only once the pane exists and is registered with the application; earlier
        // changes are ignored, unlike setRepository, which always refreshes.
        if( contentPane != null && contentPane.isRegistered() )
            refreshPreviews( folder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHandleSet( Resource2 fileHandle )
    {
        // not used
    }

    /**
     * Selection a document in the view.
     *
     * @param document - the document to select
     */
    public void selectDocument( Resource2 document )
    {
        // Every thumbnail button is selected if its document equals the argument and deselected
        // otherwise; spacer grids are skipped by the instanceof check. With no match, including a
        // null argument, handle stays null and the controller's handle is cleared.
        Resource2 handle = null;
        selectedButton = null;
        for( Component comp : previewGrid.getComponents() )
        {
            if( comp instanceof PreviewThumbnailButton )
            {
                PreviewThumbnailButton button = (PreviewThumbnailButton)comp;
                boolean selected = button.getDocument().equals( document );
                if( selected )
                {
                    handle = button.getDocument();
                    selectedButton = button;
                }
                button.setSelected( selected );
            }
        }
        controller.setHandle( handle );
    }

    /**
     * Set the current repository.
     *
     * @param folder the folder
     */
    @Override
    public void setRepository( Folder folder )
    {
        controller.notifyRepositoryAction( null, null );
        // Rebuilds the grid without the registration check of onRepositorySet, so previewGrid must
        // already exist.
        refreshPreviews( folder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The view shows its localized label as its string form.
        return messages.getMsg( "gui.label.previewview" );
    }

    /**
     * The button wit the thumbnail
     *
     */
    private static class PreviewThumbnailButton extends DoubleClickButton
    {
        /**
         * Serialization version
         */
        private static final long serialVersionUID = 0L;

        private final Resource2 document;

        /**
         * This image and noThumbnailImage below are shared by all buttons and loaded once, by the
         * first constructor call that finds them null.
         */
        private static Image noReportImage = null;

        private static Image noThumbnailImage = null;

        private boolean selected = false;
        private Font captionFont = new Font( "sans", Font.PLAIN, 11 );

        /**
         * One reflection renderer for all buttons; the constructor sets its start alpha just
         * before each createReflection call.
         */
        private static ImageReflection reflection = new ImageReflection();

        static
        {
            // Background is rebuilt from the RGB parts of the gray style color; thumbnails scale
            // to 96 by 96 with a 25 pixel reflection, a 1 pixel gray border that is not reflected,
            // baseline centering and 4/8 pixel margins.
            reflection.setReflectionBGColor( new Color( ApplicationStyleSheet.GrayBackgroundColor.getRed(), ApplicationStyleSheet.GrayBackgroundColor.getGreen(), ApplicationStyleSheet.GrayBackgroundColor.getBlue() ) );
            reflection.setTargetSize( 96, 96, false );
            reflection.setReflectionSize( 25, false );
            reflection.setBorder( 1, Color.GRAY );
            reflection.setCenterMode( ImageReflection.CENTER_MODE.baseline );
            reflection.setMargin( new Insets( 4, 8, 4, 8 ) );
            reflection.setReflectBorder( false );
        }

        /**
         * Create new instance
         *
         * @param document - the report to create the button for
         */
        public PreviewThumbnailButton( Resource2 document )
        {
            // The MediaTracker, bound to a throwaway JLabel, waits up to 2000 ms so the image is
            // loaded before createReflection uses it; an interrupt is printed and construction
            // goes on.
            if( noThumbnailImage == null )
            {
                // create the default image
                noThumbnailImage = Toolkit.getDefaultToolkit().getImage( RepositoryPreviewPanel.class.getResource( "/com/inet/remote/gui/template/images/no_thumbnail.png" ) );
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
            // Same load-and-wait for the fallback used for names the resource filter rejects.
            if( noReportImage == null )
            {
                // create the default image
                noReportImage = Toolkit.getDefaultToolkit().getImage( RepositoryPreviewPanel.class.getResource( "/com/inet/remote/gui/template/images/no_report.png" ) );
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

            this.document = document;
            this.setStyleName( "repositorybrowser.previewView" );
            this.setToolTipText( document.getName() );
            Image image = null;
            try
            {
                // A failure to read the thumbnail is printed and leaves image null, which selects
                // a fallback below.
                image = document.getThumbnail();
            }
            catch( MalformedURLException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
            // Real thumbnails start their reflection at alpha 190; fallback images use 255.
            reflection.setStartAlpha( 190 );
            if( image == null )
            {
                // Only the document name is tested: names the resource file filter accepts get the
                // no-thumbnail image, all others the no-report image.
                if( BaseResource.resourceFileFilter.accept( new File( document.getName() ) ) )
                {
                    image = noThumbnailImage;
                }
                else
                {
                    image = noReportImage;
                }
                reflection.setStartAlpha( 255 );
            }
            // Merges the image, its reflection and the document name as a black 11 point caption
            // into the button icon.
            image = reflection.createReflection( image, document.getName(), Color.BLACK, captionFont );
            this.setIcon( new AwtImageReference( image ) );
        }

        /**
         * Return the document with is used by the button
         *
         * @return the document
         */
        public Resource2 getDocument()
        {
            return document;
        }

        /**
         * Set the selected state of the button.
         *
         * @param selected the new selected value
         */
        public void setSelected( boolean selected )
        {
            this.selected = selected;
            // Selected buttons use the style "repositorybrowser.previewViewSelected", others the
            // base preview style.
            this.setStyleName( "repositorybrowser.previewView" + ( selected ? "Selected" : "" ) );
        }

        /**
         * Return true, if the result is selected
         *
         * @return the selected
         */
        public boolean isSelected()
        {
            return selected;
        }

    }

}
