/*
 * Shows a panel with a thumbnail preview, basic file details and tags for whichever repository
 * item the model reports as selected. The constructor builds three ExpandableGrid sections once,
 * keeps their labels and text fields in fields, and registers the panel with the model.
 * onResourceSelected then rewrites those same components for each selection, or resets them when
 * the item is null. Each value is fetched in its own try block, so a failing lookup blanks only
 * its own field. The Extended button opens ReportPropertiesDialog, which looks up the model's
 * current resource by itself.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.lib.swing.image.ImageReflection;
import com.inet.remote.gui.echo2.ExpandableGrid;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.SelectionListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.Permissions;
import com.inet.remote.gui.modules.repositorybrowser.objects.SizeValue;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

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
 * Components are created once and kept in fields so that selection callbacks can update them in
 * place instead of rebuilding the layout.
 */
public class ReportPropertiesPanel extends ContentPane implements SelectionListener {

    private Grid previewGrid;
    private Grid detailsGrid;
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
    private TextField rightsField;
    private Label tagsLabel;
    private Grid tagsGrid;

    private MessageBundle messages;

    private Button extendedButton;
    /**
     * Kept so that the Extended button can pass the same model to the dialog.
     */
    private final RepositoryModel browser;

    public ReportPropertiesPanel( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;

        setStyleName( "template.spacing" );

        // add listener for when report has been selected
        browser.addSelectionListener( this );

        // The split's first pane is a fixed 30-pixel strip that holds the details button as a
        // header; the second pane holds the sections.
        SplitPane split = new SplitPane( 5, new Extent( 30, Extent.PX ) );

        Button collapseButton = new Button( messages.getText( "gui.label.report.details" ) );
        collapseButton.setAlignment( Alignment.ALIGN_CENTER );
        split.add( collapseButton );

        add( split );

        ContentPane contentPane = new ContentPane();
        contentPane.setStyleName( "repositorybrowser.properties" );
        contentPane.setInsets( new Insets( 0 ) );
        split.add( contentPane );

        Grid grid = new Grid( 1 );
        // The same light grey (237, 238, 242) is used for every section and for the thumbnail
        // reflection background, so the area around the preview image blends into the panel.
        grid.setBackground( new Color( 237, 238, 242 ) );
        grid.setInsets( new Insets( 0 ) );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        contentPane.add( grid );

        // Starts empty; the first selection callback sets either a thumbnail icon or the
        // no-preview text.
        previewLabel = new Label( "" );

        previewGrid = new Grid( 1 );
        previewGrid.setInsets( new Insets( 10 ) );
        previewGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        previewGrid.setHeight( new Extent( 120, Extent.PX ) );
        previewGrid.setBackground( new Color( 237, 238, 242 ) );

        GridLayoutData gl = new GridLayoutData();
        gl.setAlignment( Alignment.ALIGN_CENTER );
        previewLabel.setLayoutData( gl );

        previewGrid.add( previewLabel );

        grid.add( new ExpandableGrid( messages.getText( "gui.label.preview" ), previewGrid, true ) );

        // create details table
        nameLabel = new Label( messages.getText( "gui.label.name" ) + ":" );
        pathLabel = new Label( messages.getText( "gui.label.path" ) + ":" );
        sizeLabel = new Label( messages.getText( "gui.label.size" ) + ":" );
        modifiedLabel = new Label( messages.getText( "gui.label.modified" ) + ":" );
        rightsLabel = new Label( messages.getText( "gui.label.rights" ) + ":" );

        // All five value fields are disabled, so they show values without accepting input.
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
        rightsField = new TextField();
        rightsField.setStyleName( "repositorybrowser.properties" );
        rightsField.setWidth( new Extent( 100, Extent.PERCENT ) );
        rightsField.setEnabled( false );

        detailsGrid = new Grid( 2 );
        detailsGrid.setInsets( new Insets( 5, 3 ) );
        detailsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
        detailsGrid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
        detailsGrid.setBackground( new Color( 237, 238, 242 ) );
        // Captions and fields are added in pairs, so each row holds a caption in the 10 percent
        // column and its value in the 90 percent column.
        detailsGrid.add( nameLabel );
        detailsGrid.add( nameField );
        detailsGrid.add( pathLabel );
        detailsGrid.add( pathField );
        detailsGrid.add( sizeLabel );
        detailsGrid.add( sizeField );
        detailsGrid.add( modifiedLabel );
        detailsGrid.add( modifiedField );
        detailsGrid.add( rightsLabel );
        detailsGrid.add( rightsField );

        // pad empty row
        detailsGrid.add( new Label() );
        // The empty label added just above fills the caption cell, so this button lands in the
        // value column of the last row.
        extendedButton = new Button( messages.getText( "gui.label.extended" ) );
        extendedButton.setAlignment( Alignment.ALIGN_CENTER );
        extendedButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The dialog reads the model's current resource at click time rather than the item
                // last passed to this panel.
                new ReportPropertiesDialog( ReportPropertiesPanel.this.messages, ReportPropertiesPanel.this.browser );
            }
        } );
        detailsGrid.add( extendedButton );

        grid.add( new ExpandableGrid( messages.getText( "gui.label.report.properties" ), detailsGrid, true ) );

        // create tags table
        tagsLabel = new Label( messages.getText( "gui.label.no.tags" ) );

        tagsGrid = new Grid( 1 );
        tagsGrid.setInsets( new Insets( 10 ) );
        tagsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsGrid.setBackground( new Color( 237, 238, 242 ) );
        tagsGrid.add( tagsLabel );
        grid.add( new ExpandableGrid( messages.getText( "gui.label.tags" ), tagsGrid, true ) );
    }

    /**
     * Selecting a folder changes nothing here, so the panel keeps showing the previously selected
     * item.
     */
    @Override
    public void onFolderSelected( RepositoryFolder currentFolder) {
        // nothing to show for folders
    }

    @Override
    public void onResourceSelected( RepositoryItem item ) {
        // A null item resets every field to its placeholder and disables the Extended button.
        if( item == null ) {
            previewLabel.setText( messages.getText( "gui.label.no.preview" ) );
            previewLabel.setIcon( null );
            nameField.setText( messages.getText( "gui.label.no.file" ) );
            pathField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            rightsField.setText( "" );
            tagsLabel.setText( messages.getText( "gui.label.no.tags" ) );
            extendedButton.setEnabled( false );
        } else {
            Image thumbnail = null;
            try {
                // Each of the three caught exceptions leaves thumbnail null, which selects the
                // no-preview branch below.
                thumbnail = item.getThumbnail2();
            } catch( MalformedURLException e ) {
                // no thumbnail; the "no preview" text is shown
            } catch( IOException e ) {
                // thumbnail could not be read; the "no preview" text is shown
            } catch( PermissionDeniedException e ) {
                // no access to report to create/read the thumbnail
            }
            if( thumbnail == null ) {
                previewLabel.setText( messages.getText( "gui.label.no.preview" ) );
                previewLabel.setIcon( null );
            } else {
                previewLabel.setText( "" );

                // add image reflection to thumbnail
                ImageReflection ir = new ImageReflection();
                ir.setReflectionBGColor( new java.awt.Color( 237, 238, 242 ) );
                ir.setReflectionSize( 0, false );
                ir.setTargetSize( 96, 96, false );
                ir.setBorder( 1, java.awt.Color.LIGHT_GRAY );
                ir.setCenterMode( ImageReflection.CENTER_MODE.center );
                Image thumbnailWithShadow = ir.createReflection( thumbnail );

                // Set icon of label to thumbnail
                previewLabel.setIcon( new AwtImageReference( thumbnailWithShadow ) );
            }

            // The active session's locale formats both the size and the modification date.
            Locale locale = ApplicationInstance.getActive().getLocale();
            nameField.setText( item.getName() );
            // The path base is the active repository location if there is one, otherwise the
            // item's parent folder; relativeTo stays null only when neither exists.
            Repository activeLocation = CcRepositoryRegistry.getInstance().getActiveLocation();
            URI relativeTo = null;
            if( activeLocation != null ) {
                relativeTo = activeLocation.getUri();
            }
            if( relativeTo == null && item.getParent() != null ) {
                relativeTo = item.getParent().getUri();
            }
            try {
                // Shows the parent folder's location relative to that base, with a leading slash,
                // or the item's own location when it has no parent. Any Throwable from this
                // computation empties the field.
                pathField.setText( '/' + PathUtils.relativePath( relativeTo, item.getParent() != null ? item.getParent().getUri() : item.getUri() ) );
            } catch( Throwable t ) {
                pathField.setText( "" );
            }
            try {
                sizeField.setText( new SizeValue( item.getSize(), locale ).toString() );
            } catch( Throwable t ) {
                sizeField.setText( "" );
            }
            try {
                modifiedField.setText( new DateValue( item.getLastModified(), locale ).toString() );
            } catch( Throwable t ) {
                modifiedField.setText( "" );
            }
            try {
                // Rights come from the parent's index entry for this item's name. An item without
                // a parent throws here, and the catch leaves the field empty.
                rightsField.setText( new Permissions( item.getParent().getItemIndex( item.getName() ) ).toString() );
            } catch( Throwable t ) {
                rightsField.setText( "" );
            }
            // Tags are joined with ', ', so tags a and b give 'a, b'. A null list, a failing
            // lookup or an empty list shows the no-tags text instead.
            StringBuilder tags = new StringBuilder();
            List<String> itemTags = null;
            try {
                itemTags = item.getTags();
            } catch( Throwable t ) {
            }
            if( itemTags != null ) {
                for( String tag : itemTags ) {
                    if( tags.length() > 0 ) {
                        tags.append( ", " );
                    }
                    tags.append( tag );
                }
            }
            if( tags.length() == 0 ) {
                tags.append( messages.getText( "gui.label.no.tags" ) );
            }
            tagsLabel.setText( tags.toString() );
            // The Extended button is enabled only when isPublic returns true; an exception leaves
            // it disabled.
            boolean isPublic = false;
            try {
                isPublic = item.isPublic();
            } catch( Throwable t ) {
                // silently ignore
            }
            extendedButton.setEnabled( isPublic );
        }
    }
}
