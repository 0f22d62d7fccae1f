/*
 * Shows the properties of the resources the chooser reports as selected: a thumbnail preview,
 * name, path, size, modification date and permissions, plus the tags of the selection. The
 * constructor registers the panel as a listener on the shared ChooserState and builds three
 * collapsible sections, each an ExpandableComponent with an ExpandTitle header. Every
 * resourcesChanged call rewrites all fields for one of three cases: nothing selected, several
 * resources, or exactly one. For a single resource each property is read in its own try block, so
 * one failing lookup blanks only its own field. The Extended button opens an
 * ExtendedPropertiesDialog and is enabled only when a single selected resource reports that it
 * exists.
 */
package com.inet.report.repository.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.image.ImageReflection;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileSelectionListener;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.objects.FilePermissions;
import com.inet.report.repository.filechooser.tagging.TagSelectionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * A Class that displays the Properties of one or more WebDav Resources.
 */
public class FilePropertiesPanel extends JPanel implements FileSelectionListener {

    /**
     * Shows either the scaled thumbnail as an icon or a message text in its place; its preferred
     * height is fixed, so the preview section keeps the same height with or without an image.
     */
    private JLabel previewLabel;

    private JLabel pathLabel;

    private JLabel sizeLabel;

    private JLabel modifiedLabel;

    private JLabel rightsLabel;

    /**
     * Read-only text fields styled to look like plain labels; as text fields they still let the
     * user select their text.
     */
    private JTextField nameField, locationField, sizeField, modifiedField, rightsField;

    /**
     * Enabled only for a single selected resource whose exists() returns true; it is disabled for
     * an empty or multiple selection.
     */
    private JButton extendedButton;

    private JPanel detailsPanel;

    private JPanel previewPanel;

    /**
     * Shared chooser state; it is the source of selection events and is handed to the tag panel
     * and to the extended dialog.
     */
    private final ChooserState fileChooser;

    private TagSelectionPanel tagPanel;

    /**
     * The Constructor.
     * 
     * @param fileChooser the {@link ChooserState}.
     */
    public FilePropertiesPanel( ChooserState fileChooser ) {
        this.fileChooser = fileChooser;
        // After this registration the chooser calls folderChanged and resourcesChanged on this
        // panel; only resourcesChanged changes the display.
        fileChooser.addFolderListener( this );
        setLayout( new BorderLayout() );
        setAlignmentX( 0f );
        setAlignmentY( 0f );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        JPanel fullPanel = new JPanel();
        fullPanel.setLayout( new BoxLayout( fullPanel, BoxLayout.Y_AXIS ) );

        // Only the height is forced to 110 pixels; the width still comes from the label's content.
        previewLabel = new JLabel( "" )
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension pre = super.getPreferredSize();
                pre.height = 110;
                return pre;
            }
        };
        previewLabel.setHorizontalAlignment( JLabel.CENTER );
        previewLabel.setVerticalAlignment( JLabel.CENTER );
        previewLabel.setBorder( new EmptyBorder( 0, 0, 5, 0 ) );
        previewPanel = new JPanel();
        previewPanel.setLayout( new BorderLayout() );
        previewPanel.add( previewLabel, BorderLayout.CENTER );
        // Each section follows the same steps: the title gets the component's mouse handler so
        // clicks on it reach the ExpandableComponent, and it gets a hand cursor to show that it
        // can be clicked.
        ExpandableComponent ec = new ExpandableComponent( "repositoryfilechooser_preview", true );
        ExpandTitle docTitle = new ExpandTitle( Messages.getText( "gui.label.preview" ) );
        ec.addTitle( docTitle );
        docTitle.addMouseListener( ec.getMouseHandler() );
        docTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( previewPanel );
        fullPanel.add( ec );

        pathLabel = new JLabel( Messages.getText( "gui.label.path" ) + ":" );
        sizeLabel = new JLabel( Messages.getText( "gui.label.size" ) + ":" );
        modifiedLabel = new JLabel( Messages.getText( "gui.label.modified" ) + ":" );
        rightsLabel = new JLabel( Messages.getText( "gui.label.rights" ) + ":" );

        nameField = new JTextField();
        nameField.setEditable( false );
        // The basic UI delegate replaces the look-and-feel one; together with the removed border
        // and the null background, which makes the field take its container's background, the
        // field blends into the panel.
        nameField.setUI( new BasicTextFieldUI() );
        nameField.setBorder( null );
        nameField.setBackground( null );
        nameField.setFont( nameField.getFont().deriveFont( Font.BOLD ) );
        locationField = new JTextField();
        locationField.setEditable( false );
        locationField.setUI( new BasicTextFieldUI() );
        locationField.setBorder( null );
        locationField.setBackground( null );
        sizeField = new JTextField();
        sizeField.setEditable( false );
        sizeField.setUI( new BasicTextFieldUI() );
        sizeField.setBorder( null );
        sizeField.setBackground( null );
        modifiedField = new JTextField();
        modifiedField.setEditable( false );
        modifiedField.setUI( new BasicTextFieldUI() );
        modifiedField.setBorder( null );
        modifiedField.setBackground( null );
        rightsField = new JTextField();
        rightsField.setEditable( false );
        rightsField.setUI( new BasicTextFieldUI() );
        rightsField.setBorder( null );
        rightsField.setBackground( null );

        detailsPanel = new JPanel();
        detailsPanel.setLayout( new GridBagLayout() );
        // The name spans both columns of row 0; the remaining rows put a caption in column 0 and
        // its value in column 1.
        detailsPanel.add( nameField, new GridBagConstraints( 0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, 
                                                             GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 5,
                                                             5 ) );
        // createConstraints takes the row first and the column second, so (1, 0, 0) puts the
        // caption at column 0, row 1 with no horizontal weight, and (1, 1, 1) puts the value
        // beside it with weight 1 so the value column takes the extra width.
        detailsPanel.add( pathLabel, createConstraints( 1, 0, 0 ) );
        detailsPanel.add( locationField, createConstraints( 1, 1, 1 ) );
        detailsPanel.add( sizeLabel, createConstraints( 2, 0, 0 ) );
        detailsPanel.add( sizeField, createConstraints( 2, 1, 1 ) );
        detailsPanel.add( modifiedLabel, createConstraints( 3, 0, 0 ) );
        detailsPanel.add( modifiedField, createConstraints( 3, 1, 1 ) );
        detailsPanel.add( rightsLabel, createConstraints( 4, 0, 0 ) );
        detailsPanel.add( rightsField, createConstraints( 4, 1, 1 ) );
        // An empty label fills column 0 of row 5, so the Extended button sits in the value column.
        detailsPanel.add( new JLabel(), createConstraints( 5, 0, 0 ) );
        extendedButton = new JButton( Messages.getText( "gui.label.extended" ) );
        extendedButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // If the panel is inside a dialog, that dialog is the owner of the new dialog; in
                // any other window, such as a frame, no owner is passed.
                Window window = SwingUtilities.getWindowAncestor( FilePropertiesPanel.this );
                if( window instanceof Dialog ) {
                    new ExtendedPropertiesDialog( FilePropertiesPanel.this.fileChooser, (Dialog)window );
                } else {
                    new ExtendedPropertiesDialog( FilePropertiesPanel.this.fileChooser, null );
                }
            }
        } );
        // With fill NONE the button keeps its natural size instead of stretching across the value
        // column; the insets add 5 pixels above and below it.
        detailsPanel.add( extendedButton, new GridBagConstraints( 1, 5, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, 
                                                                  GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0,
                                                                  0 ) );

        ec = new ExpandableComponent( "repositoryfilechooser_details", true );
        docTitle = new ExpandTitle( Messages.getText( "gui.label.report.properties" ) );
        ec.addTitle( docTitle );
        docTitle.addMouseListener( ec.getMouseHandler() );
        docTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( detailsPanel );
        fullPanel.add( ec );

        tagPanel = new TagSelectionPanel( false, fileChooser );
        // The tag section starts with an empty resource list until the first selection event.
        tagPanel.setTags( new ArrayList<DavResource>() );
        ec = new ExpandableComponent( "repositoryfilechooser_tagging", true );
        docTitle = new ExpandTitle( Messages.getText( "gui.label.tags" ) );
        ec.addTitle( docTitle );
        docTitle.addMouseListener( ec.getMouseHandler() );
        docTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( tagPanel );
        fullPanel.add( ec );

        add( fullPanel, BorderLayout.CENTER );
    }

    /**
     * The parameter x becomes gridy (row) and y becomes gridx (column); w is the horizontal
     * weight, the vertical weight is always 1, and every cell is padded internally by 5 pixels.
     */
    private GridBagConstraints createConstraints( int x, int y, double w ) {
        return new GridBagConstraints( y, x, 1, 1, w, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                       new Insets( 0, 0, 0, 0 ), 5, 5 );
    }

    /**
     * Folder navigation needs no display change; the panel reacts only to selection changes.
     */
    public void folderChanged( DavFolder folder ) {
        // Not needed
    }

    public void resourcesChanged( DavResource... resources ) {
        // Only the first element is checked for null, so an array whose first entry is null counts
        // as an empty selection.
        if( resources == null || resources.length == 0 || resources[0] == null ) {
            // The message is wrapped in html tags so the label renders it as HTML, which lets a
            // long message break across lines.
            previewLabel.setText( "<html>" + Messages.getText( "gui.label.no.preview" ) + "</html>" );
            previewLabel.setIcon( null );
            nameField.setText( Messages.getText( "gui.label.no.file" ) );
            locationField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            rightsField.setText( "" );
            tagPanel.setTags( new ArrayList<DavResource>() );
            extendedButton.setEnabled( false );
        } else if( resources.length > 1 ) {
            previewLabel.setText( Messages.getText( "gui.label.multiselection" ) );
            previewLabel.setIcon( null );
            nameField.setText( Messages.getText( "gui.label.multiselection" ) );
            locationField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            rightsField.setText( "" );
            tagPanel.setTags( Arrays.asList( resources ) );
            extendedButton.setEnabled( false );
        } else {
            // Exactly one resource is selected.
            DavResource resource = resources[0];
            Image preview = resource.getThumbnail();
            if( preview == null ) {
                previewLabel.setText( "<html>" + Messages.getText( "gui.label.no.preview" ) + "</html>" );
                previewLabel.setIcon( null );
            } else {
                previewLabel.setText( "" );
                // The thumbnail is scaled to a 96 by 96 target with no reflection and a 1-pixel
                // light gray border, centred; the background colour of the preview panel is used
                // so any padding around the image matches the panel.
                int size = 96;
                ImageReflection ir = new ImageReflection();
                ir.setReflectionSize( 0, false );
                ir.setTargetSize( size, size, false );
                ir.setReflectionBGColor( previewPanel.getBackground() );
                ir.setBorder( 1, Color.LIGHT_GRAY );
                ir.setCenterMode( ImageReflection.CENTER_MODE.center );
                preview = ir.createReflection( preview );
                previewLabel.setIcon( new ImageIcon( preview ) );
            }
            nameField.setText( resource.getName() );

            // Each lookup catches Throwable, so a resource that fails to report one property still
            // shows the others. The location gets a leading slash, so "reports/a.rpt" is shown as
            // "/reports/a.rpt".
            try {
                locationField.setText( '/' + resource.getLocation() );
            } catch( Throwable t ) {
                locationField.setText( "" );
            }

            try {
                // Size and date are formatted for the JVM's default locale.
                sizeField.setText( new FileSizeObject( resource.getLength(), Locale.getDefault() ).toString() );
            } catch( Throwable e ) {
                sizeField.setText( "" );
            }

            try {
                modifiedField.setText( new DateObject( resource.getLastModifiedDate(), Locale.getDefault() ).toString() );
            } catch( Throwable e ) {
                modifiedField.setText( "" );
            }

            try {
                rightsField.setText( new FilePermissions( resource.getPermission() ).toString() );
            } catch( Throwable e ) {
                rightsField.setText( "" );
            }
            tagPanel.setTags( Arrays.asList( resources ) );

            // A failing exists() call is treated as a resource that does not exist, which leaves
            // the Extended button disabled.
            boolean exist = false;
            try {
                exist = resource.exists();
            } catch( Throwable t ) {
                exist = false;
            }
            extendedButton.setEnabled( exist );
        }

        // The new texts can have different lengths, so the layout is recomputed. Each caret is
        // then moved to 0 so that a text longer than its field shows its beginning.
        revalidate();
        nameField.setCaretPosition( 0 );
        locationField.setCaretPosition( 0 );
        sizeField.setCaretPosition( 0 );
        modifiedField.setCaretPosition( 0 );
        rightsField.setCaretPosition( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        // The parent must be a JViewport or null, or the cast fails. Inside a viewport the
        // preferred width follows the visible width, so the panel fits the scroll pane instead of
        // widening it.
        Dimension pd = super.getPreferredSize();
        JViewport viewport = (JViewport)getParent();
        if( viewport != null ) {
            pd.width = viewport.getViewRect().width;
        }
        // A width of 5 pixels or less, for example 0 before the viewport has been laid out, falls
        // back to 200.
        if( pd.width <= 5 ) {
            pd.width = 200;
        }
        return pd;
    }

    /**
     * A section header: the title text at its natural width, followed by a horizontal separator
     * that fills the rest of the row.
     */
    private class ExpandTitle extends JPanel {

        /**
         * The Constructor.
         * 
         * @param text the title text.
         */
        public ExpandTitle( String text ) {
            super( new GridBagLayout() );
            // The label has weight 0, so the separator, with weight 1 and horizontal fill, takes
            // all remaining width.
            add( new JLabel( text ), new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 
                                                             GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 5, 0 ) );
            add( new JSeparator(), new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 
                                                           GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 5,
                                                           0 ) );
        }
    }

}
