/*
 * Shows details of the files selected in a FileSelection: a scaled preview image, name, relative
 * path, size, last-modified date, permissions and keywords, plus a button that opens an extended
 * properties dialog. The panel registers itself as a selection listener. Each selection change
 * interrupts any running updater and starts a fresh daemon thread running a PropertiesUpdater. The
 * updater reads the selection and builds the preview image off the Event Dispatch Thread, then
 * hands every Swing change to postIfCurrent. That method drops the change when a newer updater has
 * since replaced the shared updaterThread field. The constructor ends by calling
 * onSelectionChanged(null), so the fields are filled once before any event arrives.
 */
package com.inet.report.filechooser.properties;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.image.ImageReflection;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.objects.FilePermissions;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.selection.SelectionListener;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * This panel shows the properties for one or multiple files.
 *
 */
public class PropertiesPanel extends JPanel implements SelectionListener
{

    /**
     * A thread to update the preview image. This is used because fetching an
     * image may take long.
     */
    private class PropertiesUpdater implements Runnable
    {

        /**
         * Posts the task to the EDT; it runs only if this updater is still the current one.
         */
        private void postIfCurrent( final Runnable task )
        {
            // The worker's own thread is captured here, before posting, because inside the posted
            // Runnable Thread.currentThread() would be the EDT.
            final Thread owner = Thread.currentThread();
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // The check uses the value of the volatile updaterThread when the task runs on
                    // the EDT, not when it was posted. If the selection changed in between,
                    // onSelectionChanged has replaced the field and this update is dropped, so a
                    // slower, older preview cannot overwrite the fields of a newer selection.
                    if( owner == updaterThread )
                    {
                        task.run();
                    }
                }
            } );
        }

        @Override
        public void run()
        {
            // The selection is read once on the worker thread, and the tasks posted below reuse
            // this same array.
            final IFile[] selectedFiles = selectionManager.getFiles();
            
            // A null array, an empty array or a null first entry all fall through to the "no file"
            // branch further down.
            if( selectedFiles != null && selectedFiles.length != 0 && selectedFiles[0] != null )
            {
                // With two or more files only a placeholder text is shown. No preview is fetched
                // and the extended button is disabled.
                if( selectedFiles.length > 1 ) // multiselection
                {
                    postIfCurrent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            previewLabel.setText( Msg.getMsg("properties.multiselection") );
                            previewLabel.setIcon( null );
                            nameField.setText( Msg.getMsg("properties.multiselection")  );
                            pathField.setText( "" );
                            sizeField.setText( "" );
                            modifiedField.setText( "" );
                            rightsField.setText( "" );
                            
                            // The keyword area still receives the whole selection, even though the
                            // text fields are blanked.
                            keywordEditor.setFiles( Arrays.asList( selectedFiles ) );
                            
                            extendedButton.setEnabled( false );
                        }
                    } );
                }
                else // "standard" single selection
                {
                    final IFile file = selectedFiles[0];
                    // getPreview() runs on this background thread. Only an ImageIcon yields an
                    // Image; any other Icon type, or null, is treated as having no preview.
                    final Icon previewIcon = file.getPreview();
                    final Image previewImage = previewIcon instanceof ImageIcon ? ((ImageIcon)previewIcon).getImage() : null;
                    
                    if( previewImage == null )
                    {
                        postIfCurrent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                previewLabel.setText( "<html>" + Msg.getMsg("properties.nopreview") + "</html>" );
                                previewLabel.setIcon( null );
                            }
                        } );
                    }
                    else
                    {
                        // The framed image is composed here, off the EDT, so only the finished
                        // ImageIcon is handed to Swing. It is 96x96 with a 1-pixel light gray
                        // border and reflection size 0.
                        ImageReflection reflection = new ImageReflection();
                        reflection.setReflectionSize( 0, false );
                        reflection.setTargetSize( 96, 96, false );
                        Color bgColor = previewPanel.getBackground();
                        // Copying the components into a new Color passes a plain Color to the
                        // reflection, rather than whatever Color subclass the look and feel
                        // returned.
                        bgColor = new Color( bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), bgColor.getAlpha() );
                        reflection.setReflectionBGColor( bgColor );
                        reflection.setBorder( 1, Color.LIGHT_GRAY );
                        reflection.setCenterMode( ImageReflection.CENTER_MODE.center );
                        final Image image = reflection.createReflection( previewImage );
                        final ImageIcon icon = new ImageIcon( image );

                        postIfCurrent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                previewLabel.setIcon( icon );
                                previewLabel.setText( "" );
                            }
                        } );
                    }

                    // Name and details go in a separate task posted after the preview task, and
                    // the EDT runs both in posting order.
                    postIfCurrent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nameField.setText( file.getName() );

                            // Each getter has its own try block. A Throwable from one leaves only
                            // that field blank, and the remaining fields are still filled.
                            try
                            {
                                String text = file.getRelativePath();
                                pathField.setText( text );
                            }
                            catch( Throwable t )
                            {
                                pathField.setText( "" );
                            }

                            try
                            {
                                // Size and date are formatted for the JVM's default locale at the
                                // moment the task runs.
                                sizeField.setText( new FileSizeObject( file.getSize(), Locale.getDefault() ).toString() );
                            }
                            catch( Throwable t )
                            {
                                sizeField.setText( "" );
                            }

                            try
                            {
                                modifiedField.setText( new DateObject( file.getLastModified(), Locale.getDefault() ).toString() );
                            }
                            catch( Throwable t )
                            {
                                modifiedField.setText( "" );
                            }

                            try
                            {
                                rightsField.setText( new FilePermissions( file.getRights() ).toString() );
                            }
                            catch( Throwable t )
                            {
                                rightsField.setText( "" );
                            }

                            // The list wraps the one-element selection array.
                            keywordEditor.setFiles( Arrays.asList( selectedFiles ) );

                            // enable the button only if the suffixes matches
                            extendedButton.setEnabled( file.getName().toLowerCase().endsWith( ".rpt" ) );
                        }
                    } );
                }
            }
            else
            {
                // With no usable selection, the preview and name show messages instead of data,
                // and the keyword area gets an empty list rather than null.
                postIfCurrent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        previewLabel.setText( "<html>" + Msg.getMsg("properties.nopreview")+ "</html>" );
                        previewLabel.setIcon( null );
                        
                        nameField.setText( Msg.getMsg("properties.nofile") );
                        pathField.setText( "" );
                        sizeField.setText( "" );
                        modifiedField.setText( "" );
                        rightsField.setText( "" );
                        
                        keywordEditor.setFiles( new ArrayList<IFile>() );
                        
                        extendedButton.setEnabled( false );
                    }
                } );
            }

            // Posted last, so it runs on the EDT after the content tasks above. Setting every
            // caret to 0 scrolls each field to the start of its text instead of leaving it at the
            // end of a long value.
            postIfCurrent(new Runnable()
            {
                @Override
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
     * A header row: a title label, then a separator that takes all remaining width (weightx 1) and
     * fills it horizontally.
     */
    private class SectionHeader extends JPanel
    {
        public SectionHeader( String titel )
        {
            super( new GridBagLayout() );
            final JLabel label = new JLabel(titel);
            add( label, new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 5, 0) );
            add( new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 0) );
        }
    }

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

    private final FileSelection selectionManager;

    private KeywordArea keywordEditor;

    /**
     * Holds the thread of the latest updater. It is written in onSelectionChanged and read on the
     * EDT in postIfCurrent, which is why it is volatile.
     */
    private volatile Thread updaterThread;

    public PropertiesPanel( FileSelection selctionManager )
    {
        this.selectionManager = selctionManager;
        // From here on, every refresh of the panel is driven through onSelectionChanged.
        selctionManager.addListener( this );

        setLayout( new BorderLayout() );
        setAlignmentX( LEFT_ALIGNMENT );
        setAlignmentY( TOP_ALIGNMENT );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

        JPanel within = new JPanel();
        within.setLayout( new BoxLayout( within, BoxLayout.Y_AXIS ) );

        // Preview
        previewLabel = new JLabel("")
        {

            // The preferred height is fixed at 110 pixels whatever the content. That fits the
            // 96-pixel image plus the label's 5-pixel bottom border, so the sections below do not
            // shift between "no preview" text and an image.
            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                d.height = 110;
                return d;
            }

        };
        previewLabel.setHorizontalAlignment( SwingConstants.CENTER );
        previewLabel.setVerticalAlignment( SwingConstants.CENTER );
        previewLabel.setBorder( new EmptyBorder( 0, 0, 5, 0 ) );

        previewPanel = new JPanel();
        previewPanel.setLayout( new BorderLayout() );
        previewPanel.add( previewLabel, BorderLayout.CENTER );

        // Every section is built the same way: an ExpandableComponent with a SectionHeader title
        // that gets the component's mouse handler and a hand cursor.
        ExpandableComponent preview = new ExpandableComponent( "repositoryfilechooser_preview", true );
        SectionHeader titlePreview = new SectionHeader( Msg.getMsg( "properties.preview" ) );
        preview.addTitle( titlePreview );
        titlePreview.addMouseListener( preview.getMouseHandler() );
        titlePreview.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        preview.addContent( previewPanel );

        within.add( preview );

        pathLabel = new JLabel( Msg.getMsg("properties.path") + ":" );
        sizeLabel = new JLabel( Msg.getMsg("properties.size") + ":" );
        modifiedLabel = new JLabel( Msg.getMsg("properties.modified") + ":" );
        rightsLabel = new JLabel( Msg.getMsg("properties.rights") + ":");

        nameField = new JTextField();
        nameField.setEditable( false );
        // Swapping in BasicTextFieldUI and clearing border and background makes each read-only
        // field look like a label, while its text stays selectable.
        nameField.setUI( new BasicTextFieldUI() );
        nameField.setBorder( null );
        nameField.setBackground( null );

        // bold by default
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

        // Properties
        detailsPanel = new JPanel();
        detailsPanel.setLayout( new GridBagLayout() );
        // The name spans both columns of row 0. Rows 1 to 4 pair a label in column 0 (weight 0)
        // with a value in column 1 (weight 1), so the values take all the extra width.
        detailsPanel.add( nameField, new GridBagConstraints( 0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 5, 5 ) );
        detailsPanel.add( pathLabel, createConstraints( 1, 0, 0 ) );
        detailsPanel.add( pathField, createConstraints( 1, 1, 1 ) );
        detailsPanel.add( sizeLabel, createConstraints( 2, 0, 0 ) );
        detailsPanel.add( sizeField, createConstraints( 2, 1, 1 ) );
        detailsPanel.add( modifiedLabel, createConstraints( 3, 0, 0 ) );
        detailsPanel.add( modifiedField, createConstraints( 3, 1, 1 ) );
        detailsPanel.add( rightsLabel, createConstraints( 4, 0, 0 ) );
        detailsPanel.add( rightsField, createConstraints( 4, 1, 1 ) );

        // An empty label occupies column 0 of row 5, beside the extended button in column 1.
        detailsPanel.add( new JLabel(), createConstraints( 5, 0, 0 ) );

        // Extended Button
        extendedButton = new JButton( Msg.getMsg("properties.extended") );
        extendedButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The dialog gets the enclosing window as owner only when that window is a Dialog;
                // otherwise it gets null.
                Window window = SwingUtilities.getWindowAncestor( PropertiesPanel.this );
                if( window instanceof Dialog )
                {
                    new ExtendedPropertiesDialog( selectionManager, (Dialog)window );
                }
                else
                {
                    new ExtendedPropertiesDialog( selectionManager, null );
                }
            }
        } );

        // With fill NONE the button keeps its preferred size instead of stretching across column
        // 1.
        detailsPanel.add( extendedButton, new GridBagConstraints( 1, 5, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 0 ), 0, 0 ) );

        ExpandableComponent properties = new ExpandableComponent( "repositoryfilechooser_details", true );
        SectionHeader titleProperties = new SectionHeader( Msg.getMsg( "properties.properties" ) );
        properties.addTitle( titleProperties );
        titleProperties.addMouseListener( properties.getMouseHandler() );
        titleProperties.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        properties.addContent( detailsPanel );
        within.add( properties );

        // Keywords
        keywordEditor = new KeywordArea( false, selctionManager );
        // The area starts with an empty list, and the updater replaces it on each selection.
        keywordEditor.setFiles( new ArrayList<IFile>() );

        ExpandableComponent tagging = new ExpandableComponent( "repositoryfilechooser_tagging", true );
        SectionHeader titleTagging = new SectionHeader( Msg.getMsg( "properties.keywords" ) );
        tagging.addTitle( titleTagging );
        titleTagging.addMouseListener( tagging.getMouseHandler() );
        titleTagging.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        tagging.addContent( keywordEditor );
        within.add( tagging );

        add( within, BorderLayout.CENTER );
        onSelectionChanged( null );
    }

    /**
     * Creates a constraint for the GridBagLayout.
     * 
     * @param row
     *            Row to put the component in
     * @param column
     *            Column to put the component in
     * @param weightx
     *            Weight of this component
     * @return The constraint
     */
    private GridBagConstraints createConstraints( int row, int column, double weightx )
    {
        // The argument order differs here: the method takes row first, while GridBagConstraints
        // takes gridx (the column) before gridy (the row). For example, createConstraints(2, 1, 1)
        // places a component at gridx 1, gridy 2, with weightx 1, weighty 1, fill BOTH and 5
        // pixels of internal padding.
        return new GridBagConstraints( column, row, 1, 1, weightx, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 5, 5 );
    }

    @Override
    public void onSelectionChanged(SelectionChangeEvent event)
    {
        // stop the updater.
        try
        {
           // Interrupting only signals the old thread. Its pending EDT tasks are dropped by
           // postIfCurrent once the field is replaced below, whether or not it reacts. A Throwable
           // here is swallowed, so a new updater always starts.
           if( updaterThread != null && updaterThread.isAlive() ) updaterThread.interrupt();
        }
        catch (Throwable t)
        {
            // ignore
        }
        updaterThread = new Thread( new PropertiesUpdater(), "Properties Updater" );
        // As a daemon, an unfinished preview load does not keep the JVM running.
        updaterThread.setDaemon( true );
        updaterThread.start();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // The width follows the visible width of the enclosing viewport, so the panel matches its
        // scroll pane horizontally while keeping its own preferred height.
        JViewport parent = (JViewport)getParent();
        if( parent != null )
        {
            size.width = parent.getViewRect().width;
        }
        // For example, a view rect 40 pixels wide gives a width of 200, while one 300 pixels wide
        // gives 300.
        if( size.width <= 50 )
            size.width = 200;
        return size;
    }
}
