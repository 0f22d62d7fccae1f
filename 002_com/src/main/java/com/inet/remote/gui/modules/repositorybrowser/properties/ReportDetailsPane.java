/*
 * Shows the properties of the resource selected in the repository browser: a thumbnail preview,
 * read-only name, path, size, modification date and rights, a button for extended properties, and
 * the resource's tags. The constructor builds a fixed layout once and registers the pane as a
 * change listener on the shared browser state. After that, onResourceSet is the only method that
 * updates the widgets, filling them from the given resource or resetting them to placeholder texts
 * when it is null. Folder changes are ignored. Each read from the resource is guarded, so a
 * failing getter blanks only its own field.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.echo2.ExpandableGrid;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceChangeListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.SizeValue;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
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
 * Details panel for report resources.
 */
public class ReportDetailsPane extends ContentPane implements ResourceChangeListener
{

    /**
     * Containers of the preview and property sections; each is wrapped in an ExpandableGrid placed
     * in the single-column outer grid.
     */
    private Grid previewGrid, detailsGrid;

    /**
     * Shows either the thumbnail as an icon with empty text, or the no-preview message with no
     * icon; onResourceSet never sets both.
     */
    private Label previewLabel;

    /**
     * Caption labels with localized text plus a colon; they are set once in the constructor and
     * not changed later.
     */
    private Label nameLabel, pathLabel, sizeLabel, modifiedLabel, rightsLabel;

    /**
     * Value fields, disabled so they only display; onResourceSet writes their text and uses an
     * empty string when a value can't be read.
     */
    private TextField nameField, pathField, sizeField, modifiedField;

    /**
     * Holds at most one permission row; it is emptied on each resource change before a new row is
     * added.
     */
    private Column rightsColumn;

    /**
     * Comma-separated tag list, or the no-tags message when there are none.
     */
    private Label tagsLabel;

    private Grid tagsGrid;

    private MessageBundle messages;

    /**
     * Opens the extended properties dialog; onResourceSet enables it only when the selected
     * resource reports that it exists.
     */
    private Button extendedButton;

    /**
     * Shared browser state: the source of resource events and the state handed to the extended
     * properties dialog.
     */
    private final RepositoryBrowserState browser;

    /**
     * Builds the layout once: a split pane whose first part is a 30-pixel title button and whose
     * second part is a single-column grid holding three expandable sections (preview, properties,
     * tags). The pane registers itself with the browser state so later resource selections reach
     * onResourceSet.
     */
    public ReportDetailsPane( final RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.messages = messages;
        setStyleName( "template.spacing" );
        browser.addChangeListener( this );

        SplitPane sp;
        add( sp = new SplitPane( 5, new Extent( 30, Extent.PX ) ) );
        Button b = new Button( messages.getMsg( "gui.label.report.details" ) );
        b.setAlignment( Alignment.ALIGN_CENTER );
        sp.add( b );

        ContentPane cp = new ContentPane();
        cp.setStyleName( "repositorybrowser.properties" );
        cp.setInsets( new Insets( 0 ) );
        sp.add( cp );

        Grid g = new Grid( 1 );
        // The same background color is used for every section and for the thumbnail reflection in
        // onResourceSet, so the image matches its grid.
        g.setBackground( new Color( 0xED, 0xEE, 0xF2 ) );
        g.setInsets( new Insets( 0 ) );
        g.setWidth( new Extent( 99, Extent.PERCENT ) );
        cp.add( g );

        // preview area
        previewGrid = new Grid( 1 );
        previewLabel = new Label( "" );
        previewGrid.setInsets( new Insets( 10 ) );
        previewGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        // The fixed 120-pixel height leaves room for the thumbnail, which onResourceSet scales to
        // 96 by 96 pixels.
        previewGrid.setHeight( new Extent( 120, Extent.PX ) );
        previewGrid.setBackground( new Color( 0xED, 0xEE, 0xF2 ) );
        GridLayoutData gldCenter = new GridLayoutData();
        gldCenter.setAlignment( Alignment.ALIGN_CENTER );
        previewLabel.setLayoutData( gldCenter );
        previewGrid.add( previewLabel );
        g.add( new ExpandableGrid( messages.getMsg( "gui.label.preview" ), previewGrid, true ) );

        // file data area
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
        rightsColumn = new Column();
        rightsColumn.setEnabled( false );

        // Two columns, label then value, sized 10 and 90 percent; children fill the grid row by
        // row in the order they are added.
        detailsGrid = new Grid( 2 );
        detailsGrid.setInsets( new Insets( 5, 3 ) );
        detailsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
        detailsGrid.setBackground( new Color( 0xED, 0xEE, 0xF2 ) );
        detailsGrid.add( nameLabel );
        detailsGrid.add( nameField );
        detailsGrid.add( pathLabel );
        detailsGrid.add( pathField );
        detailsGrid.add( sizeLabel );
        detailsGrid.add( sizeField );
        detailsGrid.add( modifiedLabel );
        detailsGrid.add( modifiedField );
        detailsGrid.add( rightsLabel );
        detailsGrid.add( rightsColumn );
        // An empty cell fills the first column of the last row, so the extended button lands in
        // the value column under the rights.
        detailsGrid.add( new Label() );

        extendedButton = new Button( messages.getMsg( "gui.label.extended" ) );
        extendedButton.setAlignment( Alignment.ALIGN_CENTER );
        extendedButton.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Creates a new dialog on each click, passing the pane's message bundle and
                // browser state through the outer instance.
                new ExtendedPropertiesDialog( ReportDetailsPane.this.messages, ReportDetailsPane.this.browser );
            }
        } );
        detailsGrid.add( extendedButton );
        g.add( new ExpandableGrid( messages.getMsg( "gui.label.report.properties" ), detailsGrid, true ) );

        // tags area
        tagsLabel = new Label( messages.getMsg( "gui.label.no.tags" ) );
        tagsGrid = new Grid( 1 );
        tagsGrid.setInsets( new Insets( 10 ) );
        tagsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsGrid.setBackground( new Color( 0xED, 0xEE, 0xF2 ) );
        tagsGrid.add( tagsLabel );
        g.add( new ExpandableGrid( messages.getMsg( "gui.label.tags" ), tagsGrid, true ) );
    }

    /**
     * Folder changes don't alter this pane; only resource selection does.
     */
    @Override
    public void onFolderSet( CCFolder folder )
    {
    }

    @Override
    public void onResourceSet( CCResource resource )
    {
        // Null means no selection: every widget goes back to its placeholder and the extended
        // button is disabled.
        if( resource == null )
        {
            previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
            previewLabel.setIcon( null );
            nameField.setText( messages.getMsg( "gui.label.no.file" ) );
            pathField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            rightsColumn.removeAll();
            tagsLabel.setText( messages.getMsg( "gui.label.no.tags" ) );
            extendedButton.setEnabled( false );
        }
        else
        {
            Image img = null;
            // Any failure reading the thumbnail leaves img null, which falls through to the
            // no-preview text below.
            try
            {
                img = resource.getThumbnail();
            }
            catch( MalformedURLException e )
            {
                // ignore
            }
            catch( IOException | PermissionDeniedException e )
            {
                // nothing to do
            }
            if( img == null )
            {
                previewLabel.setText( messages.getMsg( "gui.label.no.preview" ) );
                previewLabel.setIcon( null );
            }
            else
            {
                previewLabel.setText( "" );
                // Turns the thumbnail into a centered 96 by 96 image with a one-pixel light gray
                // border and a reflection size of zero; the reflection background is the section
                // color set in the constructor.
                ImageReflection reflection = new ImageReflection();
                reflection.setReflectionBGColor( new java.awt.Color( 0xED, 0xEE, 0xF2 ) );
                reflection.setReflectionSize( 0, false );
                reflection.setTargetSize( 96, 96, false );
                reflection.setBorder( 1, java.awt.Color.LIGHT_GRAY );
                reflection.setCenterMode( ImageReflection.CENTER_MODE.center );

                img = reflection.createReflection( img );
                previewLabel.setIcon( new AwtImageReference( img ) );
            }

            // Locale of the application instance active on the calling thread, used to format size
            // and date.
            Locale locale = ApplicationInstance.getActive().getLocale();
            nameField.setText( resource.getName() );
            // Each property is read in its own try block, so an exception in one getter blanks
            // only that field and the remaining fields are still filled.
            try
            {
                // Shows the relative path of the parent folder rather than a path of the resource
                // itself.
                pathField.setText( resource.getParent().getRelativePath() );
            }
            catch( Throwable e )
            {
                pathField.setText( "" );
            }
            try
            {
                sizeField.setText( new SizeValue( resource.getSize(), locale ).toString() );
            }
            catch( Throwable e )
            {
                sizeField.setText( "" );
            }

            try
            {
                modifiedField.setText( new DateValue( resource.getLastModifiedDate(), locale ).toString() );
            }
            catch( Throwable e )
            {
                modifiedField.setText( "" );
            }
            // Cleared before the lookup, so a failing permission read leaves the column empty
            // instead of showing the previous resource's rights.
            rightsColumn.removeAll();
            try
            {
                // Combines the parent folder's permission for this resource's name with the
                // permission definer that the parent's folder permissions report for the resource;
                // any failure, including a null parent, adds no row.
                PermissionValue permissionValue = new PermissionValue( resource.getParent().getPermission(
                        resource.getName() ), resource.getParent().getFolderPermissions().getPermissionDefiner(
                        resource ) );
                rightsColumn.add( permissionValue.createPermissionRow( messages ) );
            }
            catch( Throwable e )
            {
            }

            // Joins tags with a comma and a space, e.g. ["sales", "monthly"] gives "sales,
            // monthly"; a failing read, a null list or an empty list all give the no-tags message.
            StringBuilder sb = new StringBuilder();
            List<String> tags = null;
            try
            {
                tags = resource.getTags();
            }
            catch( Throwable e )
            {
            }
            if( tags != null )
            {
                for( String tag : tags )
                {
                    if( sb.length() > 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( tag );
                }
            }
            if( sb.length() == 0 )
            {
                sb.append( messages.getMsg( "gui.label.no.tags" ) );
            }
            tagsLabel.setText( sb.toString() );

            // A failing existence check counts as not existing, which disables the extended
            // button.
            boolean exists = false;
            try
            {
                exists = resource.exists();
            }
            catch( Throwable e )
            {
            }
            extendedButton.setEnabled( exists );
        }
    }

}
