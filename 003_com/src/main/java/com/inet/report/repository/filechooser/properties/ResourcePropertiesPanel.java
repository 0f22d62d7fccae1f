/*
 * Shows details for the current file chooser selection: a thumbnail preview, the name, path, size,
 * modification date and permissions, and a tag editor, each in its own collapsible section stacked
 * vertically. The constructor builds every widget once and registers the panel as a selection
 * listener on the chooser context. After that, onResourcesSelected is the only method here that
 * rewrites the labels and fields, switching between an empty state, a multi-selection state and a
 * single-resource state. The same context is handed to the tag panel and to the extended
 * properties dialog opened from the details section. getPreferredSize ties the width to the
 * enclosing viewport so the content fits the scroll pane it sits in.
 */
package com.inet.report.repository.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.image.ImageReflection;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.SelectionListener;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.objects.FilePermissions;
import com.inet.report.repository.filechooser.tagging.TagPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * A JPanel with the preview, location, details and tags of the selected resource.
 */
public class ResourcePropertiesPanel extends JPanel implements SelectionListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Shows the thumbnail, or a message when there is none; its preferred height is pinned so the
     * preview section keeps one size whether it holds an image, text or nothing.
     */
    private JLabel previewLabel;

    private JLabel pathLabel;

    private JLabel sizeLabel;

    private JLabel modifiedLabel;

    private JLabel rightsLabel;

    private JTextField nameField;

    private JTextField pathField;

    private JTextField sizeField;

    private JTextField modifiedField;

    private JTextField rightsField;

    private JButton extendedButton;

    private JPanel detailsPanel;

    private JPanel previewPanel;

    /**
     * Context shared with the tag panel and the extended dialog; the constructor registers this
     * panel on it so selection changes reach onResourcesSelected.
     */
    private final FileChooserContext chooser;

    /**
     * Receives the selected resources on every selection change, and an empty list when nothing is
     * selected.
     */
    private TagPanel tagPanel;

    /**
     * @param chooser a context from the repository file chooser
     */
    public ResourcePropertiesPanel( final FileChooserContext chooser )
    {
        this.chooser = chooser;
        // From here on, selection changes are delivered to onResourcesSelected, which dereferences
        // the widgets created below.
        chooser.addSelectionListener( this );
        setLayout( new BorderLayout() );
        setAlignmentX( Component.LEFT_ALIGNMENT );
        setAlignmentY( Component.TOP_ALIGNMENT );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        // Holds the three collapsible sections in a top-to-bottom stack; it is added to the centre
        // of this panel at the end of the constructor.
        JPanel props = new JPanel();
        props.setLayout( new BoxLayout( props, BoxLayout.Y_AXIS ) );

        previewLabel = new JLabel( "" )
        {
            private static final long serialVersionUID = 3713530801677580638L;

            @Override
            public Dimension getPreferredSize()
            {
                Dimension preferredSize = super.getPreferredSize();
                // Only the height is fixed, at 110 pixels; the width still follows the current
                // text or icon.
                preferredSize.height = 110;
                return preferredSize;
            }
        };
        previewLabel.setHorizontalAlignment( SwingConstants.CENTER );
        previewLabel.setVerticalAlignment( SwingConstants.CENTER );
        previewLabel.setBorder( new EmptyBorder( 0, 0, 5, 0 ) );

        previewPanel = new JPanel();
        previewPanel.setLayout( new BorderLayout() );
        previewPanel.add( previewLabel, BorderLayout.CENTER );

        // Each section is an ExpandableComponent with its own string key; its title row gets the
        // component's mouse handler and a hand cursor, so the title works as the clickable handle
        // of the section.
        ExpandableComponent previewExpandable = new ExpandableComponent( "repositoryfilechooser_preview", true );
        TitledSeparatorPanel previewTitle = new TitledSeparatorPanel( Msg.getMsg( "gui.label.preview" ) );
        previewExpandable.addTitle( previewTitle );
        previewTitle.addMouseListener( previewExpandable.getMouseHandler() );
        previewTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        previewExpandable.addContent( previewPanel );
        props.add( previewExpandable );

        pathLabel = new JLabel( Msg.getMsg( "gui.label.path" ) + ":" );
        sizeLabel = new JLabel( Msg.getMsg( "gui.label.size" ) + ":" );
        modifiedLabel = new JLabel( Msg.getMsg( "gui.label.modified" ) + ":" );
        rightsLabel = new JLabel( Msg.getMsg( "gui.label.rights" ) + ":" );

        // Read-only text fields are used instead of labels so the user can select and copy the
        // values. The basic UI, no border and a null background (which falls back to the parent's
        // colour) make them look like plain labels. The name is bold because it heads the details.
        nameField = new JTextField();
        nameField.setEditable( false );
        nameField.setUI( new BasicTextFieldUI() );
        nameField.setBorder( null );
        nameField.setBackground( null );
        nameField.setFont( nameField.getFont().deriveFont( Font.BOLD ) );

        pathField = new JTextField();
        pathField.setEditable( false );
        pathField.setUI( new BasicTextFieldUI() );
        pathField.setBorder( null );
        pathField.setBackground( null );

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
        // Row 0 holds the name across both columns; rows 1 to 4 pair a label in column 0 with its
        // value in column 1.
        detailsPanel.add( nameField, new GridBagConstraints( 0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ),
                                                             5, 5 ) );

        // Labels get weight 0 and fields weight 1, so all extra width goes to the value column.
        detailsPanel.add( pathLabel, gridConstraints( 1, 0, 0.0 ) );
        detailsPanel.add( pathField, gridConstraints( 1, 1, 1.0 ) );
        detailsPanel.add( sizeLabel, gridConstraints( 2, 0, 0.0 ) );
        detailsPanel.add( sizeField, gridConstraints( 2, 1, 1.0 ) );

        detailsPanel.add( modifiedLabel, gridConstraints( 3, 0, 0.0 ) );
        detailsPanel.add( modifiedField, gridConstraints( 3, 1, 1.0 ) );

        detailsPanel.add( rightsLabel, gridConstraints( 4, 0, 0.0 ) );
        detailsPanel.add( rightsField, gridConstraints( 4, 1, 1.0 ) );

        // An empty label fills column 0 of row 5 so the button lines up under the values.
        detailsPanel.add( new JLabel(), gridConstraints( 5, 0, 0.0 ) );
        extendedButton = new JButton( Msg.getMsg( "gui.label.extended" ) );
        // Opens the extended properties dialog. When the panel lives inside a Dialog, that dialog
        // becomes the owner; otherwise null is passed. The button is enabled only while a single
        // existing resource is selected.
        extendedButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Window window = SwingUtilities.getWindowAncestor( ResourcePropertiesPanel.this );
                if( window instanceof Dialog )
                {
                    new ExtendedPropertiesDialog( chooser, (Dialog)window );
                }
                else
                {
                    new ExtendedPropertiesDialog( chooser, null );
                }
            }
        } );
        // Fill NONE keeps the button at its natural size instead of stretching it across the value
        // column; the insets add 5 pixels above and below.
        detailsPanel.add( extendedButton, new GridBagConstraints( 1, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                                  GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ),
                                                                  0, 0 ) );

        ExpandableComponent detailsExpandable = new ExpandableComponent( "repositoryfilechooser_details", true );
        TitledSeparatorPanel detailsTitle = new TitledSeparatorPanel( Msg.getMsg( "gui.label.report.properties" ) );
        detailsExpandable.addTitle( detailsTitle );
        detailsTitle.addMouseListener( detailsExpandable.getMouseHandler() );
        detailsTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        detailsExpandable.addContent( detailsPanel );
        props.add( detailsExpandable );

        // Starts with an empty resource list so the tag section has content before the first
        // selection arrives.
        tagPanel = new TagPanel( false, chooser );
        tagPanel.setResources( new ArrayList<DavResource>() );

        ExpandableComponent tagExpandable = new ExpandableComponent( "repositoryfilechooser_tagging", true );
        TitledSeparatorPanel tagTitle = new TitledSeparatorPanel( Msg.getMsg( "gui.label.tags" ) );
        tagExpandable.addTitle( tagTitle );
        tagTitle.addMouseListener( tagExpandable.getMouseHandler() );
        tagTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        tagExpandable.addContent( tagPanel );
        props.add( tagExpandable );

        add( props, BorderLayout.CENTER );
    }

    /**
     * Placement of one cell in the two-column grid of the details panel.
     * 
     * @param row the grid row
     * @param col the grid column
     * @param labelExp the horizontal weight
     * @return the {@link GridBagConstraints} for the given cell
     */
    private GridBagConstraints gridConstraints( int row, int col, double labelExp )
    {
        // The constructor takes the column before the row, the reverse of this method's
        // parameters. Each cell spans one grid position, fills its area and adds 5 pixels of
        // internal padding both ways. Example: gridConstraints(2, 1, 1.0) places the size value at
        // column 1, row 2.
        return new GridBagConstraints( col, row, 1, 1, labelExp, 1.0, GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 5, 5 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFolderChanged( DavFolder folder )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesSelected( DavResource... selected )
    {
        // There are three states: no usable selection (null, empty, or a null first element),
        // several resources, or exactly one. Only the first element is checked for null.
        if( selected != null && selected.length != 0 && selected[0] != null )
        {
            if( selected.length > 1 )
            {
                // With several resources no single preview or detail applies, so the fields are
                // cleared, the tag panel gets all of them and the extended dialog is disabled.
                previewLabel.setText( Msg.getMsg( "gui.label.multiselection" ) );
                previewLabel.setIcon( null );
                nameField.setText( Msg.getMsg( "gui.label.multiselection" ) );
                pathField.setText( "" );
                sizeField.setText( "" );
                modifiedField.setText( "" );
                rightsField.setText( "" );
                tagPanel.setResources( Arrays.asList( selected ) );
                extendedButton.setEnabled( false );
            }
            else
            {
                DavResource resource = selected[0];
                // A null thumbnail yields an HTML message. Otherwise the image is rendered through
                // ImageReflection into a 96 by 96 target with no reflection, a one-pixel light
                // gray border, the preview panel's background and centred placement.
                Image thumbImage = resource.getThumbnail();
                if( thumbImage == null )
                {
                    String htmlString = "<html>" + Msg.getMsg( "gui.label.no.preview" ) + "</html>";
                    previewLabel.setText( htmlString );
                    previewLabel.setIcon( null );
                }
                else
                {
                    previewLabel.setText( "" );
                    ImageReflection reflection = new ImageReflection();
                    reflection.setReflectionSize( 0, false );
                    reflection.setTargetSize( 96, 96, false );
                    reflection.setReflectionBGColor( previewPanel.getBackground() );
                    reflection.setBorder( 1, Color.LIGHT_GRAY );
                    reflection.setCenterMode( ImageReflection.CENTER_MODE.center );
                    Image result = reflection.createReflection( thumbImage );
                    previewLabel.setIcon( new ImageIcon( result ) );
                }
                nameField.setText( resource.getName() );

                // Each property is read in its own try block that catches Throwable, so a failing
                // getter blanks only its own field and the rest are still filled.
                try
                {
                    // The location is shown with a leading slash, e.g. "reports/sales.rpt" becomes
                    // "/reports/sales.rpt", while "/reports/sales.rpt" is left unchanged.
                    String location = resource.getLocation();
                    if( !location.startsWith( "/" ) )
                    {
                        location = "/" + location;
                    }
                    pathField.setText( location );
                }
                catch( Throwable t )
                {
                    pathField.setText( "" );
                }

                try
                {
                    // The byte length is formatted by FileSizeObject in the default locale; the
                    // date below uses the same locale.
                    sizeField.setText( new FileSizeObject( resource.getLength(), Locale.getDefault() ).toString() );
                }
                catch( Throwable t )
                {
                    sizeField.setText( "" );
                }

                try
                {
                    modifiedField.setText( new DateObject( resource.getLastModifiedDate(), Locale.getDefault() ).toString() );
                }
                catch( Throwable t )
                {
                    modifiedField.setText( "" );
                }

                try
                {
                    rightsField.setText( new FilePermissions( resource.getPermission() ).toString() );
                }
                catch( Throwable t )
                {
                    rightsField.setText( "" );
                }

                // Given a one-element list, the tag panel works on just this resource.
                tagPanel.setResources( Arrays.asList( selected ) );

                // The dialog is offered only for resources that exist; if the check throws, exists
                // stays false and the button is disabled.
                boolean exists = false;
                try
                {
                    exists = resource.exists();
                }
                catch( Throwable t )
                {
                }
                extendedButton.setEnabled( exists );
            }
        }
        else
        {
            // With no selection, the preview shows the no-preview message and the name field a
            // no-file message, while every other field and the tag list are emptied.
            String htmlString = "<html>" + Msg.getMsg( "gui.label.no.preview" ) + "</html>";
            previewLabel.setText( htmlString );
            previewLabel.setIcon( null );
            nameField.setText( Msg.getMsg( "gui.label.no.file" ) );
            pathField.setText( "" );
            sizeField.setText( "" );
            modifiedField.setText( "" );
            rightsField.setText( "" );
            tagPanel.setResources( new ArrayList<DavResource>() );
            extendedButton.setEnabled( false );
        }
        // revalidate redoes the layout for the changed texts and icon. Setting each caret to 0
        // makes a field narrower than its text show the beginning rather than the end.
        revalidate();
        nameField.setCaretPosition( 0 );
        pathField.setCaretPosition( 0 );
        sizeField.setCaretPosition( 0 );
        modifiedField.setCaretPosition( 0 );
        rightsField.setCaretPosition( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // The cast expects the panel to be the view of a viewport. Once attached, the width
        // matches the visible area so nothing needs horizontal scrolling, while the height stays
        // the content's own.
        JViewport parent = (JViewport)getParent();
        if( parent != null )
        {
            preferredSize.width = parent.getViewRect().width;
        }
        // avoid 0 in width before layout of parent is done
        if( preferredSize.width <= 5 )
        {
            // Any width of 5 or less, such as 0, falls back to 200 pixels.
            preferredSize.width = 200;
        }
        return preferredSize;
    }

    /**
     * Title row of a section: the text keeps its own width in column 0, and a horizontal separator
     * stretches over the rest of the row.
     */
    private class TitledSeparatorPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        public TitledSeparatorPanel( String labelTitle )
        {
            super( new GridBagLayout() );
            add( new JLabel( labelTitle ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ),
                                                                   5, 0 ) );
            add( new JSeparator(), new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 5,
                                                           0 ) );

        }
    }
}
