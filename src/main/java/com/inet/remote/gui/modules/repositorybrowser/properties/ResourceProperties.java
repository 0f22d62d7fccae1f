/*
 * Builds a read-only properties panel for the resource selected in the repository browser and
 * refreshes it whenever the browser reports a new selection. The constructor registers the panel
 * as a selection listener on the browser state. It then lays out three collapsible sections: a
 * thumbnail preview, a two-column grid of disabled fields with a permission view and an
 * extended-properties button, and a tag list. onResourceSet either resets every widget to
 * placeholder text for a null selection, or fills each widget from the resource. Each property is
 * read in its own try block, so a property that cannot be read blanks only its own widget. The
 * folder callback does nothing.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.echo2.ExpandableGrid;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.FolderResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateTimeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.FileSizeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionView;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Panel to show properties of in the browser selected resource.
 *
 */
public class ResourceProperties extends ContentPane implements FolderResourceListener
{
    private Grid previewGrid;

    private Grid detailsGrid;

    /**
     * Holds either the thumbnail icon or the no-preview text, never both, because each branch of
     * onResourceSet clears the other one.
     */
    private Label previewLabel;

    private Label nameLabel;

    private Label pathLabel;

    private Label sizeLabel;

    private Label modifiedLabel;

    private Label rightsLabel;

    /**
     * The four value fields are disabled in the constructor, so they only display values and the
     * user cannot edit them.
     */
    private TextField nameField;

    private TextField pathField;

    private TextField sizeField;

    private TextField modifiedField;

    /**
     * Rebuilt on every non-null selection: it is emptied before a new permission view is added, so
     * views of earlier resources do not pile up.
     */
    private Column permissionColumn;

    private Label tagsLabel;

    private Grid tagsGrid;

    private Msg messages;

    /**
     * Enabled only when the selected resource reports that it exists; it is disabled for a null
     * selection or when the existence check throws.
     */
    private Button extendedButton;

    private final RepositoryBrowserState browser;

    /**
     * @param browser the browser state whose selected resource is shown
     * @param messages the translations
     */
    @SuppressWarnings("hiding")
    public ResourceProperties( final RepositoryBrowserState browser, Msg messages )
    {
        this.browser = browser;
        this.messages = messages;
        setStyleName( "template.spacing" );
        // From here on, each change of the browser's selected resource calls onResourceSet on this
        // panel.
        browser.addSelectionListener( this );

        // The first child added becomes the 30-pixel header holding the details button, and the
        // second becomes the content pane below it.
        SplitPane splitPane = new SplitPane( 5, new Extent( 30, Extent.PX ) );
        Button detailsLabel = new Button( messages.getMsg( "gui.label.report.details" ) );
        detailsLabel.setAlignment( Alignment.ALIGN_CENTER );
        splitPane.add( detailsLabel );
        add( splitPane );

        ContentPane contentPane = new ContentPane();
        contentPane.setStyleName( "repositorybrowser.properties" );
        contentPane.setInsets( new Insets( 0 ) );
        splitPane.add( contentPane );

        // A single-column grid stacks the three collapsible sections top to bottom in the order
        // they are added: preview, properties, tags.
        Grid propertiesPane = new Grid( 1 );
        propertiesPane.setBackground( new Color( 237, 238, 242 ) );
        propertiesPane.setInsets( new Insets( 0 ) );
        propertiesPane.setWidth( new Extent( 99, Extent.PERCENT ) );
        contentPane.add( propertiesPane );

        // preview area
        previewLabel = new Label( "" );
        // The fixed 120-pixel height leaves room for the 96-pixel thumbnail plus the 10-pixel
        // insets on both sides (96 + 2 × 10 = 116).
        previewGrid = new Grid( 1 );
        previewGrid.setInsets( new Insets( 10 ) );
        previewGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        previewGrid.setHeight( new Extent( 120, Extent.PX ) );
        previewGrid.setBackground( new Color( 237, 238, 242 ) );
        GridLayoutData thumbLayoutData = new GridLayoutData();
        thumbLayoutData.setAlignment( Alignment.ALIGN_CENTER );
        previewLabel.setLayoutData( thumbLayoutData );
        previewGrid.add( previewLabel );
        propertiesPane.add( new ExpandableGrid( messages.getMsg( "gui.label.preview" ), previewGrid, true ) );

        // details area
        nameLabel = new Label( messages.getMsg( "gui.label.name" ) + ":" );
        pathLabel = new Label( messages.getMsg( "gui.label.path" ) + ":" );
        sizeLabel = new Label( messages.getMsg( "gui.label.size" ) + ":" );
        modifiedLabel = new Label( messages.getMsg( "gui.label.modified" ) + ":" );
        rightsLabel = new Label( messages.getMsg( "gui.label.rights" ) + ":" );
        nameField = new TextField();
        nameField.setStyleName( "repositorybrowser.properties" );
        nameField.setWidth( new Extent( 100, Extent.PERCENT ) );
        nameField.setEnabled( false );
        pathField = new TextField();
        pathField.setStyleName( "repositorybrowser.properties" );
        pathField.setWidth( new Extent( 100, Extent.PERCENT ) );
        pathField.setEnabled( false );
        sizeField = new TextField();
        sizeField.setStyleName( "repositorybrowser.properties" );
        sizeField.setWidth( new Extent( 100, Extent.PERCENT ) );
        sizeField.setEnabled( false );
        modifiedField = new TextField();
        modifiedField.setStyleName( "repositorybrowser.properties" );
        modifiedField.setWidth( new Extent( 100, Extent.PERCENT ) );
        modifiedField.setEnabled( false );
        permissionColumn = new Column();
        permissionColumn.setEnabled( false );
        // Cells fill row by row, so the add order below pairs each label in the 10% column with
        // its value in the 90% column.
        detailsGrid = new Grid( 2 );
        detailsGrid.setInsets( new Insets( 5, 3 ) );
        detailsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
        detailsGrid.setBackground( new Color( 237, 238, 242 ) );
        detailsGrid.add( nameLabel );
        detailsGrid.add( nameField );
        detailsGrid.add( pathLabel );
        detailsGrid.add( pathField );
        detailsGrid.add( sizeLabel );
        detailsGrid.add( sizeField );
        detailsGrid.add( modifiedLabel );
        detailsGrid.add( modifiedField );
        detailsGrid.add( rightsLabel );
        detailsGrid.add( permissionColumn );
        // This empty label fills the label column of the sixth row, so the extended button lands
        // in the value column beside it.
        detailsGrid.add( new Label() );
        extendedButton = new Button( messages.getMsg( "gui.label.extended" ) );
        extendedButton.setAlignment( Alignment.ALIGN_CENTER );
        extendedButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Each click creates a new ExtendedPropertiesDialog for the browser state, using a
                // message bundle built from the active session's locale instead of the messages
                // passed to this panel.
                new ExtendedPropertiesDialog( new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" ), browser );
            }
        } );
        detailsGrid.add( extendedButton );
        propertiesPane.add( new ExpandableGrid( messages.getMsg( "gui.label.report.properties" ), detailsGrid, true ) );

        // tag area
        tagsLabel = new Label( messages.getMsg( "gui.label.no.tags" ) );
        tagsGrid = new Grid( 1 );
        tagsGrid.setInsets( new Insets( 10 ) );
        tagsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsGrid.setBackground( new Color( 237, 238, 242 ) );
        tagsGrid.add( tagsLabel );
        propertiesPane.add( new ExpandableGrid( messages.getMsg( "gui.label.tags" ), tagsGrid, true ) );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFolderSet( CCFolder folder )
    {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourceSet( CCResource resource )
    {
        // With no selection, the name field shows the no-file text, the other fields are emptied,
        // the permission view is removed and the extended button is disabled.
        if( resource == null )
        {
            previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
            previewLabel.setIcon( null );
            nameField.setText( messages.getMsg( "gui.label.no.file" ) );
            pathField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            permissionColumn.removeAll();
            tagsLabel.setText( messages.getMsg( "gui.label.no.tags" ) );
            extendedButton.setEnabled( false );
        }
        else
        {
            // The image stays null if there are no thumbnail bytes, if one of the caught
            // exceptions is thrown, or if ImageIO.read finds no reader for the bytes and returns
            // null.
            BufferedImage image = null;
            try
            {
                final byte[] thumbnail = resource.getThumbnail();
                if( thumbnail != null )
                {
                    image = ImageIO.read( new ByteArrayInputStream( thumbnail ) );
                }
            }
            catch( MalformedURLException ex )
            {
                // ignore
            }
            catch( IOException ex )
            {
                // ignore
            }
            catch( AccessDeniedException ex )
            {
                // ignore
            }
            // Every null-image case falls back to the no-preview text with no icon.
            if( image == null )
            {
                previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
                previewLabel.setIcon( null );
            }
            else
            {
                previewLabel.setText( "" );
                // The reflection background uses the same grey (237, 238, 242) as the surrounding
                // grids. The image is scaled to a 96 × 96 target, gets a 1-pixel light grey border
                // and is centred.
                ImageReflection reflection = new ImageReflection();
                reflection.setReflectionBGColor( new java.awt.Color( 237, 238, 242 ) );
                reflection.setReflectionSize( 0, false );
                reflection.setTargetSize( 96, 96, false );
                reflection.setBorder( 1, java.awt.Color.LIGHT_GRAY );
                reflection.setCenterMode( ImageReflection.CENTER_MODE.center );
                Image refImage = reflection.createReflection( image );
                previewLabel.setIcon( new AwtImageReference( refImage ) );
            }
            // The session locale is used to format both the size and the modification date.
            Locale locale = ApplicationInstance.getActive().getLocale();
            nameField.setText( resource.getName() );
            // Catching Throwable here also covers a null parent, since the resulting
            // NullPointerException leaves the path field empty instead of aborting the whole
            // update.
            try
            {
                pathField.setText( resource.getParent().getRelativePath() );
            }
            catch( Throwable ex )
            {
                pathField.setText( "" );
            }
            try
            {
                sizeField.setText( new FileSizeValue( resource.getSize(), locale ).toString() );
            }
            catch( Throwable ex )
            {
                sizeField.setText( "" );
            }
            try
            {
                // The value from getLastModifiedDate is taken as milliseconds since the epoch by
                // the Date constructor.
                modifiedField.setText( new DateTimeValue( new Date( resource.getLastModifiedDate() ), locale ).toString() );
            }
            catch( Throwable ex )
            {
                modifiedField.setText( "" );
            }
            // The column is cleared before the try block, so a failing permission lookup leaves it
            // empty instead of showing the previous resource's view.
            permissionColumn.removeAll();

            try
            {
                // The view combines the permission the parent folder gives this resource's name
                // with the definer of that permission from the folder permissions, and renders it
                // with this panel's messages.
                permissionColumn.add( new PermissionView( resource.getParent().getPermission( resource.getName() ), resource.getParent().getFolderPermissions().getPermissionDefiner( resource ) ).createComponent( messages ) );
            }
            catch( Throwable ex )
            {
                // ignore
            }

            // Tags are joined with ", ", so [a, b] becomes "a, b". A null list, whether returned
            // or caused by an exception, or an empty list falls back to the no-tags text.
            StringBuilder tagsValue = new StringBuilder();
            List<String> tags = null;
            try
            {
                tags = resource.getTags();
            }
            catch( Throwable ex )
            {
                // ignore
            }
            if( tags != null )
            {
                for( String tag : tags )
                {
                    if( tagsValue.length() > 0 )
                    {
                        tagsValue.append( ", " );
                    }
                    tagsValue.append( tag );
                }
            }
            if( tagsValue.length() == 0 )
            {
                tagsValue.append( messages.getMsg( "gui.label.no.tags" ) );
            }
            tagsLabel.setText( tagsValue.toString() );
            // The default of false means a throwing existence check leaves the extended button
            // disabled.
            boolean exists = false;
            try
            {
                exists = resource.exists();
            }
            catch( Throwable ex )
            {
                // ignore
            }
            extendedButton.setEnabled( exists );

        }

    }

}
