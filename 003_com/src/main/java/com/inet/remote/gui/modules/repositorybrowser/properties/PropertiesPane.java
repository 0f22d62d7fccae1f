/*
 * Builds a read-only detail panel for the resource selected in the repository browser. It shows a
 * preview thumbnail, the resource's name, path, size, modification date, permissions and tags. The
 * constructor lays out three collapsible sections below a split pane header and registers the pane
 * as a state listener on the controller. After that, onHandleSet refills every field each time the
 * selection changes. Each value is read in its own try block, so a failing read blanks only that
 * field. The extended button opens a dialog built from the same bundle and controller.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.echo2.ExpandablePanel;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryStateListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateTimeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.FileSizeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionValue;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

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
 * Shows meta informations about the actual resources
 */
public class PropertiesPane extends ContentPane implements RepositoryStateListener
{
    private static final long serialVersionUID = 1L;

    private Grid previewGrid;

    private Grid propertiesGrid;

    private Label previewLabel;

    private Label nameLabel;

    private Label pathLabel;

    private Label sizeLabel;

    private Label modifiedLabel;

    private Label rightsLabel;

    private TextField nameField;

    private TextField pathField;

    private TextField sizeField;

    private TextField modifiedField;

    private Column rightsColumn;

    private Label tagsLabel;

    private Grid tagsGrid;

    private MessageBundle messages;

    private Button extendedButton;

    private final RepositoryBrowserState controller;

    /**
     * Create a new instance of this component.
     * 
     * @param controller the repository controller
     * @param messages the current message bundle
     */
    public PropertiesPane( RepositoryBrowserState controller, MessageBundle messages )
    {
        this.controller = controller;
        this.messages = messages;

        setStyleName( "template.spacing" );
        // From here on the controller calls onHandleSet on this pane whenever the selected handle
        // changes. That call is the only place the fields below are filled.
        controller.addStateListener( this );

        // The split pane holds two children in add order: the details button first, then the
        // scrolling content pane. The 30 pixel separator position sets their split.
        SplitPane sp = new SplitPane( 5, new Extent( 30, Extent.PX ) );
        Button expandBtn = new Button( messages.getMsg( "gui.label.report.details" ) );
        expandBtn.setAlignment( Alignment.ALIGN_CENTER );
        sp.add( expandBtn );
        add( sp );

        ContentPane scrollPane = new ContentPane();
        scrollPane.setStyleName( "repositorybrowser.properties" );
        scrollPane.setInsets( new Insets( 0 ) );
        sp.add( scrollPane );

        Grid mainColumn = new Grid( 1 );
        // This background colour is repeated for every section grid and for the thumbnail
        // reflection background in onHandleSet. Change them together or the preview frame will
        // stand out from the panel.
        mainColumn.setBackground( new Color( 237, 238, 242 ) );
        mainColumn.setInsets( new Insets( 0 ) );
        mainColumn.setWidth( new Extent( 99, Extent.PERCENT ) );
        scrollPane.add( mainColumn );

        // The label starts empty and gets either the no-preview text or a thumbnail icon on the
        // first onHandleSet call.
        previewLabel = new Label( "" );
        previewGrid = new Grid( 1 );
        previewGrid.setInsets( new Insets( 10 ) );
        previewGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        previewGrid.setHeight( new Extent( 120, Extent.PX ) );
        previewGrid.setBackground( new Color( 237, 238, 242 ) );
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_CENTER );
        previewLabel.setLayoutData( gld );
        previewGrid.add( previewLabel );
        mainColumn.add( new ExpandablePanel( messages.getMsg( "gui.label.preview" ), previewGrid, true ) );

        nameLabel = new Label( messages.getMsg( "gui.label.name" ) + ":" );
        pathLabel = new Label( messages.getMsg( "gui.label.path" ) + ":" );
        sizeLabel = new Label( messages.getMsg( "gui.label.size" ) + ":" );
        modifiedLabel = new Label( messages.getMsg( "gui.label.modified" ) + ":" );
        rightsLabel = new Label( messages.getMsg( "gui.label.rights" ) + ":" );

        nameField = new TextField();
        nameField.setStyleName( "repositorybrowser.properties" );
        nameField.setWidth( new Extent( 100, Extent.PERCENT ) );
        // Disabled text fields serve as selectable read-only value displays; nothing in this class
        // reads text back from them.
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
        rightsColumn = new Column();
        rightsColumn.setEnabled( false );

        // Two columns pair each caption with its value in add order, so the add calls below must
        // stay in label/value pairs.
        propertiesGrid = new Grid( 2 );
        propertiesGrid.setInsets( new Insets( 5, 3 ) );
        propertiesGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        propertiesGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
        propertiesGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
        propertiesGrid.setBackground( new Color( 237, 238, 242 ) );
        propertiesGrid.add( nameLabel );
        propertiesGrid.add( nameField );
        propertiesGrid.add( pathLabel );
        propertiesGrid.add( pathField );
        propertiesGrid.add( sizeLabel );
        propertiesGrid.add( sizeField );
        propertiesGrid.add( modifiedLabel );
        propertiesGrid.add( modifiedField );
        propertiesGrid.add( rightsLabel );
        propertiesGrid.add( rightsColumn );
        // The empty label fills the caption column so the extended button lands in the value
        // column of the last row.
        propertiesGrid.add( new Label() );
        extendedButton = new Button( messages.getMsg( "gui.label.extended" ) );
        extendedButton.setAlignment( Alignment.ALIGN_CENTER );
        extendedButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent event )
            {
                // A new dialog is built on every click from the pane's message bundle and
                // controller; the pane keeps no reference to it.
                new ExtendedPropertiesDialog( messages, controller );
            }
        } );
        propertiesGrid.add( extendedButton );
        mainColumn.add( new ExpandablePanel( messages.getMsg( "gui.label.report.properties" ), propertiesGrid, true ) );

        tagsLabel = new Label( messages.getMsg( "gui.label.no.tags" ) );

        tagsGrid = new Grid( 1 );
        tagsGrid.setInsets( new Insets( 10 ) );
        tagsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsGrid.setBackground( new Color( 237, 238, 242 ) );
        tagsGrid.add( tagsLabel );
        mainColumn.add( new ExpandablePanel( messages.getMsg( "gui.label.tags" ), tagsGrid, true ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRepositorySet( Folder repository )
    {
        // nothing to do there...
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHandleSet( Resource2 handle )
    {
        // With no selection, every field is reset to a placeholder or emptied and the extended
        // button is disabled. This keeps values from the previous handle from remaining visible.
        if( handle == null )
        {
            previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
            previewLabel.setIcon( null );

            nameField.setText( messages.getMsg( "gui.label.no.file" ) );
            pathField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );

            // Permission labels are components rather than text, so they are removed instead of
            // being blanked.
            rightsColumn.removeAll();

            tagsLabel.setText( messages.getMsg( "gui.label.no.tags" ) );

            extendedButton.setEnabled( false );
        }
        else
        {
            // A thumbnail that fails to load for any of the caught reasons ends up as null and is
            // shown the same way as a resource without a thumbnail.
            Image previewImage = null;
            try
            {
                previewImage = handle.getThumbnail();
            }
            catch( MalformedURLException ex )
            {
                // no preview available
            }
            catch( IOException | AccessDeniedException ex )
            {
                // no preview available
            }
            if( previewImage == null )
            {
                previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
                previewLabel.setIcon( null );
            }
            else
            {
                previewLabel.setText( "" );
                // The reflection helper is used only to fit the thumbnail into a centred 96x96 box
                // with a 1 pixel light grey border. The reflection size is 0, so no mirrored part
                // is drawn.
                ImageReflection reflection = new ImageReflection();
                reflection.setReflectionBGColor( new java.awt.Color( 237, 238, 242 ) );
                reflection.setReflectionSize( 0, false );
                reflection.setTargetSize( 96, 96, false );
                reflection.setBorder( 1, java.awt.Color.LIGHT_GRAY );
                reflection.setCenterMode( ImageReflection.CENTER_MODE.center );

                previewImage = reflection.createReflection( previewImage );
                previewLabel.setIcon( new AwtImageReference( previewImage ) );
            }

            // The active application instance's locale formats both the size and the date below.
            Locale locale = ApplicationInstance.getActive().getLocale();

            nameField.setText( handle.getName() );

            Repository repo = RepositoryManager.getInstance().getActive();
            URI root = null;
            if( repo != null )
            {
                root = repo.getUri();
            }
            if( root == null && handle.getParent() != null )
            {
                root = handle.getParent().getUri();
            }

            try
            {
                // The path is the parent folder's URI relative to the active repository, with a
                // leading slash forced on. For example, "reports/sales" becomes "/reports/sales".
                // Any failure, including a handle without a parent, leaves the field empty.
                String path = PathUtils.relativePath( repo, handle.getParent().getUri() );
                if( !path.startsWith( "/" ) )
                {
                    path = "/" + path;
                }
                pathField.setText( path );
            }
            catch( Throwable t )
            {
                pathField.setText( "" ); // $NON-NLS-1$
            }

            try
            {
                // FileSizeValue turns the raw length into locale-formatted text. An exception from
                // getLength or from formatting leaves the field empty.
                sizeField.setText( new FileSizeValue( handle.getLength(), locale ).toString() );
            }
            catch( Throwable t )
            {
                sizeField.setText( "" ); // $NON-NLS-1$
            }

            try
            {
                modifiedField.setText( new DateTimeValue( handle.getLastModifiedDate(), locale ).toString() );
            }
            catch( Throwable t )
            {
                modifiedField.setText( "" ); // $NON-NLS-1$
            }

            // The column is cleared before the try block, so a failure while building permission
            // labels leaves it empty rather than showing the previous handle's rights.
            rightsColumn.removeAll();
            try
            {
                // Both the permission value and the access pair are looked up on the parent folder
                // by this handle's name, so a handle without a parent shows no rights.
                PermissionValue value = new PermissionValue( handle.getParent().getPermission( handle.getName() ), handle.getParent().getPermissionSet().getAccessPair( handle.getName() ) );
                rightsColumn.add( value.buildLabels( messages ) );
            }
            catch( Throwable t )
            {
                // nothing to show here
            }

            // Tags are joined with ", ", so [draft, sales] shows as "draft, sales". A null list,
            // an empty list or an exception from getTags shows the no-tags message instead.
            StringBuilder tags = new StringBuilder();
            List<String> handleTags = null;
            try
            {
                handleTags = handle.getTags();
            }
            catch( Throwable t )
            {
                // nothing; just save guard
            }
            if( handleTags != null )
            {
                for( String tag : handleTags )
                {
                    if( tags.length() > 0 )
                    {
                        tags.append( ", " );
                    }
                    tags.append( tag );
                }
            }
            if( tags.length() == 0 )
            {
                tags.append( messages.getMsg( "gui.label.no.tags" ) );
            }
            tagsLabel.setText( tags.toString() );

            // The extended button is enabled only when exists() returns true; an exception keeps
            // it disabled.
            boolean allowExtended = false;
            try
            {
                allowExtended = handle.exists();
            }
            catch( Throwable t )
            {
                // nothing; just save guard
            }
            extendedButton.setEnabled( allowExtended );
        }
    }

}
