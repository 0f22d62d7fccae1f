/*
 * Shows a modal export dialog. The user picks one format from a list, sets that format's options
 * on a swapping card panel, and chooses a target file; the choices become a Properties map for the
 * caller. Construction runs buildUi, which derives the offered formats from the report, builds one
 * options card per format family and presets every control from the caller's options map. Choosing
 * a list row shows the matching card and rewrites the file extension through buildFileName. OK,
 * Enter, Cancel, Escape and closing the window all end in finish. finish validates the input,
 * fills exportProperties, writes the choices back into options so the next dialog restores them,
 * sets status and disposes; the caller then reads getStatus and getExportProperties.
 */
package com.inet.viewer.exportdlg;

import com.inet.viewer.DialogUtils;
import com.inet.viewer.PrintJobInfo;
import com.inet.viewer.ViewerContext;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.exportdlg.check.PdfPasswordChecker;
import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.Spacer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a dialog for displaying Export Information
 */
public class ExportDialog extends JDialog
        implements ActionListener, WindowListener, ListSelectionListener
{

    /**
     * Owner window: it is the parent for message boxes, the file chooser and help, the dialog is
     * centred on it, and whether it is visible decides the modality type in buildUi.
     */
    private final Component parent;

    /**
     * Report being exported, possibly null. Its title or file name feeds defaultFileName,
     * exportFormats limits the offered formats, and unicodePasswords picks the PDF password check.
     * defaultFileName and buildFormatArrays fall back to a generic name and the full format list
     * when it is null.
     */
    private final PrintJobInfo report;

    /**
     * Second choice for the target folder in updateFileName, used when no savePath preference is
     * stored.
     */
    private final String defaultSavePath;

    /**
     * Only used to open help pages from actionPerformed.
     */
    private final ViewerContext viewerContext;

    /**
     * Image formats get ".zip" appended after the image extension in buildFileName when this is
     * greater than 1, for example "Sales.png.zip".
     */
    private final int zipThreshold;

    /**
     * Result handed to the caller through getExportProperties. finish clears and refills it only
     * on the accept path, so after a cancel it keeps what it held before.
     */
    private Properties exportProperties = new Properties();

    /**
     * Static, so one chooser is created lazily and reused by every dialog, and it keeps its state
     * between exports.
     */
    private static JFileChooser fileChooser;

    /**
     * Starts at 0; finish sets 200 when the dialog is cancelled and 100 when every check passed.
     */
    private int status;

    /**
     * Filled in the static block. Its first fifteen entries line up index by index with
     * formatNames. The extra entries are only used by buildFileName to recognise an extension it
     * may replace.
     */
    private static ArrayList<String> knownExtensions = new ArrayList<>();

    /**
     * Display labels in the same order as the first fifteen knownExtensions, so a label and its
     * extension share an index.
     */
    private static ArrayList<String> formatNames;

    /**
     * Extensions of the rows currently in formatList, index for index, rebuilt by
     * buildFormatArrays. The field is static, so every open instance sees the arrays of the dialog
     * constructed last. The entries are the string literals added in the static block.
     */
    private static Object[] formatExtensions;

    /**
     * Labels shown in formatList, parallel to formatExtensions.
     */
    private static Object[] formatLabels;

    /**
     * Adds 10 pixels of space below and to the right; shared by the file panel and every options
     * card.
     */
    private final static EmptyBorder panelBorder = new EmptyBorder( new Insets( 0, 0, 10, 10 ) );

    /**
     * Bound to Enter in bindOkKey and given the focus at start.
     */
    private JButton okButton;

    /**
     * Bound to Escape in bindCancelKey.
     */
    private JButton cancelButton;

    private JButton helpButton;

    /**
     * Label for the target path field.
     */
    private JLabel saveAsLabel;

    /**
     * Holds the full target path. updateFileName fills it, updateFileExtension and the browse
     * button rewrite it, and finish reads it as the output file.
     */
    private JTextField fileNameField;

    private JButton browseButton;

    /**
     * Restored from and written back to the "exportInApplication" option.
     */
    private JCheckBox inApplicationCheck;

    /**
     * Holds one scrollable options card per format family, switched by valueChanged through
     * cardLayout.
     */
    private JPanel cardPanel;

    private CardLayout cardLayout;

    /**
     * One row per entry of formatLabels; its selected index is used to look up formatExtensions
     * everywhere.
     */
    private JList formatList;

    /**
     * Each CSV delimiter radio's component name is stored in options as "delimiter", and
     * CsvOptionsPanel compares that name to restore the choice.
     */
    private JRadioButton otherDelimiterRadio;

    private JRadioButton tabDelimiterRadio;

    private JRadioButton commaDelimiterRadio;

    private JRadioButton semicolonDelimiterRadio;

    /**
     * Fixed-width CSV output: enables colsWidthField and disables the quote character field.
     */
    private JRadioButton fixedWidthRadio;

    /**
     * The text page break radios map to stored values 0, 1 and 2, matching the switch in
     * TxtOptionsPanel.
     */
    private JRadioButton pageBreakLineRadio;

    private JRadioButton pageBreakFormFeedRadio;

    private JRadioButton pageBreakOtherRadio;

    /**
     * The image size radios map to stored imagesize values 0, 1 and 2: zoom, fixed width and fixed
     * height.
     */
    private JRadioButton zoomRadio;

    private JRadioButton imageWidthRadio;

    private JRadioButton imageHeightRadio;

    /**
     * Index 0 is bookmarks, 1 is pages and 2 adds no navview entry to the export.
     */
    private JComboBox pdfNavigationCombo;

    private JCheckBox pdfaCheck;

    private JCheckBox fastWebViewCheck;

    /**
     * Enables the two password fields; PdfOptionsPanel keeps it and PDF/A from both being
     * selected.
     */
    private JCheckBox pdfEncryptionCheck;

    private JPasswordField userPasswordField;

    private JPasswordField ownerPasswordField;

    /**
     * Index 0 writes pdftags true, 1 writes false and 2 leaves the key out.
     */
    private JComboBox pdfTagsCombo;

    /**
     * Free delimiter text, editable only while the "other" radio is selected.
     */
    private JTextField delimiterOtherField;

    /**
     * CSV quote character, exported as "quotechar" unless fixed width is chosen.
     */
    private JTextField textDelimiterField;

    private JCheckBox csvDataOnlyCheck;

    private JCheckBox csvColumnNamesCheck;

    /**
     * CSV encoding name typed by the user.
     */
    private JTextField codepageCsvField;

    /**
     * Column widths for fixed-width CSV, passed on unchanged as "colswidth".
     */
    private JTextField colsWidthField;

    private JCheckBox multiplePagesCheck;

    private JCheckBox concatHeaderFooterCheck;

    private JCheckBox editableRtfCheck;

    /**
     * Index 0 writes celltruncate true, 1 writes false and 2 leaves it to the server.
     */
    private JComboBox cellTruncateCombo;

    /**
     * Indexes 0 to 5 map to the celldistribution values in finish; 6 leaves the key out.
     */
    private JComboBox cellDistributionCombo;

    private JCheckBox firstGroupAsSheetsCheck;

    /**
     * The selected index equals the group level; only levels above 0 are exported.
     */
    private JComboBox groupLevelCombo;

    /**
     * The PostScript level radios are static, so each PsOptionsPanel construction replaces them
     * for every instance. finish reads them to choose between "ps", "ps2" and "ps3".
     */
    private static JRadioButton psLevel1Radio;

    private static JRadioButton psLevel2Radio;

    private static JRadioButton psLevel3Radio;

    private JTextField pageBreakOtherField;

    /**
     * Editable combo of every charset name and alias of the running JRE, used as the text
     * encoding.
     */
    private JComboBox codepageCombo;

    /**
     * Index 0 is CR LF, 1 is CR and 2 is LF, as mapped in finish.
     */
    private JComboBox newlineCombo;

    /**
     * Zoom percentages; finish strips the trailing '%' before checking the number.
     */
    private JComboBox zoomCombo;

    private JTextField imageWidthField;

    private JTextField imageHeightField;

    /**
     * Background colour text, parsed with Integer.decode in finish.
     */
    private JTextField backgroundField;

    /**
     * Caller-owned map of remembered choices. The option panels read it to preset their controls
     * and finish writes into it, so the same object carried to the next dialog restores the last
     * settings.
     */
    private final Properties options;

    /**
     * Creates an export dialog box.
     *
     * @param parent frame used as dialog's parent
     */
    public ExportDialog( Frame parent, ViewerContext viewerContext, PrintJobInfo report, String defaultSavePath, Properties options, int zipThreshold )
    {
        // Created modal, so the caller's call to show the dialog blocks until finish disposes it;
        // buildUi may narrow this to document modality.
        super( parent, MessageBundle.getMsg( "export.title" ), true );
        // The card layout must exist before buildUi installs it on cardPanel.
        this.cardLayout = new CardLayout();
        this.parent = parent;
        this.viewerContext = viewerContext;
        this.report = report;
        this.defaultSavePath = defaultSavePath;
        this.options = options;
        this.zipThreshold = zipThreshold;
        // buildUi depends on every field assigned above, in particular options, report and
        // zipThreshold.
        buildUi();

    }

    /**
     * Creates an export dialog box.
     *
     * @param parent dialog used as dialog's parent
     */
    public ExportDialog( Dialog parent, ViewerContext viewerContext, PrintJobInfo report, String defaultSavePath, Properties options, int zipThreshold )
    {
        // Same set-up as the Frame constructor, for dialogs opened from another dialog.
        super( parent, MessageBundle.getMsg( "export.title" ), true );
        this.cardLayout = new CardLayout();
        this.parent = parent;
        this.viewerContext = viewerContext;
        this.report = report;
        this.defaultSavePath = defaultSavePath;
        this.options = options;
        this.zipThreshold = zipThreshold;
        buildUi();

    }

    /**
     * Build user interface components.
     */
    private void buildUi()
    {
        //Use document modality if the parent is already visible and the toolkit supports it.
        if( parent.isVisible() && Toolkit.getDefaultToolkit().isModalityTypeSupported( Dialog.ModalityType.DOCUMENT_MODAL ) )
        {
            // Document modality blocks only the owner's window tree instead of every window of the
            // application.
            setModalityType( Dialog.ModalityType.DOCUMENT_MODAL );
        }

        // Column 0 holds the format list, column 1 the cards and file panel, row 2 a separator and
        // row 3 the buttons.
        getContentPane().setLayout( new GridBagLayout() );
        // Closing from the title bar goes through windowClosing and so counts as a cancel.
        addWindowListener( this );

        //Build formatExtensions and formatLabels arrays
        buildFormatArrays();

        //Create the list of export formats.
        formatList = new JList();
        formatList.setName( "Vlst_ExportFormats" );
        // finish, valueChanged and the browse and help handlers all read one selected index.
        formatList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        //Determine the number of lines required to display the list
        formatList.setVisibleRowCount( formatNames.size() + 2 );
        //Update formatList's data, and update (widen) the scroll pane viewport
        formatList.setListData( formatNames.toArray() );
        // The viewport size is measured with every known label and widened by 30 pixels, and only
        // then are the possibly filtered labels installed, so the list width never depends on
        // which formats the report allows.
        Dimension pVSize = formatList.getPreferredScrollableViewportSize();
        pVSize.width += 30;
        formatList.setListData( formatLabels );

        //Listen when selected list item changes --
        //update display if save path and file name text is displayed
        formatList.addListSelectionListener( this );

        //Add the list to a scroll pane.
        JScrollPane scrollPane = new JScrollPane( formatList );
        // A fixed preferred and minimum size keeps GridBagLayout from collapsing the list when the
        // dialog is small.
        scrollPane.setPreferredSize( pVSize );
        scrollPane.setMinimumSize( pVSize );

        //Add Save File options
        JPanel filePanel = new JPanel( new GridBagLayout() );
        filePanel.setBorder( panelBorder );
        saveAsLabel = new JLabel( MessageBundle.getMsg( "export.save_as" ) );
        fileNameField = new JTextField( 50 );
        fileNameField.setName( "Vtf_SaveAs" );
        browseButton = new JButton( "..." );
        browseButton.addActionListener( this );
        inApplicationCheck = new JCheckBox( MessageBundle.getMsg( "export.inApplication" ) );
        // Boolean parsing yields true only for "true" in any case, so a missing or odd value
        // leaves the box unchecked.
        inApplicationCheck.setSelected( new Boolean( options.getProperty( "exportInApplication", "false" ) ).booleanValue() );
        // Row 0 is a titled separator, row 1 the label, path field and browse button, and row 2
        // the in-application box, whose vertical weight pushes the rows up.
        filePanel.add( new Spacer( MessageBundle.getMsg( "export.result" ) ), new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );
        filePanel.add( saveAsLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 10, 5, 5 ), 0, 0 ) );
        filePanel.add( fileNameField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 5, 0 ), 0, 0 ) );
        filePanel.add( browseButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        filePanel.add( inApplicationCheck, new GridBagConstraints( 0, 2, 3, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 5 ), 0, 0 ) );

        //Add format options panel
        cardPanel = new JPanel();
        // Card names must match the strings valueChanged passes to cardLayout.show. Each panel
        // constructor also creates the outer control fields that finish later reads.
        cardPanel.setLayout( cardLayout );
        // Every card is wrapped in a borderless scroll pane so a tall card can scroll instead of
        // stretching the dialog.
        cardPanel.add( new BorderlessScrollPane( new EmptyCard( this ) ), "emptyCard" );
        cardPanel.add( new BorderlessScrollPane( new PdfOptionsPanel( this ) ), "pdfCard" );
        cardPanel.add( new BorderlessScrollPane( new CsvOptionsPanel( this ) ), "csvCard" );
        cardPanel.add( new BorderlessScrollPane( new HtmlOptionsPanel( this ) ), "htmlCard" );
        cardPanel.add( new BorderlessScrollPane( new RtfOptionsPanel( this ) ), "rtfCard" );
        cardPanel.add( new BorderlessScrollPane( new XlsOptionsPanel( this ) ), "xlsCard" );
        cardPanel.add( new BorderlessScrollPane( new PsOptionsPanel( this ) ), "psCard" );
        cardPanel.add( new BorderlessScrollPane( new TxtOptionsPanel( this ) ), "txtCard" );
        cardPanel.add( new BorderlessScrollPane( new ImageOptionsPanel( this ) ), "imgCard" );

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout( new BoxLayout( centerPanel, BoxLayout.Y_AXIS ) );
        // The options card sits above the file panel in one vertical column.
        centerPanel.add( cardPanel );
        centerPanel.add( filePanel );

        // Add ok/cancel buttons
        JPanel okCancelPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        okButton = new JButton( MessageBundle.getMsg( "ok" ) );
        okButton.addActionListener( this );
        cancelButton = new JButton( MessageBundle.getMsg( "cancel" ) );
        cancelButton.addActionListener( this );
        helpButton = new JButton( MessageBundle.getMsg( "help" ) );
        helpButton.addActionListener( this );
        // This command string lets actionPerformed recognise help requests from both the button
        // and the F1 binding.
        helpButton.setActionCommand( "COMMAND_HELP" );
        // F1 is registered on the help button for the whole focused window, so it works whatever
        // control has the focus.
        KeyStroke helpKey = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
        helpButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( helpKey, "help" );
        helpButton.getActionMap().put( "help", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Re-dispatches the key action as a help command through the dialog's own
                // actionPerformed, keeping one help handler.
                ExportDialog.this.actionPerformed( new ActionEvent( e.getSource(), e.getID(), "COMMAND_HELP" ) );
            }
        } );

        // Sort buttons
        JButton[] butArray = { okButton, cancelButton };
        // sortButtons may reorder the array in place; the two buttons are added in whatever order
        // it leaves.
        DialogUtils.sortButtons( butArray );
        okCancelPanel.add( butArray[0] );
        okCancelPanel.add( butArray[1] );
        JPanel helpPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        helpPanel.add( helpButton );
        JPanel buttonPanel = new JPanel( new BorderLayout() );
        // Help sits at the left edge, OK and Cancel to the right.
        buttonPanel.add( helpPanel, BorderLayout.WEST );
        buttonPanel.add( okCancelPanel, BorderLayout.CENTER );

        // The list takes all vertical space in row 1, while the centre panel spans rows 0 and 1
        // next to it.
        getContentPane().add( scrollPane, new GridBagConstraints( 0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
        getContentPane().add( centerPanel, new GridBagConstraints( 1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Full-width separator between the content and the buttons.
        getContentPane().add( new Spacer( null ), new GridBagConstraints( 0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 10 ), 0, 0 ) );
        getContentPane().add( buttonPanel, new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        //Select last used item
        int selectedExportFormat = new Integer( options.getProperty( "selected_exp_format", "0" ) ).intValue();
        // A remembered index past the end of the current list falls back to the first row; for
        // example, a stored 9 with only three offered formats selects row 0.
        if( selectedExportFormat < formatLabels.length )
        {
            // Selecting a row fires valueChanged, which shows the right card. The path field is
            // still empty here, so no extension is rewritten yet.
            formatList.setSelectedIndex( selectedExportFormat );
        }
        else
        {
            formatList.setSelectedIndex( 0 );
        }

        // Fills the path only after a row is selected, because updateFileName takes the extension
        // from the selected row.
        updateFileName();

        // Packs first so the dialog has its final size before it is centred over the parent.
        pack();
        setLocationRelativeTo( parent );

        // Bind the cancel button to the ESC key.
        bindCancelKey();

        // Bind the ok button to the ENTER key
        bindOkKey();

        // Give the focus to the ok button.
        okButton.requestFocusInWindow();
    }

    /**
     * Bind the escape key to the cancel button
     */
    private void bindCancelKey()
    {
        // Escape ends the dialog exactly like the Cancel button.
        AbstractAction cancelAction = new AbstractAction()
        {
            /**
             * Invoked when an action occurs.
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                //Interpret Cancel
                finish( true );
            }
        };

        // Determine the key stroke to cancel the dialog.
        KeyStroke cancelKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );

        // Bind the key stroke to the cancel action.
        InputMap inputMap = cancelButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        // The binding is placed on the cancel button's maps with window-wide scope, so Escape
        // works from any control.
        ActionMap actionMap = cancelButton.getActionMap();

        if( inputMap != null && actionMap != null )
        {
            // The "cancel" key only links the input map entry to the action map entry.
            inputMap.put( cancelKey, "cancel" );
            actionMap.put( "cancel", cancelAction );
        }

    }

    /**
     * Bind the enter key to the ok button;
     */
    private void bindOkKey()
    {

        // Bind the ok action.
        AbstractAction okAction = new AbstractAction()
        {
            /**
             * Invoked when an action occurs.
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                //Interpret Ok
                finish( false );
            }
        };

        // Determine the key stroke to confirm the dialog.
        KeyStroke okKey = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );

        // Bind the ok action.
        InputMap inputMap = okButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        // Enter is bound the same way to finish(false), so pressing it validates and accepts the
        // dialog.
        ActionMap actionMap = okButton.getActionMap();
        if( inputMap != null && actionMap != null )
        {
            inputMap.put( okKey, "ok" );
            actionMap.put( "ok", okAction );
        }

    }

    /**
     * Update the file name field according to the selected export format.
     */
    private void updateFileName()
    {
        // The report-based name without folder or extension; the folder and extension are added
        // below.
        String defaultName = defaultFileName();
        String fullPath;
        try
        {
            // 1. use previous selected export path
            // 2. use default save path
            // 3. use home path through system property
            // 4. use current working directory
            String savePath = ViewerUtils.getStringPref( "paths", "savePath", null );
            if( savePath == null || savePath.length() == 0 )
            {
                if( defaultSavePath != null && defaultSavePath.length() > 0 )
                {
                    savePath = defaultSavePath;
                }
                else
                {
                    //Initialize savePath if necessary.
                    try
                    {
                        // this prioritizes user.home over new File(".")
                        savePath = System.getProperty( "user.home" );
                    }
                    catch( Throwable t )
                    {
                        try
                        {
                            // Last resort is the working directory; an IOException from
                            // getCanonicalPath ends in the outer handler.
                            savePath = new File( "." ).getCanonicalPath();
                        }
                        catch( SecurityException se )
                        {
                            // With no folder known at all, the field gets the bare default name
                            // without any extension.
                            ViewerUtils.printStackTrace( se );
                            // savePath is null!
                            fullPath = defaultFileName();
                            fileNameField.setText( fullPath );
                            return;
                        }
                    }
                }
            }
            File savePathFile = new File( savePath );
            String p;
            // A stored path can name a file rather than a folder; then its parent folder is used.
            if( savePathFile.isDirectory() )
            {
                p = savePathFile.getAbsolutePath();
            }
            else
            {
                // the getParent() has no slash.
                if( savePathFile.getParentFile() != null )
                {
                    p = savePathFile.getParentFile().getAbsolutePath();
                }
                else
                {
                    // there is no other absolute path.
                    p = savePathFile.getAbsolutePath();
                }
            }
            // Avoids a doubled separator, for example "/home/u" with "Sales" gives "/home/u/Sales"
            // and "C:\" with "Sales" gives "C:\Sales".
            if( p.endsWith( "/" ) || p.endsWith( "\\" ) )
            {
                fullPath = p + defaultName;
            }
            else
            {
                fullPath = p + File.separator + defaultName;
            }
            // Adds the selected row's extension. A report named "Sales.v2" keeps ".v2" because it
            // is not a known extension, giving "Sales.v2.pdf" for PDF.
            fullPath = buildFileName( fullPath, (String)formatExtensions[formatList.getSelectedIndex()], true );
        }
        catch( IOException ioe )
        {
            // If a path cannot be resolved, the field falls back to the bare report name.
            ViewerUtils.printStackTrace( ioe );
            fullPath = defaultFileName();
        }
        fileNameField.setText( fullPath );
    }

    /**
     * Builds a file-system-friendly name from the report: the trimmed title, else the trimmed file
     * name, else "Report1".
     */
    private String defaultFileName()
    {
        String reportName = null;
        if( report != null )
        {
            if( report.title != null && report.title.length() > 0 )
            {
                reportName = report.title.trim();
            }
            else if( report.fileName != null && report.fileName.length() > 0 )
            {
                reportName = report.fileName.trim();
            }
        }
        if( reportName == null )
        {
            reportName = "Report1";
        }
        // Each character that finish rejects in a file name is swapped for a lookalike. For
        // example, "A/B: C?" becomes "A_B; C!", so the default name always passes that check.
        return reportName.replace( '\\', '_' ).replace( '/', '_' ).replace( ':', ';' ).replace( '*', 'x' ).replace( '?', '!' ).replace( '\"', '\'' ).replace( '<', '(' ).replace( '>', ')' ).replace( '|', 'I' );
    }

    /**
     * Build format extension and format label arrays.
     */
    private void buildFormatArrays()
    {
        //Determine how many formats (if any) were specified in the report.
        //If none, display the whole range of known formats.
        int offset = 0;
        // A null report or one with no listed formats shows every known format.
        int reportFormats = 0;
        if( report != null )
        {
            reportFormats = report.exportFormats.size();
        }
        if( reportFormats == 0 )
        {
            // The extension array gets all twenty known entries while the labels hold fifteen;
            // list rows cover only the labels, so rows and extensions still line up.
            formatExtensions = knownExtensions.toArray();
            formatLabels = formatNames.toArray();
        }
        else
        {
            //Remove the java export type from the array, since we will never
            //export to that in this dialog.
            if( report.exportFormats.contains( "java" ) )
            {
                // The "java" format is counted in the report but never offered here, so the arrays
                // are sized one smaller.
                reportFormats--;
            }
            // Sized for the most formats that can match, and trimmed below if fewer do.
            formatExtensions = new Object[reportFormats];
            formatLabels = new Object[reportFormats];
            //Loop through the known extensions, and add elements to the format
            //arrays based on whether or not they exist in report.exportFormats.
            for( int i = 0; i < formatNames.size(); i++ )
            {
                // The order follows the known list, not the report. For example, report formats
                // [csv, pdf, java] give the arrays [pdf, csv] with their labels.
                if( report.exportFormats.contains( knownExtensions.get( i ) ) )
                {
                    formatExtensions[offset] = knownExtensions.get( i );
                    formatLabels[offset] = formatNames.get( i );
                    offset++;
                }
            }
            // Report entries that are not among the fifteen offered formats leave empty slots. For
            // example, [pdf, zip] sizes the arrays to 2, fills 1 and trims them to 1.
            if( offset < formatExtensions.length )
            {
                formatExtensions = Arrays.copyOf( formatExtensions, offset );
                formatLabels = Arrays.copyOf( formatLabels, offset );
            }
        }
    }

    /**
     * Tells the calling method what user put in the dialog.
     *
     * @return The user's choices
     */
    public int getStatus()
    {
        // Read by the caller after the modal dialog returns: 0 if finish never ran, 200 for cancel
        // and 100 for an accepted export.
        return status;
    }

    /**
     * Returns the shared chooser with the current path preselected.
     */
    private JFileChooser getFileChooser( File fileSelected )
    {
        // Created on first use only; the title is set once because the chooser is shared.
        if( fileChooser == null )
        {
            fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( MessageBundle.getMsg( "export.save_as_Title" ) );
        }
        JFileChooser finalFileChooser = fileChooser;
        if( fileSelected != null )
        {
            // A bare name such as "Sales.pdf" has no parent, so it is resolved against the working
            // directory to give the chooser a real folder.
            if( fileSelected.getParent() == null )
            {
                // let it given with path
                fileSelected = fileSelected.getAbsoluteFile();
            }
            // Preselecting the file also opens the chooser in that file's folder.
            finalFileChooser.setSelectedFile( fileSelected );
        }
        return finalFileChooser;
    }

    /**
     * Assemble the export properties necessary to do the export.
     *
     * @return a Properties object representing the user's choices
     */
    public Properties getExportProperties()
    {
        // Returns the live map rather than a copy, filled by the last accepted finish.
        return exportProperties;
    }

    /**
     * Set up the answer for the calling method.
     *
     * @param cancel true if the user cancelled the dialog
     */
    private void finish( boolean cancel )
    {
        //Retrieve the index that the user selected
        int selectedIndex = formatList.getSelectedIndex();
        // The format is read before the cancel check, so a row must be selected even on cancel.
        String formatType = (String)formatExtensions[selectedIndex];

        // Surrounding blanks are dropped before any check or file name building.
        String fullPath = fileNameField.getText().trim();
        // reassign the status.  It MUST be reassigned each time the user leaves this
        // dialog
        if( cancel == true )
        {
            // Cancelling skips all validation and leaves exportProperties and options as they
            // were.
            status = 200;
            dispose();
            return;
        }
        //First, test whether the user entered any valid input
        if( fullPath == null || fullPath.length() == 0 )
        {
            // An empty path keeps the dialog open with the focus in the path field, and status is
            // not changed.
            JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.no_export_file" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
            fileNameField.requestFocus();
            return;
        }

        // Only the last path element is checked, so folders may use separators and drive colons.
        // For example, "/tmp/a?b.pdf" is rejected because of "a?b.pdf".
        File testFile = new File( fullPath );
        String inputStr = testFile.getName();
        if( inputStr.indexOf( '\\' ) != -1 || inputStr.indexOf( '/' ) != -1 || inputStr.indexOf( ':' ) != -1 ||
                inputStr.indexOf( '*' ) != -1 || inputStr.indexOf( '?' ) != -1 ||
                inputStr.indexOf( '\"' ) != -1 || inputStr.indexOf( '<' ) != -1 ||
                inputStr.indexOf( '>' ) != -1 || inputStr.indexOf( '|' ) != -1 )
        {

            JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.invalidCharacters" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
            fileNameField.requestFocus();
            return;
        }

        // confirmOverwrite adds a missing extension and asks before replacing an existing file. A
        // null result means the user declined, so the dialog stays open.
        String confirmName = confirmOverwrite( new File( fullPath ).getAbsolutePath(), formatType );
        if( confirmName == null )
        {
            return;
        }
        fullPath = confirmName;
        if( fullPath.length() > 0 )
        {
            // The accepted folder becomes the savePath preference that updateFileName tries first
            // in the next dialog.
            ViewerUtils.setStringPref( "paths", "savePath", new File( fullPath ).getParentFile().getAbsolutePath() );
        }

        //exportInApplication
        exportProperties.clear();
        if( inApplicationCheck.isSelected() )
        {
            // options always records the choice, while exportProperties only gets the key when it
            // is true.
            options.put( "exportInApplication", "true" );
            exportProperties.put( "exportInApplication", "true" );
        }
        else
        {
            options.put( "exportInApplication", "false" );
        }
        //Put the file name in the exportProperties table
        exportProperties.put( "file", fullPath );
        //Handle any extra properties that are export format specific

        options.put( "selected_exp_format", String.valueOf( selectedIndex ) );
        // PDF
        if( formatType.equalsIgnoreCase( "pdf" ) )
        {
            int index = pdfNavigationCombo.getSelectedIndex();
            // Index 2 matches no case, so no navview key is exported.
            switch( index )
            {
                case 0:
                    exportProperties.put( "navview", "bookmarks" );
                    break;
                case 1:
                    exportProperties.put( "navview", "pages" );
                    break;
            }
            // Both flags are always written, so the export states false explicitly instead of
            // leaving a default.
            if( pdfaCheck.isSelected() )
            {
                exportProperties.put( "pdfa", "true" );
                options.put( "pdfa", "true" );
            }
            else
            {
                exportProperties.put( "pdfa", "false" );
                options.put( "pdfa", "false" );
            }

            if( fastWebViewCheck.isSelected() )
            {
                exportProperties.put( "fastwebview", "true" );
                options.put( "fastwebview", "true" );
            }
            else
            {
                exportProperties.put( "fastwebview", "false" );
                options.put( "fastwebview", "false" );
            }

            if( pdfEncryptionCheck.isSelected() )
            {
                // The password fields give character arrays, turned into strings here for checking
                // and storage.
                String upass = new String( userPasswordField.getPassword() );
                String opass = new String( ownerPasswordField.getPassword() );
                // Encryption with both passwords empty is refused, and the focus goes to the user
                // password.
                if( ( upass == null || upass.length() == 0 ) && ( opass == null || opass.length() == 0 ) )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.pdfEncryption.emptyPasswords" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    userPasswordField.requestFocus();
                    return;
                }
                if( upass != null && upass.length() > 0 )
                {
                    try
                    {
                        // checkPassword may rewrite the text or throw; the exception message is
                        // shown in the error box.
                        upass = checkPassword( upass );
                    }
                    catch( IllegalArgumentException e )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.pdfEncryption.invalidUserPassword", e.getMessage() ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        userPasswordField.requestFocus();
                        return;
                    }
                    // The export gets the value returned by DialogUtils.encrypt, while options
                    // keep the checked text, which PdfOptionsPanel puts back into the field next
                    // time.
                    exportProperties.put( "upass", DialogUtils.encrypt( upass ) );
                    options.put( "upass", upass );
                }
                else
                {
                    // An empty user password clears the remembered one.
                    options.put( "upass", "" );
                }
                if( opass != null && opass.length() > 0 )
                {
                    try
                    {
                        opass = checkPassword( opass );
                    }
                    catch( IllegalArgumentException e )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.pdfEncryption.invalidOwnerPassword", e.getMessage() ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        ownerPasswordField.requestFocus();
                        return;
                    }
                    exportProperties.put( "opass", DialogUtils.encrypt( opass ) );
                    options.put( "opass", opass );
                }
                else
                {
                    // An empty owner password clears the remembered one.
                    options.put( "opass", "" );
                }
                options.put( "pdfencryption", "true" );
            }
            else
            {
                options.put( "pdfencryption", "false" );
            }

            // The raw combo index is stored so PdfOptionsPanel can reselect the same entry,
            // including 2.
            options.put( "navview", String.valueOf( index ) );
            index = pdfTagsCombo.getSelectedIndex();
            // As with navigation, index 2 leaves pdftags out of the export.
            switch( index )
            {
                case 0:
                    exportProperties.put( "pdftags", "true" );
                    break;
                case 1:
                    exportProperties.put( "pdftags", "false" );
                    break;
            }
            options.put( "pdftags", String.valueOf( index ) );

            // The PDF branch sets export_fmt last, after every check that could return early.
            exportProperties.put( "export_fmt", formatType );
        }

        // CSV
        else if( formatType.equalsIgnoreCase( "csv" ) )
        {
            if( commaDelimiterRadio.isSelected() )
            {
                // The export gets the actual character, while options get the radio's component
                // name so the same radio can be restored.
                exportProperties.put( "delimiter", "," );
                options.put( "delimiter", commaDelimiterRadio.getName() );
            }
            else if( semicolonDelimiterRadio.isSelected() )
            {
                exportProperties.put( "delimiter", ";" );
                options.put( "delimiter", semicolonDelimiterRadio.getName() );
            }
            else if( tabDelimiterRadio.isSelected() )
            {
                exportProperties.put( "delimiter", "\t" );
                options.put( "delimiter", tabDelimiterRadio.getName() );
            }
            else if( otherDelimiterRadio.isSelected() )
            {
                try
                {
                    // Properties rejects null values with a NullPointerException, so a null field
                    // text falls back to a comma.
                    exportProperties.put( "delimiter", delimiterOtherField.getText() );
                }
                catch( NullPointerException npe )
                {
                    exportProperties.put( "delimiter", "," );
                }
                options.put( "delimiter", otherDelimiterRadio.getName() );
                // The custom delimiter text is remembered separately so it can be shown again.
                options.put( "delimiter_other", delimiterOtherField.getText() );
            }
            else if( fixedWidthRadio.isSelected() )
            {
                String colsWidth = colsWidthField.getText();
                try
                {
                    // Same null guard as above; the width list itself is passed on without any
                    // check.
                    exportProperties.put( "colswidth", colsWidth );
                }
                catch( NullPointerException npe )
                {
                    exportProperties.put( "colswidth", "" );
                }
                options.put( "delimiter", fixedWidthRadio.getName() );
                options.put( "colswidth", colsWidth );
            }
            // Fixed-width output has no quote character, so quotechar is only set for delimited
            // output.
            if( fixedWidthRadio.isSelected() == false )
            {
                try
                {
                    exportProperties.put( "quotechar", textDelimiterField.getText() );
                }
                catch( NullPointerException npe )
                {
                    exportProperties.put( "quotechar", "\"" );
                }
                // Copies the exported value, so a null fallback is remembered as the double quote.
                options.put( "quotechar", exportProperties.getProperty( "quotechar" ) );
            }
            try
            {
                // The typed encoding is passed on unchecked. Only a null text triggers the
                // platform writer's default encoding.
                exportProperties.put( "encoding", codepageCsvField.getText() );
            }
            catch( NullPointerException npe )
            {
                exportProperties.put( "encoding", ( new OutputStreamWriter( System.out ) ).getEncoding() );
            }
            options.put( "encoding", exportProperties.getProperty( "encoding" ) );
            if( csvDataOnlyCheck.isSelected() )
            {
                // Data-only output replaces export_fmt "csv" with "data", and only then is the
                // column name flag sent.
                exportProperties.put( "export_fmt", "data" );
                options.put( "data_only", "true" );
                if( csvColumnNamesCheck.isSelected() )
                {
                    exportProperties.put( "columnnames", "true" );
                    options.put( "data_with_columnNames", "true" );
                }
                else
                {
                    exportProperties.put( "columnnames", "false" );
                    options.put( "data_with_columnNames", "false" );
                }
            }
            else
            {
                // Normal CSV keeps the format name as export_fmt and sends no columnnames key.
                exportProperties.put( "export_fmt", formatType );
                options.put( "data_only", "false" );
            }
        }

        // HTML
        else if( formatType.equalsIgnoreCase( "htm" ) )
        {
            // getSelectedObjects returns null for an unchecked box, so this branch means
            // single-page output.
            if( multiplePagesCheck.getSelectedObjects() == null )
            {
                options.put( "multiplePages", "false" );
                if( concatHeaderFooterCheck.getSelectedObjects() == null )
                {
                    // "single" and "concat" layouts are only chosen with multiple pages off; with
                    // them on, no layout key is sent.
                    exportProperties.put( "layout", "single" );
                    options.put( "concatHF", "false" );
                }
                else
                {
                    exportProperties.put( "layout", "concat" );
                    options.put( "concatHF", "true" );
                }
            }
            else
            {
                options.put( "multiplePages", "true" );
            }

            // Derives the base name of the target file and appends it to "htm" in export_fmt.
            String exportHtmDirectory = "";
            int dividerIndex = fullPath.lastIndexOf( '/' );
            if( dividerIndex > 0 )
            {
                // For "/home/u/Sales.htm" the text between the last slash and the last dot is
                // "Sales", giving export_fmt "htmSales".
                exportHtmDirectory = fullPath.substring( dividerIndex + 1, fullPath.lastIndexOf( '.' ) );
            }
            else
            {
                // Without a slash after position 0, everything before the first dot is taken; for
                // "Sales.htm" that is "Sales".
                exportHtmDirectory = fullPath.substring( 0, fullPath.indexOf( '.' ) );
            }
            exportProperties.put( "export_fmt", formatType + exportHtmDirectory );
        }

        // XLS
        else if( formatType.equalsIgnoreCase( "xls" ) || formatType.equalsIgnoreCase( "xlsx" ) || formatType.equalsIgnoreCase( "ods" ) )
        {
            //Cell truncating behaviour
            int index = cellTruncateCombo.getSelectedIndex();
            // Index 2, the server default, adds no celltruncate key.
            switch( index )
            {
                case 0:
                    exportProperties.put( "celltruncate", "true" );
                    break;
                case 1:
                    exportProperties.put( "celltruncate", "false" );
                    break;
            }
            options.put( "celltruncate", String.valueOf( index ) );
            //Cell distribution
            index = cellDistributionCombo.getSelectedIndex();
            // Index 6, the server default, adds no celldistribution key.
            switch( index )
            {
                case 0:
                    exportProperties.put( "celldistribution", "staticlayout" );
                    break;
                case 1:
                    exportProperties.put( "celldistribution", "oneline" );
                    break;
                case 2:
                    exportProperties.put( "celldistribution", "linebreak" );
                    break;
                case 3:
                    exportProperties.put( "celldistribution", "multicells" );
                    break;
                case 4:
                    exportProperties.put( "celldistribution", "mergecells" );
                    break;
                case 5:
                    exportProperties.put( "celldistribution", "singlecell" );
                    break;
            }
            options.put( "celldistribution", String.valueOf( index ) );
            // Only a checked box is sent to the export; options record both states.
            if( firstGroupAsSheetsCheck.isSelected() )
            {
                exportProperties.put( "firstgroupassheets", "true" );
                options.put( "firstGroupAsSheets", "true" );
            }
            else
            {
                options.put( "firstGroupAsSheets", "false" );
            }
            index = groupLevelCombo.getSelectedIndex();
            // Level 0 is the first entry and is not exported; for example, index 3 sends
            // grouplevel "3".
            if( index > 0 )
            {
                exportProperties.put( "grouplevel", new Integer( index ).toString() );
                options.put( "groupLevelIndex", exportProperties.get( "grouplevel" ) );
            }
            exportProperties.put( "export_fmt", formatType );
        }

        // PostScript
        else if( formatType.equalsIgnoreCase( "ps" ) )
        {
            // The level is carried in export_fmt itself: "ps", "ps2" or "ps3".
            if( psLevel1Radio.isSelected() )
            {
                exportProperties.put( "export_fmt", "ps" );
                options.put( "level", "1" );
            }
            else if( psLevel2Radio.isSelected() )
            {
                exportProperties.put( "export_fmt", "ps2" );
                options.put( "level", "2" );
            }
            else
            {
                // three - default
                exportProperties.put( "export_fmt", "ps3" );
                options.put( "level", "3" );
            }
        }

        // RTF
        else if( formatType.equalsIgnoreCase( "rtf" ) )
        {
            // As in the HTML branch, a null result means the box is unchecked, and then no
            // editable key is sent.
            if( editableRtfCheck.getSelectedObjects() == null )
            {
                options.put( "editable", "false" );
            }
            else
            {
                exportProperties.put( "editable", "true" );
                options.put( "editable", "true" );
            }
            exportProperties.put( "export_fmt", formatType );
        }

        // TEXT
        else if( formatType.equalsIgnoreCase( "txt" ) )
        {
            //newline
            String newlineStr = "";
            int index = newlineCombo.getSelectedIndex();
            // Index 0 is CR LF, 1 is CR and 2 is LF; no selection leaves an empty newline string.
            switch( index )
            {
                case 0:
                    newlineStr = "\r\n";
                    break;
                case 1:
                    newlineStr = "\r";
                    break;
                case 2:
                    newlineStr = "\n";
                    break;
            }
            exportProperties.put( "newline", newlineStr );
            options.put( "newline", String.valueOf( index ) );
            //page break
            String pagebreakStr = null;
            // The line option sends no pagebreak key, since pagebreakStr stays null.
            if( pageBreakLineRadio.isSelected() )
            {
                options.put( "pagebreak", "0" );
            }
            else if( pageBreakFormFeedRadio.isSelected() )
            {
                // A form feed character separates pages.
                pagebreakStr = "\f";
                options.put( "pagebreak", "1" );
            }
            else if( pageBreakOtherRadio.isSelected() )
            {
                try
                {
                    // The custom page break text is used as typed.
                    pagebreakStr = pageBreakOtherField.getText();
                }
                catch( NullPointerException npe )
                {
                    exportProperties.put( "pagebreak", "" );
                }
                options.put( "pagebreak", "2" );
                // The custom text is remembered so TxtOptionsPanel can show it again.
                options.put( "pagebreak_Other", pagebreakStr );
            }
            // Only a chosen separator is exported.
            if( pagebreakStr != null )
            {
                exportProperties.put( "pagebreak", pagebreakStr );
            }
            //encoding
            try
            {
                // The combo's selected item is used as the encoding; a null item makes Properties
                // throw, which falls back to the platform writer's default encoding.
                exportProperties.put( "encoding", codepageCombo.getSelectedItem() );
            }
            catch( NullPointerException npe )
            {
                exportProperties.put( "encoding", ( new OutputStreamWriter( System.out ) ).getEncoding() );
            }
            options.put( "encoding", exportProperties.getProperty( "encoding" ) );
            exportProperties.put( "export_fmt", formatType );
        }

        // SVG
        else if( formatType.equalsIgnoreCase( "svg" ) )
        {
            // SVG and XML have no options card, so only the format is sent.
            exportProperties.put( "export_fmt", formatType );
        }

        // XML
        else if( formatType.equalsIgnoreCase( "xml" ) )
        {
            exportProperties.put( "export_fmt", formatType );
        }

        // Image export
        else if( formatType.equalsIgnoreCase( "jpg" ) || formatType.equalsIgnoreCase( "png" ) || formatType.equalsIgnoreCase( "bmp" ) || formatType.equalsIgnoreCase( "gif" ) )
        {
            if( zoomRadio.isSelected() )
            {
                // Zoom entries look like "150%"; dropping the last character gives "150" for
                // parsing.
                String zoom = (String)zoomCombo.getSelectedItem();
                try
                {
                    // Zero or negative zoom is refused, for example "0%".
                    if( Integer.parseInt( zoom.substring( 0, zoom.length() - 1 ) ) <= 0 )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.no_negative_value" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        zoomCombo.requestFocus();
                        return;
                    }
                }
                catch( NumberFormatException nfe )
                {
                    // Text that is not a number after the '%' is removed, such as "abc%", gets the
                    // numeric-only error.
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    zoomCombo.requestFocus();
                    return;
                }
                // The export and options keep the text with its '%' sign.
                exportProperties.put( "zoom", zoom );
                options.put( "zoom", zoom );
                options.put( "imagesize", "0" );
            }
            else if( imageWidthRadio.isSelected() )
            {
                String width = imageWidthField.getText();
                // An empty width is reported with the numeric-only message before parsing.
                if( width == null || width.length() <= 0 )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    imageWidthField.requestFocus();
                    return;
                }
                try
                {
                    // Width must be a positive decimal integer; for example, "640" passes and "-5"
                    // is refused.
                    if( Integer.parseInt( width ) <= 0 )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.no_negative_value" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageWidthField.requestFocus();
                        return;
                    }
                }
                catch( NumberFormatException nfe )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    imageWidthField.requestFocus();
                    return;
                }
                exportProperties.put( "width", width );
                options.put( "width", width );
                // Records that the size comes from the width option.
                options.put( "imagesize", "1" );
            }
            else if( imageHeightRadio.isSelected() )
            {
                String height = imageHeightField.getText();
                // Height is checked with the same rules as width.
                if( height == null || height.length() <= 0 )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    imageHeightField.requestFocus();
                    return;
                }
                try
                {
                    if( Integer.parseInt( height ) <= 0 )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.no_negative_value" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        imageHeightField.requestFocus();
                        return;
                    }
                }
                catch( NumberFormatException nfe )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    imageHeightField.requestFocus();
                    return;
                }
                exportProperties.put( "height", height );
                options.put( "height", height );
                // Records that the size comes from the height option.
                options.put( "imagesize", "2" );
            }
            String background = backgroundField.getText();
            // An empty background is allowed and then left out of the export.
            if( background != null && background.length() > 0 )
            {
                int bg;
                try
                {
                    // Integer.decode accepts decimal, "0x" and "#" hex and leading-zero octal, so
                    // "255", "0xFF" and "#FF" all give 255.
                    bg = Integer.decode( background ).intValue();
                    if( bg < 0 )
                    {
                        JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.no_negative_value" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                        backgroundField.requestFocus();
                        return;
                    }
                }
                catch( NumberFormatException nfe )
                {
                    JOptionPane.showMessageDialog( parent, MessageBundle.getMsg( "export.number_value_only" ), MessageBundle.getMsg( "Error" ), JOptionPane.ERROR_MESSAGE );
                    backgroundField.requestFocus();
                    return;
                }
                // The text is exported as typed, not the decoded number.
                exportProperties.put( "background", background );
            }
            // options record the raw text, even when it is empty.
            options.put( "background", background );
            exportProperties.put( "export_fmt", formatType );
        }

        // Reached only when every check passed; the caller sees 100 and reads exportProperties.
        status = 100;
        dispose();
        return;
    }

    private String checkPassword( String pass ) throws IllegalArgumentException
    {
        // The report's unicodePasswords flag chooses between PdfPasswordChecker.sanitize and
        // encodeLatin1; either may throw IllegalArgumentException, which finish shows to the user.
        return report.unicodePasswords ? PdfPasswordChecker.sanitize( pass ) : PdfPasswordChecker.encodeLatin1( pass );
    }

    /**
     * Checking if such file exists and ask for overwriting
     *
     * @param fileName
     *            name of saving file
     * @param currentExportType
     *            extension of saving file
     * @return name of saving file or null if overwriting was not confirmed
     */
    private String confirmOverwrite( String fileName, String currentExportType )
    {
        // In keep mode, a name that already has an extension is kept and only a missing one is
        // added; for example, "/tmp/Sales" with pdf becomes "/tmp/Sales.pdf".
        fileName = buildFileName( fileName, currentExportType, false );
        boolean existFlag = new File( fileName ).exists();
        if( existFlag )
        {
            // A yes answer continues; no or closing the box returns null, so finish keeps the
            // dialog open.
            int answer = JOptionPane.showConfirmDialog( parent, MessageBundle.getMsg( "export.File_exists_overwrite", fileName ), MessageBundle.getMsg( "export.File_exists_Title" ), JOptionPane.YES_NO_OPTION );
            if( answer == JOptionPane.NO_OPTION || answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION )
            {
                return null;
            }
        }
        // if export output is directory ask for overwrite
        // only for html and svg
        if( currentExportType.equalsIgnoreCase( "html" ) || currentExportType.equalsIgnoreCase( "svg" ) )
        {
            // Drops the last extension: for "/tmp/Sales.svg.htm" the checked path is
            // "/tmp/Sales.svg".
            File f = new File( fileName.substring( 0, fileName.lastIndexOf( '.' ) ) );
            if( f.exists() && !f.isDirectory() )
            {
                // This confirm box has no custom title and uses the default yes, no and cancel
                // buttons; only yes continues.
                int answer = JOptionPane.showConfirmDialog( parent, MessageBundle.getMsg( "export.Directory_exists_overwrite", f.getName() ) );
                if( answer == JOptionPane.NO_OPTION || answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION )
                {
                    return null;
                }
            }
        }
        return fileName;
    }

    /**
     * Adds an extension to fileName for exportType. With overwriteFormatBit true, a known
     * extension of another format is replaced first; with false, an extension the user typed is
     * kept.
     */
    private String buildFileName( String fileName, String exportType, boolean overwriteFormatBit )
    {
        //Add extension in the outputFilePath
        int iDotPosition = fileName.lastIndexOf( '.' );
        // Names without any dot skip straight to adding the extension.
        if( iDotPosition != -1 ) //String with extension
        {
            // Backslashes become slashes only on this path. The swap is one character for one, so
            // the dot position found above stays valid.
            fileName = fileName.replace( '\\', '/' );
            if( overwriteFormatBit )
            {
                // Takes the text after the last dot, for example "pdf" from "/t/Sales.pdf".
                String ext = fileName.substring( iDotPosition + 1 );
                // Strips a known extension when the target differs, or when the name ends in
                // ".svg.htm". For example, "/t/Sales.pdf" to csv becomes "/t/Sales" and then
                // "/t/Sales.csv"; unknown endings such as ".v2" stay.
                if( knownExtensions.contains( ext ) && ( !ext.equalsIgnoreCase( exportType ) || fileName.endsWith( ".svg.htm" ) ) )
                {
                    fileName = fileName.substring( 0, iDotPosition );
                    // Removes the ".svg" left from an SVG name, so "Sales.svg.htm" goes back to
                    // "Sales".
                    if( ext.startsWith( "htm" ) &&
                            fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "svg" ) )
                    {
                        fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
                    }
                    else if( ext.startsWith( "zip" ) &&
                            ( fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "bmp" ) ||
                                    fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "gif" ) ||
                                    fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "jpg" ) ||
                                    fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).equals( "png" ) ) )
                    {
                        fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
                    }
                }
            }
            else
            {
                // A dot inside a folder name, as in "/t/v1.0/Sales", is not an extension, so
                // ".pdf" is still appended.
                int lastSlashIndex = fileName.lastIndexOf( '/' );
                if( iDotPosition > -1 && iDotPosition > lastSlashIndex )
                {
                    // A typed extension after the last slash wins; for example, "/t/Sales.txt"
                    // stays as it is even for PDF.
                    return fileName;
                }
            }
        }

        String fileNameExp;
        // SVG output always ends in ".svg.htm", which is why the browse filter and the overwrite
        // check treat it as HTML.
        if( exportType.equals( "svg" ) )
        {
            fileNameExp = fileName + ".svg.htm";
        }
        else if( exportType.equals( "htm" ) )
        {
            fileNameExp = fileName + "." + "htm";
        }
        else if( exportType.equals( "bmp" ) || exportType.equals( "gif" ) || exportType.equals( "jpg" ) || exportType.equals( "png" ) )
        {
            // With a zip threshold above 1, image output becomes an archive, for example
            // "Sales.png.zip"; otherwise it is just "Sales.png".
            if( zipThreshold > 1 )
            {
                fileNameExp = fileName + "." + exportType + "." + "zip";
            }
            else
            {
                fileNameExp = fileName + "." + exportType;
            }
        }
        else
        {
            fileNameExp = fileName + "." + exportType;
        }
        // Every path that is not returned early ends with exactly one appended extension.
        return fileNameExp;
    }

    /**
     * Listen for selection changes in the format list and show the matching options card.
     */
    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        Object source = e.getSource();
        // Events sent while the selection is still changing are ignored, so each change rewrites
        // the file name once.
        if( !e.getValueIsAdjusting() )
        {
            String reportPath = (String)formatExtensions[formatList.getSelectedIndex()];
            // Rewrites the path's extension to match the new row before the card is switched.
            updateFileExtension( reportPath );

            String key = (String)formatExtensions[formatList.getSelectedIndex()];
            // Only the format list is registered, so this is always true in practice.
            if( source == formatList )
            {
                // The checks run in order and the first match picks the card; svg, xml and
                // anything unlisted get the empty card.
                if( key.equalsIgnoreCase( "pdf" ) )
                {
                    cardLayout.show( cardPanel, "pdfCard" );
                }
                else if( key.equalsIgnoreCase( "csv" ) )
                {
                    cardLayout.show( cardPanel, "csvCard" );
                }
                else if( key.equalsIgnoreCase( "htm" ) )
                {
                    cardLayout.show( cardPanel, "htmlCard" );
                }
                else if( key.equalsIgnoreCase( "rtf" ) )
                {
                    cardLayout.show( cardPanel, "rtfCard" );
                }
                else if( key.equalsIgnoreCase( "xls" ) || key.equalsIgnoreCase( "xlsx" ) || key.equalsIgnoreCase( "ods" ) )
                {
                    cardLayout.show( cardPanel, "xlsCard" );
                }
                else if( key.equalsIgnoreCase( "ps" ) )
                {
                    cardLayout.show( cardPanel, "psCard" );
                }
                else if( key.equalsIgnoreCase( "txt" ) )
                {
                    cardLayout.show( cardPanel, "txtCard" );
                }
                else if( key.equalsIgnoreCase( "jpg" ) || key.equalsIgnoreCase( "png" ) || key.equalsIgnoreCase( "bmp" ) || key.equalsIgnoreCase( "gif" ) )
                {
                    cardLayout.show( cardPanel, "imgCard" );
                }
                else
                {
                    cardLayout.show( cardPanel, "emptyCard" );
                }
            }
        }
    }

    /**
     * Change the file extension to match the currently selected format.
     */
    private void updateFileExtension( String extension )
    {
        // An empty path is left alone. During buildUi this lets the first selection pass without
        // effect until updateFileName fills the field.
        String exportPath = fileNameField.getText();
        if( exportPath != null && exportPath.length() > 0 )
        {
            // Replaces the extension rather than keeping it, so switching formats always changes
            // the ending.
            fileNameField.setText( buildFileName( exportPath, extension, true ) );
        }
    }

    /**
     * Handle the action events.
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        String command = e.getActionCommand();
        if( source == cancelButton )
        {
            finish( true );
        }
        else if( source == browseButton )
        {
            int index = formatList.getSelectedIndex();
            // The chooser opens at whatever the path field holds, even an unfinished path.
            JFileChooser fileChooser = getFileChooser( new File( fileNameField.getText() ) );
            ExportFileFilter exportFileFilter;
            if( formatExtensions[index].equals( "svg" ) )
            {
                // SVG exports end in ".svg.htm", so the chooser filters on "htm" with the label
                // "SVG".
                exportFileFilter = new ExportFileFilter( "htm", "SVG" );
            }
            else
            {
                exportFileFilter = new ExportFileFilter( (String)formatExtensions[index], (String)formatLabels[index] );
            }
            // The chooser is shared, so filters left by earlier formats are removed first.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setFileFilter( exportFileFilter );
            int result = fileChooser.showSaveDialog( parent );
            if( result == JFileChooser.APPROVE_OPTION )
            {
                // The chosen name is completed in keep mode, so a typed extension survives and a
                // missing one is added.
                String newPath = buildFileName( fileChooser.getSelectedFile().getPath().trim(), (String)formatExtensions[index], false );
                fileNameField.setText( newPath );
            }
        }
        else if( source == okButton )
        {
            finish( false );
        }
        else if( source == helpButton || "COMMAND_HELP".equals( command ) )
        {
            int selectedIndex = formatList.getSelectedIndex();
            // The help page id is built from the extension, for example
            // "java-viewer-export-formats.pdf".
            String helpID = "." + (String)formatExtensions[selectedIndex];

            Object formatArg = formatExtensions[selectedIndex];
            // The entries are the literals from the static block, so reference comparison with the
            // same literals matches. SVG and XML use the general page; HTML, spreadsheet and image
            // formats share one page per group.
            if( formatArg == "svg" || formatArg == "xml" )
            {
                helpID = "";
            }
            else if( formatArg == "htm" || formatArg == "html" )
            {
                helpID = ".html";
            }
            else if( formatArg == "ods" || formatArg == "xls" || formatArg == "xlsx" )
            {
                helpID = ".spreadsheet";
            }
            else if( formatArg == "gif" || formatArg == "jpg" || formatArg == "png" || formatArg == "bmp" )
            {
                helpID = ".image";
            }
            viewerContext.showHelp( "java-viewer-export-formats" + helpID, parent );
        }
        else if( source == otherDelimiterRadio )
        {
            // The "other" delimiter allows a custom delimiter and a quote character, but no column
            // widths.
            delimiterOtherField.setEditable( true );
            delimiterOtherField.setEnabled( true );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );
            textDelimiterField.setEditable( true );
            textDelimiterField.setEnabled( true );
        }
        else if( source == tabDelimiterRadio || source == commaDelimiterRadio || source == semicolonDelimiterRadio )
        {
            // The built-in delimiters need no custom text or widths, but still use a quote
            // character.
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );
            textDelimiterField.setEditable( true );
            textDelimiterField.setEnabled( true );
        }
        else if( source == fixedWidthRadio )
        {
            // Fixed width needs the column widths only; quoting and delimiters do not apply.
            colsWidthField.setEditable( true );
            colsWidthField.setEnabled( true );
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );
            textDelimiterField.setEditable( false );
            textDelimiterField.setEnabled( false );
        }
        else if( source == pageBreakOtherRadio )
        {
            // The custom page break text is editable only while its radio is selected.
            pageBreakOtherField.setEditable( true );
            pageBreakOtherField.setEnabled( true );
        }
        else if( source == pageBreakLineRadio || source == pageBreakFormFeedRadio )
        {
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
        }
        else if( source == zoomRadio )
        {
            // Exactly one sizing input is active, matching the selected image size radio.
            zoomCombo.setEnabled( true );
            imageWidthField.setEditable( false );
            imageWidthField.setEnabled( false );
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if( source == imageWidthRadio )
        {
            zoomCombo.setEnabled( false );
            imageWidthField.setEditable( true );
            imageWidthField.setEnabled( true );
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if( source == imageHeightRadio )
        {
            zoomCombo.setEnabled( false );
            imageWidthField.setEditable( false );
            imageWidthField.setEnabled( false );
            imageHeightField.setEditable( true );
            imageHeightField.setEnabled( true );
        }
    }

    //Window interface methods
    @Override
    public void windowClosing( WindowEvent e )
    {
        // Closing the window is treated like Cancel and so sets status 200.
        finish( true );
    }

    /**
     * The remaining WindowListener callbacks are required by the interface and do nothing.
     */
    @Override
    public void windowActivated( WindowEvent e )
    {
    }

    @Override
    public void windowClosed( WindowEvent e )
    {
    }

    @Override
    public void windowDeactivated( WindowEvent e )
    {
    }

    @Override
    public void windowDeiconified( WindowEvent e )
    {
    }

    @Override
    public void windowIconified( WindowEvent e )
    {
    }

    @Override
    public void windowOpened( WindowEvent e )
    {
    }

    /**
     * Card shown for formats without options; it only holds a titled separator.
     */
    private class EmptyCard extends JPanel
    {
        public EmptyCard( ActionListener listener )
        {
            super();
            setBorder( panelBorder );
            setLayout( new GridBagLayout() );
            add( new Spacer( MessageBundle.getMsg( "export.noProperty" ) ), new GridBagConstraints( 0, 0, 5, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * Builds the PDF controls into the dialog's fields and restores them from options. Its item
     * listener keeps PDF/A from being combined with fast web view or encryption.
     */
    private class PdfOptionsPanel extends JPanel implements ItemListener
    {
        /**
         * The order must match finish: index 0 is true, 1 is false and 2 is the server default.
         */
        private final String[] tagsOptions = { MessageBundle.getMsg( "prompt.true" ), MessageBundle.getMsg( "prompt.false" ), MessageBundle.getMsg( "export.serverdefault" ) };

        private JLabel navigationLabel;

        private JLabel userPasswordLabel;

        private JLabel ownerPasswordLabel;

        private JLabel pdfTagsLabel;

        /**
         * The order must match finish: index 0 is bookmarks, 1 is pages and 2 is none.
         */
        private final String[] navigationOptions = { MessageBundle.getMsg( "export.bookmarks" ), MessageBundle.getMsg( "export.pages" ), MessageBundle.getMsg( "export.none" ) };

        public PdfOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            pdfNavigationCombo = new JComboBox( navigationOptions );
            pdfNavigationCombo.setToolTipText( MessageBundle.getMsg( "export.pdfNavigationToolTip" ) );
            pdfNavigationCombo.setMinimumSize( pdfNavigationCombo.getPreferredSize() );
            navigationLabel = new JLabel( MessageBundle.getMsg( "export.pdfNavigationDescription" ) );
            pdfaCheck = new JCheckBox( MessageBundle.getMsg( "export.pdfA" ) );
            pdfaCheck.setName( "Vcb_PdfA" );
            pdfaCheck.addItemListener( this );
            fastWebViewCheck = new JCheckBox( MessageBundle.getMsg( "export.pdfFastWebView" ) );
            fastWebViewCheck.setName( "Vcb_PdfFastWebView" );
            fastWebViewCheck.addItemListener( this );
            pdfEncryptionCheck = new JCheckBox( MessageBundle.getMsg( "export.pdfEncryption" ) );
            pdfEncryptionCheck.setName( "Vcb_PdfEncryption" );
            pdfEncryptionCheck.addItemListener( this );
            userPasswordLabel = new JLabel( MessageBundle.getMsg( "export.pdfEncryption.UserPassword" ) );
            userPasswordLabel.setToolTipText( MessageBundle.getMsg( "export.pdfEncryption.UserPassword.ToolTip" ) );
            userPasswordField = new JPasswordField();
            userPasswordField.setName( "Vpf_UserPassword" );
            userPasswordField.setToolTipText( MessageBundle.getMsg( "export.pdfEncryption.UserPassword.ToolTip" ) );
            ownerPasswordLabel = new JLabel( MessageBundle.getMsg( "export.pdfEncryption.OwnerPassword" ) );
            ownerPasswordLabel.setToolTipText( MessageBundle.getMsg( "export.pdfEncryption.OwnerPassword.ToolTip" ) );
            ownerPasswordField = new JPasswordField();
            ownerPasswordField.setName( "Vpf_OwnerPassword" );
            ownerPasswordField.setToolTipText( MessageBundle.getMsg( "export.pdfEncryption.OwnerPassword.ToolTip" ) );

            pdfTagsLabel = new JLabel( MessageBundle.getMsg( "export.pdfTagsDescription" ) );
            pdfTagsCombo = new JComboBox( tagsOptions );
            pdfTagsCombo.setToolTipText( MessageBundle.getMsg( "export.pdfTagsToolTip" ) );
            pdfTagsCombo.setMinimumSize( pdfTagsCombo.getPreferredSize() );

            // A missing option makes parseInt throw NumberFormatException, so the combo keeps
            // index 2.
            int selectedIndex = 2;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "navview" ) );
            }
            catch( NumberFormatException e )
            {
            }
            pdfNavigationCombo.setSelectedIndex( selectedIndex );

            selectedIndex = 2;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "pdftags" ) );
            }
            catch( NumberFormatException e )
            {
            }
            pdfTagsCombo.setSelectedIndex( selectedIndex );

            // The start-up enabled states follow the same rules as itemStateChanged.
            boolean pdfa = new Boolean( options.getProperty( "pdfa", "false" ) ).booleanValue();
            boolean fastWebView = new Boolean( options.getProperty( "fastwebview", "false" ) ).booleanValue();
            boolean pdfEncryption = new Boolean( options.getProperty( "pdfencryption", "false" ) ).booleanValue();
            pdfaCheck.setSelected( pdfa );
            // Disables PDF/A when stored settings already use fast web view or encryption.
            if( pdfa == false && ( fastWebView || pdfEncryption ) )
            {
                pdfaCheck.setEnabled( false );
            }
            fastWebViewCheck.setSelected( fastWebView );
            // Disables fast web view when PDF/A is stored and fast web view is not.
            if( fastWebView == false && pdfa )
            {
                fastWebViewCheck.setEnabled( false );
            }
            pdfEncryptionCheck.setSelected( pdfEncryption );
            // Disables encryption when PDF/A is stored and encryption is not.
            if( pdfEncryption == false && pdfa )
            {
                pdfEncryptionCheck.setEnabled( false );
            }
            userPasswordLabel.setEnabled( pdfEncryption );
            userPasswordField.setEnabled( pdfEncryption );
            if( pdfEncryption )
            {
                // Remembered passwords are only restored when encryption was on at the last
                // export.
                userPasswordField.setText( options.getProperty( "upass" ) );
            }
            ownerPasswordLabel.setEnabled( pdfEncryption );
            ownerPasswordField.setEnabled( pdfEncryption );
            if( pdfEncryption )
            {
                ownerPasswordField.setText( options.getProperty( "opass" ) );
            }

            // Rows 0 to 11 hold titled sections for navigation, PDF/A, fast web view, encryption
            // with two password rows, and tags.
            add( new Spacer( MessageBundle.getMsg( "export.pdfNavigation" ) ), new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfNavigationCombo, new GridBagConstraints( 0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( navigationLabel, new GridBagConstraints( 1, 1, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 14, 10, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.pdfa-titel" ) ), new GridBagConstraints( 0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfaCheck, new GridBagConstraints( 0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.pdfFastWebView-titel" ) ), new GridBagConstraints( 0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( fastWebViewCheck, new GridBagConstraints( 0, 5, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.pdfEncryption.Titel" ) ), new GridBagConstraints( 0, 6, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfEncryptionCheck, new GridBagConstraints( 0, 7, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( userPasswordLabel, new GridBagConstraints( 0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 21, 0, 0 ), 0, 0 ) );
            add( userPasswordField, new GridBagConstraints( 2, 8, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( ownerPasswordLabel, new GridBagConstraints( 0, 9, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 12, 21, 0, 0 ), 0, 0 ) );
            add( ownerPasswordField, new GridBagConstraints( 2, 9, 4, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );

            add( new Spacer( MessageBundle.getMsg( "export.pdfTags" ) ), new GridBagConstraints( 0, 10, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( pdfTagsCombo, new GridBagConstraints( 0, 11, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( pdfTagsLabel, new GridBagConstraints( 1, 11, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 14, 10, 0, 0 ), 0, 0 ) );
        }

        @Override
        public void itemStateChanged( ItemEvent e )
        {
            // Turning encryption on enables the password fields and blocks PDF/A; turning it off
            // reverses both.
            if( e.getSource() == pdfEncryptionCheck )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    ownerPasswordLabel.setEnabled( true );
                    ownerPasswordField.setEnabled( true );
                    userPasswordLabel.setEnabled( true );
                    userPasswordField.setEnabled( true );
                    pdfaCheck.setEnabled( false );
                }
                else
                {
                    ownerPasswordLabel.setEnabled( false );
                    ownerPasswordField.setEnabled( false );
                    userPasswordLabel.setEnabled( false );
                    userPasswordField.setEnabled( false );
                    pdfaCheck.setEnabled( true );
                }
            }
            else if( e.getSource() == pdfaCheck )
            {
                // PDF/A blocks both encryption and fast web view while it is checked.
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    pdfEncryptionCheck.setEnabled( false );
                    fastWebViewCheck.setEnabled( false );
                }
                else
                {
                    pdfEncryptionCheck.setEnabled( true );
                    fastWebViewCheck.setEnabled( true );
                }
            }
            else if( e.getSource() == fastWebViewCheck )
            {
                // Unchecking fast web view re-enables PDF/A only if encryption is also off.
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    pdfaCheck.setEnabled( false );
                }
                else if( pdfEncryptionCheck.isSelected() == false )
                {
                    pdfaCheck.setEnabled( true );
                }
            }
        }
    }

    /**
     * Builds the CSV delimiter, quote, encoding and data-only controls and restores them from
     * options.
     */
    private class CsvOptionsPanel extends JPanel implements ItemListener
    {
        private ButtonGroup delimiterGroup;

        public CsvOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            commaDelimiterRadio = new JRadioButton( MessageBundle.getMsg( "export.comma" ) );
            commaDelimiterRadio.setName( "Vrb_DelimiterComma" );
            commaDelimiterRadio.setSelected( true );
            // The radios report to the dialog's actionPerformed, which enables and disables the
            // related text fields.
            commaDelimiterRadio.addActionListener( listener );

            semicolonDelimiterRadio = new JRadioButton( MessageBundle.getMsg( "export.semicolon" ) );
            semicolonDelimiterRadio.setName( "Vrb_DelimiterSemicolon" );
            semicolonDelimiterRadio.addActionListener( listener );

            tabDelimiterRadio = new JRadioButton( MessageBundle.getMsg( "export.tab" ) );
            tabDelimiterRadio.setName( "Vrb_DelimiterTab" );
            tabDelimiterRadio.addActionListener( listener );

            otherDelimiterRadio = new JRadioButton( MessageBundle.getMsg( "export.other" ) );
            otherDelimiterRadio.setName( "Vrb_DelimiterOther" );
            otherDelimiterRadio.addActionListener( listener );

            fixedWidthRadio = new JRadioButton( MessageBundle.getMsg( "export.colswidth" ) );
            fixedWidthRadio.setName( "Vrb_DelimiterFixedWidth" );
            fixedWidthRadio.addActionListener( listener );

            // The group keeps exactly one delimiter radio selected.
            delimiterGroup = new ButtonGroup();
            delimiterGroup.add( commaDelimiterRadio );
            delimiterGroup.add( semicolonDelimiterRadio );
            delimiterGroup.add( tabDelimiterRadio );
            delimiterGroup.add( otherDelimiterRadio );
            delimiterGroup.add( fixedWidthRadio );

            delimiterOtherField = new JTextField();
            delimiterOtherField.setName( "Vtf_DelimiterOther" );
            delimiterOtherField.setColumns( 2 );
            delimiterOtherField.setEditable( false );
            delimiterOtherField.setEnabled( false );

            // The quote character defaults to a double quote when none is remembered.
            textDelimiterField = new JTextField( options.getProperty( "quotechar", "\"" ) );
            textDelimiterField.setName( "Vtf_TextDelimiter" );
            textDelimiterField.setColumns( 2 );
            textDelimiterField.setMinimumSize( textDelimiterField.getPreferredSize() );

            codepageCsvField = new JTextField();
            codepageCsvField.setName( "Vtf_CodepageCsv" );
            codepageCsvField.setColumns( 8 );
            // Defaults to the encoding of a writer on standard output, that is, the platform
            // default.
            codepageCsvField.setText( options.getProperty( "encoding", ( new OutputStreamWriter( System.out ) ).getEncoding() ) );
            codepageCsvField.setMinimumSize( codepageCsvField.getPreferredSize() );

            colsWidthField = new JTextField();
            colsWidthField.setName( "Vtf_ColsWidthCsv" );
            colsWidthField.setColumns( 18 );
            colsWidthField.setMinimumSize( colsWidthField.getPreferredSize() );
            colsWidthField.setEditable( false );
            colsWidthField.setEnabled( false );

            // Restores by the stored component name, defaulting to comma. Any other stored value
            // selects "other" and shows the remembered custom delimiter.
            String delimiter = options.getProperty( "delimiter", "Vrb_DelimiterComma" );
            if( delimiter.equals( "Vrb_DelimiterComma" ) )
            {
                commaDelimiterRadio.setSelected( true );
            }
            else if( delimiter.equals( "Vrb_DelimiterSemicolon" ) )
            {
                semicolonDelimiterRadio.setSelected( true );
            }
            else if( delimiter.equals( "Vrb_DelimiterTab" ) )
            {
                tabDelimiterRadio.setSelected( true );
            }
            else if( delimiter.equals( "Vrb_DelimiterFixedWidth" ) )
            {
                // Fixed width also restores the widths and sets the field states that
                // actionPerformed would set.
                fixedWidthRadio.setSelected( true );
                colsWidthField.setText( options.getProperty( "colswidth" ) );
                colsWidthField.setEditable( true );
                colsWidthField.setEnabled( true );
                textDelimiterField.setEditable( false );
                textDelimiterField.setEnabled( false );
            }
            else
            {
                otherDelimiterRadio.setSelected( true );
                delimiterOtherField.setText( options.getProperty( "delimiter_other" ) );
                delimiterOtherField.setEditable( true );
                delimiterOtherField.setEnabled( true );
            }
            delimiterOtherField.setMinimumSize( delimiterOtherField.getPreferredSize() );

            // Column names only matter for data-only output, so that box is enabled only then.
            boolean dataOnly = new Boolean( options.getProperty( "data_only", "false" ) ).booleanValue();
            csvDataOnlyCheck = new JCheckBox( MessageBundle.getMsg( "export.csvDataOnly" ) );
            csvDataOnlyCheck.setName( "Vcb_CsvDataOnly" );
            csvDataOnlyCheck.setSelected( dataOnly );
            csvDataOnlyCheck.addItemListener( this );
            csvColumnNamesCheck = new JCheckBox( MessageBundle.getMsg( "export.csvDataColumnNames" ) );
            csvColumnNamesCheck.setName( "Vcb_CsvData_ColumnNames" );
            csvColumnNamesCheck.setSelected( new Boolean( options.getProperty( "data_with_columnNames", "true" ) ).booleanValue() );
            csvColumnNamesCheck.setEnabled( dataOnly );

            // Row 1 holds the delimiter radios and the custom field, and row 2 fixed width with
            // its width field.
            add( new Spacer( MessageBundle.getMsg( "export.delimiter" ) ), new GridBagConstraints( 0, 0, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( commaDelimiterRadio, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 10 ), 0, 0 ) );
            add( semicolonDelimiterRadio, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
            add( tabDelimiterRadio, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
            add( otherDelimiterRadio, new GridBagConstraints( 3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( delimiterOtherField, new GridBagConstraints( 4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( fixedWidthRadio, new GridBagConstraints( 0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( colsWidthField, new GridBagConstraints( 4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

            add( new Spacer( MessageBundle.getMsg( "export.quotechar" ) ), new GridBagConstraints( 0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( textDelimiterField, new GridBagConstraints( 0, 4, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.codepage" ) ), new GridBagConstraints( 0, 5, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( codepageCsvField, new GridBagConstraints( 0, 6, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.data_only" ) ), new GridBagConstraints( 0, 7, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( csvDataOnlyCheck, new GridBagConstraints( 0, 8, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 11, 0, 0 ), 0, 0 ) );
            add( csvColumnNamesCheck, new GridBagConstraints( 0, 9, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 21, 0, 0 ), 0, 0 ) );
        }

        @Override
        public void itemStateChanged( ItemEvent e )
        {
            // Keeps the column names box usable only while data-only is checked.
            if( e.getSource() == csvDataOnlyCheck )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    csvColumnNamesCheck.setEnabled( true );
                }
                else
                {
                    csvColumnNamesCheck.setEnabled( false );
                }
            }
        }
    }

    /**
     * Builds the HTML layout boxes; combining header and footer is only possible when multiple
     * pages are off.
     */
    private class HtmlOptionsPanel extends JPanel implements ItemListener
    {
        public HtmlOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            multiplePagesCheck = new JCheckBox( MessageBundle.getMsg( "export.multiplePages" ) );
            multiplePagesCheck.setName( "Vcb_MultiplePages" );
            multiplePagesCheck.addItemListener( this );
            concatHeaderFooterCheck = new JCheckBox( MessageBundle.getMsg( "export.concatHeaderFooter" ) );
            concatHeaderFooterCheck.setName( "Vcb_ConcatHF" );

            add( new Spacer( MessageBundle.getMsg( "export.layout" ) ), new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( multiplePagesCheck, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( concatHeaderFooterCheck, new GridBagConstraints( 0, 2, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 20, 0, 0 ), 0, 0 ) );

            // Multiple pages default to on, which starts with the concatenation box disabled.
            boolean multiplePages = new Boolean( options.getProperty( "multiplePages", "true" ) ).booleanValue();
            multiplePagesCheck.setSelected( multiplePages );
            concatHeaderFooterCheck.setSelected( new Boolean( options.getProperty( "concatHF", "false" ) ).booleanValue() );
            concatHeaderFooterCheck.setEnabled( !multiplePages );
        }

        @Override
        public void itemStateChanged( ItemEvent e )
        {
            if( e.getSource() == multiplePagesCheck )
            {
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    // Turning multiple pages on also unchecks concatenation, so finish never sees
                    // both.
                    concatHeaderFooterCheck.setSelected( false );
                    concatHeaderFooterCheck.setEnabled( false );
                }
                else
                {
                    concatHeaderFooterCheck.setEnabled( true );
                }
            }
        }

    }

    /**
     * Single checkbox for editable RTF output, restored from the "editable" option.
     */
    private class RtfOptionsPanel extends JPanel
    {
        public RtfOptionsPanel( ActionListener listener )
        {

            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );
            editableRtfCheck = new JCheckBox( MessageBundle.getMsg( "export.editable.checkbox" ) );
            editableRtfCheck.setName( "Vcb_EditableRTF" );

            add( new Spacer( MessageBundle.getMsg( "export.editable.label" ) ), new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( editableRtfCheck, new GridBagConstraints( 0, 1, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );

            boolean editable = new Boolean( options.getProperty( "editable", "false" ) ).booleanValue();
            editableRtfCheck.setSelected( editable );
        }
    }

    /**
     * Builds the spreadsheet controls shared by xls, xlsx and ods and restores their indexes from
     * options.
     */
    private class XlsOptionsPanel extends JPanel
    {
        private JLabel groupLevelLabel;

        private JLabel cellTruncateLabel;

        private JLabel cellDistributionLabel;

        /**
         * The order must match finish: index 0 is yes, 1 is no and 2 is the server default.
         */
        private final String[] truncateOptions = { MessageBundle.getMsg( "yes" ), MessageBundle.getMsg( "no" ), MessageBundle.getMsg( "export.serverdefault" ) };

        /**
         * The order must match the celldistribution switch in finish, with the server default last
         * at index 6.
         */
        private final String[] distributionOptions = { MessageBundle.getMsg( "export.staticlayout" ), MessageBundle.getMsg( "export.oneline" ), MessageBundle.getMsg( "export.linebreak" ), MessageBundle.getMsg( "export.multicells" ), MessageBundle.getMsg( "export.mergecells" ), MessageBundle.getMsg( "export.singlecell" ), MessageBundle.getMsg( "export.serverdefault" ) };

        /**
         * The index equals the level, so the selected index is exported as the group level.
         */
        private final String[] groupLevelOptions = { "0", "1", "2", "3", "4", "5", "6", "7" };

        public XlsOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            cellDistributionLabel = new JLabel( MessageBundle.getMsg( "export.cellDistribution" ) );
            cellDistributionLabel.setToolTipText( MessageBundle.getMsg( "export.cellDistributionToolTip" ) );
            cellDistributionCombo = new JComboBox( distributionOptions );
            cellDistributionCombo.setToolTipText( MessageBundle.getMsg( "export.cellDistributionToolTip" ) );
            cellDistributionCombo.setMinimumSize( cellDistributionCombo.getPreferredSize() );
            cellTruncateLabel = new JLabel( MessageBundle.getMsg( "export.cellTruncatingBehaviour" ) );
            cellTruncateLabel.setToolTipText( MessageBundle.getMsg( "export.cellTruncatingBehaviourToolTip" ) );
            cellTruncateCombo = new JComboBox( truncateOptions );
            cellTruncateCombo.setToolTipText( MessageBundle.getMsg( "export.cellTruncatingBehaviourToolTip" ) );
            // Both combos copy the distribution combo's size so they line up.
            cellTruncateCombo.setPreferredSize( cellDistributionCombo.getPreferredSize() );
            groupLevelLabel = new JLabel( MessageBundle.getMsg( "export.groupLevels" ) );
            groupLevelLabel.setToolTipText( MessageBundle.getMsg( "export.groupLevelsToolTip" ) );
            firstGroupAsSheetsCheck = new JCheckBox( MessageBundle.getMsg( "export.firstGroupAsSheets" ) );
            firstGroupAsSheetsCheck.setToolTipText( MessageBundle.getMsg( "export.firstGroupAsSheetsToolTip" ) );
            firstGroupAsSheetsCheck.setName( "Vcb_FirstGroupAsSheets" );
            groupLevelCombo = new JComboBox( groupLevelOptions );
            groupLevelCombo.setToolTipText( MessageBundle.getMsg( "export.groupLevelsToolTip" ) );
            groupLevelCombo.setPreferredSize( cellDistributionCombo.getPreferredSize() );

            // Missing options fall back to the server default entries, 2 and 6, and to group level
            // 0.
            int selectedIndex = 2;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "celltruncate" ) );
            }
            catch( NumberFormatException e )
            {
            }
            cellTruncateCombo.setSelectedIndex( selectedIndex );

            selectedIndex = 6;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "celldistribution" ) );
            }
            catch( NumberFormatException e )
            {
            }
            cellDistributionCombo.setSelectedIndex( selectedIndex );

            firstGroupAsSheetsCheck.setSelected( new Boolean( options.getProperty( "firstGroupAsSheets", "false" ) ).booleanValue() );

            selectedIndex = 0;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "groupLevelIndex" ) );
            }
            catch( NumberFormatException e )
            {
            }
            groupLevelCombo.setSelectedIndex( selectedIndex );

            add( new Spacer( MessageBundle.getMsg( "export.layout" ) ), new GridBagConstraints( 0, 2, 7, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( cellTruncateLabel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( cellTruncateCombo, new GridBagConstraints( 4, 3, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( cellDistributionLabel, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( cellDistributionCombo, new GridBagConstraints( 4, 4, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( firstGroupAsSheetsCheck, new GridBagConstraints( 0, 5, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.outline" ) ), new GridBagConstraints( 0, 6, 7, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( groupLevelLabel, new GridBagConstraints( 0, 7, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 13, 10, 0, 5 ), 0, 0 ) );
            add( groupLevelCombo, new GridBagConstraints( 4, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * Builds the three PostScript level radios, which are stored in static fields.
     */
    private class PsOptionsPanel extends JPanel
    {
        private ButtonGroup psLevelGroup;

        public PsOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            psLevel1Radio = new JRadioButton( MessageBundle.getMsg( "export.psLevel1" ) );
            psLevel1Radio.setName( "Vrb_PsLevel1" );
            psLevel2Radio = new JRadioButton( MessageBundle.getMsg( "export.psLevel2" ) );
            psLevel2Radio.setName( "Vrb_PsLevel2" );
            psLevel3Radio = new JRadioButton( MessageBundle.getMsg( "export.psLevel3" ) );
            psLevel3Radio.setName( "Vrb_PsLevel3" );

            // Stored levels other than 1 or 2, including non-numbers, select level 3.
            int level = 3;
            try
            {
                level = Integer.parseInt( options.getProperty( "level", "3" ) );
            }
            catch( NumberFormatException nfe )
            {
            }
            switch( level )
            {
                case 1:
                    psLevel1Radio.setSelected( true );
                    break;
                case 2:
                    psLevel2Radio.setSelected( true );
                    break;
                default:
                    psLevel3Radio.setSelected( true );
                    break;
            }

            // The group is set up after the preselection; the ButtonGroup still enforces a single
            // selected radio from then on.
            psLevelGroup = new ButtonGroup();
            psLevelGroup.add( psLevel1Radio );
            psLevelGroup.add( psLevel2Radio );
            psLevelGroup.add( psLevel3Radio );

            add( new Spacer( MessageBundle.getMsg( "export.psLevel" ) ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( psLevel1Radio, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( psLevel2Radio, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
            add( psLevel3Radio, new GridBagConstraints( 0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * Builds the text export controls for newline style, page break and encoding.
     */
    private class TxtOptionsPanel extends JPanel
    {
        private ButtonGroup newlineGroup;

        /**
         * The order must match finish: Windows CR LF, Mac OS CR and Unix LF.
         */
        private final String[] newlineOptions = { "Windows", "Mac OS", "Unix" };

        public TxtOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            newlineCombo = new JComboBox( newlineOptions );
            newlineCombo.setMinimumSize( newlineCombo.getPreferredSize() );
            // -1 marks no valid stored index, which triggers a guess from the operating system
            // name.
            int selectedIndex = -1;
            try
            {
                selectedIndex = Integer.parseInt( options.getProperty( "newline" ) );
            }
            catch( NumberFormatException e )
            {
            }
            if( selectedIndex != -1 )
            {
                newlineCombo.setSelectedIndex( selectedIndex );
            }
            else
            {
                String osName = "";
                try
                {
                    // A null property or a security exception is caught, and Windows is assumed.
                    osName = System.getProperty( "os.name" ).toLowerCase();
                }
                catch( Throwable t )
                {
                    //If the OS name cannot be read, assume Windows with a \r\n delimiter.
                    osName = "win";
                }
                // The name is lower-cased first, so "Windows 10" matches "win" and "Mac OS X"
                // matches "mac"; anything else gets LF.
                if( osName.indexOf( "win" ) != -1 )
                {
                    newlineCombo.setSelectedIndex( 0 );
                }
                else if( osName.indexOf( "mac" ) != -1 )
                {
                    newlineCombo.setSelectedIndex( 1 );
                }
                else
                { //Assume that the other case is a Unix-like file separator.
                    newlineCombo.setSelectedIndex( 2 );
                }
            }

            pageBreakLineRadio = new JRadioButton( MessageBundle.getMsg( "export.pageBreak_Line" ) );
            pageBreakLineRadio.setName( "Vrb_PageBreakLine" );
            // The page break radios report to the dialog's actionPerformed, which toggles the
            // custom field.
            pageBreakLineRadio.addActionListener( listener );
            pageBreakFormFeedRadio = new JRadioButton( MessageBundle.getMsg( "export.pageBreak_StrgL" ) );
            pageBreakFormFeedRadio.setName( "Vrb_PageBreakStrgL" );
            pageBreakFormFeedRadio.addActionListener( listener );
            pageBreakOtherRadio = new JRadioButton( MessageBundle.getMsg( "export.other" ) );
            pageBreakOtherRadio.setName( "Vrb_PageBreakOther" );
            pageBreakOtherRadio.addActionListener( listener );

            // One group for the three page break radios, so only one can be selected.
            newlineGroup = new ButtonGroup();
            newlineGroup.add( pageBreakLineRadio );
            newlineGroup.add( pageBreakFormFeedRadio );
            newlineGroup.add( pageBreakOtherRadio );

            pageBreakOtherField = new JTextField();
            pageBreakOtherField.setName( "Vtf_PageBreakOther" );
            pageBreakOtherField.setColumns( 10 );
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
            pageBreakOtherField.setMinimumSize( pageBreakOtherField.getPreferredSize() );

            int pagebreak = 0;
            try
            {
                pagebreak = Integer.parseInt( options.getProperty( "pagebreak", "0" ) );
            }
            catch( NumberFormatException nfe )
            {
            }
            // 1 is form feed, 2 is custom text, and anything else is one line.
            switch( pagebreak )
            {
                case 1:
                    pageBreakFormFeedRadio.setSelected( true );
                    break;
                case 2:
                    pageBreakOtherRadio.setSelected( true );
                    pageBreakOtherField.setText( options.getProperty( "pagebreak_Other", "" ) );
                    pageBreakOtherField.setEditable( true );
                    pageBreakOtherField.setEnabled( true );
                    break;
                default:
                    pageBreakLineRadio.setSelected( true );
                    break;
            }

            // create codepage combobox field
            // all available code pages on this JRE installation
            Set charsetsSet = new HashSet();
            for( Iterator iter = Charset.availableCharsets().entrySet().iterator(); iter.hasNext(); )
            {
                Charset charset = (Charset)( (Map.Entry)iter.next() ).getValue();
                charsetsSet.add( charset.displayName() );
                charsetsSet.addAll( charset.aliases() );
            }
            String[] charsets = (String[])charsetsSet.toArray( new String[charsetsSet.size()] );
            // Sorted ignoring case so the list reads alphabetically.
            Arrays.sort( charsets, String.CASE_INSENSITIVE_ORDER );
            codepageCombo = new JComboBox( charsets );
            // The AutoCompleteComboBox is attached to the combo for typing support; the reference
            // itself is not kept.
            new AutoCompleteComboBox( codepageCombo );
            codepageCombo.setName( "Vtf_Codepage" );
            // Preselects the remembered encoding, or the platform default when none is stored.
            codepageCombo.setSelectedItem( options.getProperty( "encoding", ( new OutputStreamWriter( System.out ) ).getEncoding() ) );
            codepageCombo.setMinimumSize( codepageCombo.getPreferredSize() );

            add( new Spacer( MessageBundle.getMsg( "export.newline" ) ), new GridBagConstraints( 0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 7, 0, 0, 0 ), 0, 0 ) );
            add( newlineCombo, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.pagebreak" ) ), new GridBagConstraints( 0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( pageBreakLineRadio, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakFormFeedRadio, new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakOtherRadio, new GridBagConstraints( 2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( pageBreakOtherField, new GridBagConstraints( 3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.codepage" ) ), new GridBagConstraints( 0, 4, 4, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( codepageCombo, new GridBagConstraints( 0, 5, 4, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );

        }
    }

    /**
     * Builds the image size choice (zoom, width or height) and the background field, and restores
     * them from options.
     */
    private class ImageOptionsPanel extends JPanel
    {
        private ButtonGroup imageSizeGroup;

        public ImageOptionsPanel( ActionListener listener )
        {
            super();
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            zoomRadio = new JRadioButton( MessageBundle.getMsg( "export.zoom_" ) );
            zoomRadio.setName( "Vrb_Zoom" );
            zoomRadio.addActionListener( listener );
            imageWidthRadio = new JRadioButton( MessageBundle.getMsg( "export.imagewidth_" ) );
            imageWidthRadio.setName( "Vrb_ImageWidth" );
            imageWidthRadio.addActionListener( listener );
            imageHeightRadio = new JRadioButton( MessageBundle.getMsg( "export.imageheight_" ) );
            imageHeightRadio.setName( "Vrb_ImageHeight" );
            imageHeightRadio.addActionListener( listener );

            imageSizeGroup = new ButtonGroup();
            imageSizeGroup.add( zoomRadio );
            imageSizeGroup.add( imageWidthRadio );
            imageSizeGroup.add( imageHeightRadio );

            // Every entry ends with '%', which finish relies on when it strips the last character.
            String[] zoom = { "200%", "150%", "100%", "75%", "50%", "25%", "10%" };
            zoomCombo = new JComboBox( zoom );
            zoomCombo.setName( "Vcb_Zoom" );
            zoomCombo.setToolTipText( MessageBundle.getMsg( "export.zoomToolTip" ) );
            zoomCombo.setEnabled( false );
            imageWidthField = new JTextField();
            imageWidthField.setName( "Vtf_Width" );
            imageWidthField.setToolTipText( MessageBundle.getMsg( "export.imagewidthToolTip" ) );
            imageWidthField.setEnabled( false );
            imageWidthField.setMinimumSize( zoomCombo.getPreferredSize() );
            imageHeightField = new JTextField();
            imageHeightField.setName( "Vtf_Height" );
            imageHeightField.setToolTipText( MessageBundle.getMsg( "export.imageheightToolTip" ) );
            imageHeightField.setColumns( 10 );
            imageHeightField.setEnabled( false );
            imageHeightField.setMinimumSize( imageHeightField.getPreferredSize() );

            int imageSize = 0;
            try
            {
                imageSize = Integer.parseInt( options.getProperty( "imagesize", "0" ) );
            }
            catch( NumberFormatException nfe )
            {
            }
            // The stored imagesize picks the radio: 1 is width, 2 is height, and anything else is
            // zoom at the remembered value or 100%.
            switch( imageSize )
            {
                case 1:
                    imageWidthRadio.setSelected( true );
                    imageWidthField.setText( options.getProperty( "width", "" ) );
                    imageWidthField.setEnabled( true );
                    break;
                case 2:
                    imageHeightRadio.setSelected( true );
                    imageHeightField.setText( options.getProperty( "height", "" ) );
                    imageHeightField.setEnabled( true );
                    break;
                default:
                    zoomRadio.setSelected( true );
                    zoomCombo.setSelectedItem( options.getProperty( "zoom", "100%" ) );
                    zoomCombo.setEnabled( true );
                    break;
            }
            backgroundField = new JTextField();
            backgroundField.setName( "Vtf_Background" );
            backgroundField.setToolTipText( MessageBundle.getMsg( "export.backgroundToolTip" ) );
            backgroundField.setColumns( 10 );
            // A missing option gives null text, which leaves the field empty.
            backgroundField.setText( options.getProperty( "background" ) );
            backgroundField.setMinimumSize( backgroundField.getPreferredSize() );

            // Each size radio shares a row with its input; the background field sits in its own
            // titled section below.
            add( new Spacer( MessageBundle.getMsg( "export.imagesize" ) ), new GridBagConstraints( 0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( zoomRadio, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( zoomCombo, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( imageWidthRadio, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( imageWidthField, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( imageHeightRadio, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 0, 0 ), 0, 0 ) );
            add( imageHeightField, new GridBagConstraints( 1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( new JLabel(), new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( new Spacer( MessageBundle.getMsg( "export.background" ) ), new GridBagConstraints( 0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            add( backgroundField, new GridBagConstraints( 0, 5, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 10, 14, 0, 0 ), 0, 0 ) );
        }
    }

    /**
     * Scroll pane without borders, so cards look flat inside cardPanel yet still scroll when
     * taller than the space.
     */
    private class BorderlessScrollPane extends JScrollPane
    {

        public BorderlessScrollPane( Component component )
        {
            super( component );

            // Both the outer border and the viewport border are removed.
            setBorder( null );
            setViewportBorder( null );
        }

    }

    /**
     * Fills the static format tables once per class load. List rows follow this order when all
     * formats are shown or when a report restricts them.
     */
    static
    {
        knownExtensions.add( "pdf" );
        knownExtensions.add( "htm" );
        knownExtensions.add( "ps" );
        knownExtensions.add( "rtf" );
        knownExtensions.add( "xls" );
        knownExtensions.add( "xlsx" );
        knownExtensions.add( "ods" );
        knownExtensions.add( "csv" );
        knownExtensions.add( "txt" );
        knownExtensions.add( "xml" );
        knownExtensions.add( "svg" );
        knownExtensions.add( "jpg" );
        knownExtensions.add( "png" );
        knownExtensions.add( "bmp" );
        knownExtensions.add( "gif" );
        // "html", the ps level endings and "zip" have no label. They are never offered as formats
        // and only let buildFileName recognise and replace those endings.
        knownExtensions.add( "html" );
        knownExtensions.add( "ps1" );
        knownExtensions.add( "ps2" );
        knownExtensions.add( "ps3" );
        knownExtensions.add( "zip" );

        // The fifteen labels match the first fifteen extensions above, position by position.
        formatNames = new ArrayList<>();
        formatNames.add( "Adobe PDF" );
        formatNames.add( "HTML" );
        formatNames.add( "PostScript" );
        formatNames.add( "RTF (Rich Text Format)" );
        formatNames.add( "Excel Spreadsheet (XLS)" );
        formatNames.add( "Excel Spreadsheet (XLSX)" );
        formatNames.add( "Open Document Spreadsheet" );
        formatNames.add( "CSV (Comma-Separated Values)" );
        formatNames.add( "Text" );
        formatNames.add( "XML" );
        formatNames.add( "SVG" );
        formatNames.add( "JPEG" );
        formatNames.add( "PNG" );
        formatNames.add( "BMP" );
        formatNames.add( "GIF" );
    }

}
