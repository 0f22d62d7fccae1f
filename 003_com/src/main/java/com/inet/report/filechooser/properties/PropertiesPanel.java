/*
 * Shows the properties of the files currently selected in a SelectionModel: a preview image, the
 * name, path, size, modification date, rights, keywords, and a button that opens an extended
 * properties dialog. The constructor builds three expandable sections, registers the panel as a
 * selection listener and calls onSelectionChanged once to fill in the initial state. Each
 * selection change starts a new daemon thread running PropertiesUpdater. That thread reads the
 * selection, builds the scaled preview off the event dispatch thread and posts every UI update
 * through SwingUtilities.invokeLater. The volatile updaterThread field is the shared state: each
 * posted task runs only if the thread that posted it is still the current updater, so results for
 * a selection that has since been replaced are dropped.
 */
package com.inet.report.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.image.ImageReflection;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.objects.Permissions;
import com.inet.report.filechooser.selection.SelectionEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.selection.SelectionModel;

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
import javax.swing.Icon;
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
 * Provides a panel with all properties of the current selected files.
 */
public class PropertiesPanel extends JPanel implements SelectionListener
{
    /**
     * The property name for the event if the user pressed the properties button
     */
    public static final String PROPERTY_PRESSPROPERTYBUTTON = "presspropertybutton";//$NON-NLS-1$

    /**
     * The property name for the event if the user unpressed the properties button
     */
    public static final String PROPERTY_UNPRESSPROPERTYBUTTON = "unpresspropertybutton";//$NON-NLS-1$

    /**
     * Event is fired if the properties panel is shown in the RepositoryFileChooser
     */
    public static final String PROPERTY_SHOWPROPERTIES = "showproperties";//$NON-NLS-1$

    /**
     * Event is fired if the properties panel is hidden in the RepositoryFileChooser
     */
    public static final String PROPERTY_HIDEPROPERTIES = "hideproperties";//$NON-NLS-1$

    /**
     * The constructor creates these components once; after that, their text, icon and enabled
     * state change only inside tasks that PropertiesUpdater posts to the event dispatch thread.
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
     * The updater thread reads the current files from here through getSelectedFiles; it never
     * reads them from the event. The same model is handed to the keyword area and to the extended
     * properties dialog.
     */
    private final SelectionModel selection;
    private KeywordArea keywordsPanel;
    /**
     * onSelectionChanged writes this field, and postIfCurrent reads it on the event dispatch
     * thread. It is volatile so each check sees the latest updater, which is what lets tasks from
     * older updaters find they are stale.
     */
    private volatile Thread updaterThread;

    /**
     * Creates a new properties panel.
     *
     * @param selection the selection model.
     */
    public PropertiesPanel( SelectionModel selection )
    {
        this.selection = selection;
        // Every later selection change arrives in onSelectionChanged, which replaces the running
        // updater.
        selection.addSelectionListener( this );

        setLayout( new BorderLayout() );
        setAlignmentX( 0 );
        setAlignmentY( 0 );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

        // center section
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout( new BoxLayout( leftPanel, BoxLayout.Y_AXIS ) );

        // preview
        previewLabel = new JLabel( "" )
        {
            private static final long serialVersionUID = 3713530801677580638L;

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize()
            {
                // The preferred height is fixed at 110 pixels whatever the content, so the preview
                // section keeps one height whether it shows the 96x96 image built by the updater
                // or the no-preview text.
                Dimension d = super.getPreferredSize();
                d.height = 110;
                return d;
            }
        };
        previewLabel.setHorizontalAlignment( JLabel.CENTER );
        previewLabel.setVerticalAlignment( JLabel.CENTER );
        previewLabel.setBorder( new EmptyBorder( 0, 0, 5, 0 ) );
        previewPanel = new JPanel();
        previewPanel.setLayout( new BorderLayout() );
        previewPanel.add( previewLabel, BorderLayout.CENTER );

        // In this section the title panel gets the expandable component's mouse handler and a hand
        // cursor. The details and keywords sections below repeat the same pattern.
        ExpandableComponent ec = new ExpandableComponent( "repositoryfilechooser_preview", true ); //$NON-NLS-1$
        final TitlePanel2 titlePanel = new TitlePanel2( Messages.getMsg( "properties.preview" ) ); //$NON-NLS-1$
        ec.addTitle( titlePanel );
        titlePanel.addMouseListener( ec.getMouseHandler() );
        titlePanel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( previewPanel );

        leftPanel.add( ec );

        // normal properties panel
        pathLabel = new JLabel( Messages.getMsg( "properties.path" ) + ":" ); //$NON-NLS-1$ //$NON-NLS-2$
        sizeLabel = new JLabel( Messages.getMsg( "properties.size" ) + ":" ); //$NON-NLS-1$ //$NON-NLS-2$
        modifiedLabel = new JLabel( Messages.getMsg( "properties.modified" ) + ":" ); //$NON-NLS-1$ //$NON-NLS-2$
        rightsLabel = new JLabel( Messages.getMsg( "properties.rights" ) + ":" ); //$NON-NLS-1$ //$NON-NLS-2$
        // The value fields are non-editable text fields with a basic UI, no border and a null
        // background. They look like labels, but their text can still be selected. With a null
        // background, AWT paints the parent's background color.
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
        // The name field spans both grid columns (gridwidth 2) in row 0, above the label and value
        // rows.
        detailsPanel.add( nameField, new GridBagConstraints( 0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 5,
                                                             5 ) );
        // gridConstraints takes the row first and the column second. Labels get weight 0 and
        // values weight 1, so any extra width goes to the value column.
        detailsPanel.add( pathLabel, gridConstraints( 1, 0, 0 ) );
        detailsPanel.add( pathField, gridConstraints( 1, 1, 1 ) );
        detailsPanel.add( sizeLabel, gridConstraints( 2, 0, 0 ) );
        detailsPanel.add( sizeField, gridConstraints( 2, 1, 1 ) );
        detailsPanel.add( modifiedLabel, gridConstraints( 3, 0, 0 ) );
        detailsPanel.add( modifiedField, gridConstraints( 3, 1, 1 ) );
        detailsPanel.add( rightsLabel, gridConstraints( 4, 0, 0 ) );
        detailsPanel.add( rightsField, gridConstraints( 4, 1, 1 ) );
        // This empty label occupies column 0 of row 5, beside the extended button in column 1.
        detailsPanel.add( new JLabel(), gridConstraints( 5, 0, 0 ) );
        extendedButton = new JButton( Messages.getMsg( "properties.extended" ) ); //$NON-NLS-1$
        extendedButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1;

            public void actionPerformed( ActionEvent e )
            {
                // The dialog receives the enclosing window as owner only when that window is a
                // Dialog. In every other case it receives null.
                Window owner = SwingUtilities.getWindowAncestor( PropertiesPanel.this );
                if( owner instanceof Dialog )
                {
                    new ExtendedPropertiesDialog( selection, (Dialog)owner );
                }
                else
                {
                    new ExtendedPropertiesDialog( selection, null );
                }
            }
        } );
        // Fill NONE keeps the button at its preferred size. The insets add 5 pixels above and
        // below it.
        detailsPanel.add( extendedButton, new GridBagConstraints( 1, 5, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                                  GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0,
                                                                  0 ) );

        ec = new ExpandableComponent( "repositoryfilechooser_details", true ); //$NON-NLS-1$
        final TitlePanel2 detailsTitle = new TitlePanel2( Messages.getMsg( "properties.properties" ) ); //$NON-NLS-1$
        ec.addTitle( detailsTitle );
        detailsTitle.addMouseListener( ec.getMouseHandler() );
        detailsTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( detailsPanel );

        leftPanel.add( ec );

        // keywords
        keywordsPanel = new KeywordArea( false, selection );
        // The keyword area starts with an empty file list; the updater fills it later.
        keywordsPanel.setFiles( new ArrayList<>() );

        ec = new ExpandableComponent( "repositoryfilechooser_tagging", true ); //$NON-NLS-1$
        final TitlePanel2 keywordsTitle = new TitlePanel2( Messages.getMsg( "properties.keywords" ) ); //$NON-NLS-1$
        ec.addTitle( keywordsTitle );
        keywordsTitle.addMouseListener( ec.getMouseHandler() );
        keywordsTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        ec.addContent( keywordsPanel );

        leftPanel.add( ec );

        add( leftPanel, BorderLayout.CENTER );

        // The event argument is never read, so null is acceptable here. This first call fills the
        // fields asynchronously from whatever the selection model already holds.
        onSelectionChanged( null );
    }

    /**
     * compile GridBagConstraints for one property line.
     *
     * @param y the grid y
     * @param x the grid x
     * @param weight the weight
     * @return GridBagConstraints
     */
    private GridBagConstraints gridConstraints( int y, int x, double weight )
    {
        // Every property cell fills its cell (BOTH) with 5 pixels of internal padding each way.
        // Its weighty is 1, so spare height is shared among the rows.
        return new GridBagConstraints( x, y, 1, 1, weight, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                       new Insets( 0, 0, 0, 0 ), 5, 5 );
    }

    /**
     * Invoked when the selection changed.
     *
     * @param evt the event
     * @see SelectionListener
     */
    public void onSelectionChanged( SelectionEvent evt )
    {
        try
        {
            // The updater's own code never checks the interrupt flag. The interrupt can affect
            // only blocking calls inside the methods it uses. Stale output is discarded anyway by
            // the owner check in postIfCurrent.
            if( updaterThread != null && updaterThread.isAlive() )
            {
                updaterThread.interrupt();
            }
        }
        catch( Throwable t )
        {
            //can happen that we can't interrupt this thread. No reason for error handling!
        }
        // The field is replaced before the new thread starts, so from this point any task posted
        // by an older updater fails the identity check. As a daemon thread, it does not keep the
        // JVM alive.
        updaterThread = new Thread( new PropertiesUpdater(), "Properties Updater" ); //$NON-NLS-1$
        updaterThread.setDaemon( true );
        updaterThread.start();
    }

    /**
     * @see javax.swing.JPanel#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        // The parent must be a JViewport or null; any other parent makes this cast throw
        // ClassCastException.
        Dimension dim = super.getPreferredSize();
        JViewport view = (JViewport)getParent();
        if( view != null )
        {
            // Taking the viewport's visible width makes the panel follow the scroll pane's width,
            // so it never needs a horizontal scroll. Its height stays at the natural preferred
            // height.
            dim.width = view.getViewRect().width;
        }
        // A width of 50 or less becomes 200. For example, a viewport not yet laid out reports a
        // width of 0, which would otherwise collapse the panel.
        if( dim.width <= 50 )
        {
            dim.width = 200;
        }
        return dim;
    }

    //
    // Inner classes
    //
    private class PropertiesUpdater implements Runnable
    {
        /**
         * Posts the task to the EDT; it runs only if this updater is still the current one.
         */
        private void postIfCurrent( final Runnable task )
        {
            // The posting thread is captured here, on the updater thread. Example: a selection
            // change starts thread T1, then another change starts T2 and sets updaterThread to T2.
            // Any task T1 posts then finds T1 != T2 on the event dispatch thread and does nothing.
            final Thread owner = Thread.currentThread();
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    if( owner == updaterThread )
                    {
                        task.run();
                    }
                }
            } );
        }

        /**
         * @see Runnable#run()
         */
        public void run()
        {
            // The selection is read from the model at the time this thread runs, not when the
            // event fired. If the selection changes again, a newer updater replaces this one.
            final IFile[] selectedFiles = selection.getSelectedFiles();
            // A null array, an empty array or a null first entry all count as no selection. The
            // preview shows the no-preview text and the extended button is disabled.
            if( selectedFiles == null || selectedFiles.length == 0 || selectedFiles[0] == null )
            {
                postIfCurrent( new Runnable()
                {
                    public void run()
                    {
                        previewLabel.setText( "<html>" + Messages.getMsg( "properties.nopreview" ) + "</html>" );
                        previewLabel.setIcon( null );
                        nameField.setText( Messages.getMsg( "properties.nofile" ) );
                        pathField.setText( "" ); //$NON-NLS-1$
                        sizeField.setText( "" ); //$NON-NLS-1$
                        modifiedField.setText( "" ); //$NON-NLS-1$
                        rightsField.setText( "" ); //$NON-NLS-1$
                        keywordsPanel.setFiles( new ArrayList<>() );
                        extendedButton.setEnabled( false );
                    }
                } );
            }
            else if( selectedFiles.length > 1 )
            {
                postIfCurrent( new Runnable()
                {
                    public void run()
                    {
                        previewLabel.setText( Messages.getMsg( "properties.multiselection" ) );
                        previewLabel.setIcon( null );
                        nameField.setText( Messages.getMsg( "properties.multiselection" ) );
                        pathField.setText( "" ); //$NON-NLS-1$
                        sizeField.setText( "" ); //$NON-NLS-1$
                        modifiedField.setText( "" ); //$NON-NLS-1$
                        rightsField.setText( "" ); //$NON-NLS-1$
                        keywordsPanel.setFiles( Arrays.asList( selectedFiles ) );
                        extendedButton.setEnabled( false );
                    }
                } );
            }
            else
            {
                final IFile file = selectedFiles[0];

                // The preview is fetched on the updater thread, so a slow preview does not block
                // the event dispatch thread.
                Icon icon = file.getPreview();
                // Only an ImageIcon preview yields an image. A null preview or any other Icon type
                // leads to the no-preview text.
                Image img = icon instanceof ImageIcon ? ( (ImageIcon)icon ).getImage() : null;

                if( img == null )
                {
                    postIfCurrent( new Runnable()
                    {
                        public void run()
                        {
                            previewLabel.setText( "<html>" + Messages.getMsg( "properties.nopreview" ) + "</html>" );
                            previewLabel.setIcon( null );
                        }
                    } );
                }
                else
                {
                    // have image -> show
                    ImageReflection ref = new ImageReflection();
                    // The image is scaled to a 96x96 target with reflection size 0, a 1-pixel
                    // light gray border, centered on the preview panel's background color. The
                    // scaling runs here, before the result is posted.
                    ref.setReflectionSize( 0, false );
                    ref.setTargetSize( 96, 96, false );
                    ref.setReflectionBGColor( previewPanel.getBackground() );
                    ref.setBorder( 1, Color.LIGHT_GRAY );
                    ref.setCenterMode( ImageReflection.CENTER_MODE.center );
                    Image newImg = ref.createReflection( img );
                    final ImageIcon ii = new ImageIcon( newImg );
                    postIfCurrent( new Runnable()
                    {
                        public void run()
                        {
                            previewLabel.setIcon( ii );
                            previewLabel.setText( "" ); //$NON-NLS-1$
                        }
                    } );
                }
                // All field updates for the single file run in one posted task. Each getter has
                // its own catch, so a failure blanks only the affected field and the remaining
                // fields still show their values.
                postIfCurrent( new Runnable()
                {
                    public void run()
                    {
                        nameField.setText( file.getName() );

                        String path = null;
                        try
                        {
                            path = file.getRelativePath();
                            pathField.setText( path );
                        }
                        catch( Throwable t )
                        {
                            pathField.setText( "" );
                        }
                        try
                        {
                            // The size and the modification time are formatted with the default
                            // locale.
                            sizeField.setText( new FileSizeObject( file.getSize(), Locale.getDefault() ).toString() );
                        }
                        catch( Throwable t )
                        {
                            sizeField.setText( "" );
                        }
                        try
                        {
                            modifiedField.setText( new DateObject( file.getLastModified(), Locale.getDefault() )
                                .toString() );
                        }
                        catch( Throwable t )
                        {
                            modifiedField.setText( "" );
                        }
                        try
                        {
                            rightsField.setText( new Permissions( file.getRights() ).toString() );
                        }
                        catch( Throwable t )
                        {
                            rightsField.setText( "" );
                        }
                        keywordsPanel.setFiles( Arrays.asList( selectedFiles ) );
                        // The extended button is enabled only when the name ends with ".rpt",
                        // ignoring case. For example, "Sales.RPT" enables it, but "sales.rpt.bak"
                        // does not.
                        extendedButton.setEnabled( file.getName().toLowerCase().endsWith( ".rpt" ) );
                    }
                } );
            }
            // This task is posted last on every path. invokeLater runs tasks in posting order, so
            // it runs after the field updates above. Moving each caret to position 0 shows the
            // start of long text rather than its end, and revalidate re-runs the layout for the
            // new content.
            postIfCurrent( new Runnable()
            {
                public void run()
                {
                    revalidate();
                    nameField.setCaretPosition( 0 );
                    pathField.setCaretPosition( 0 );
                    sizeField.setCaretPosition( 0 );
                    modifiedField.setCaretPosition( 0 );
                    rightsField.setCaretPosition( 0 );
                }
           } );
        }
    }


    /**
     * A title row for each expandable section: the label keeps its natural width, and the
     * separator, with weightx 1 and horizontal fill, stretches across the remaining width.
     */
    private class TitlePanel2 extends JPanel
    {
        private static final long serialVersionUID = 1;

        /**
         * Creates a new title panel.
         *
         * @param title the title text
         */
        public TitlePanel2( String title )
        {
            super( new GridBagLayout() );
            add( new JLabel( title ),
                 new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets( 0, 0, 0, 0 ), 5, 0 ) );
            add( new JSeparator(),
                 new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets( 0, 0, 0, 0 ), 5, 0 ) );
        }

    }
}
