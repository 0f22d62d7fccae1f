/*
 * Shows a modal Swing dialog where the user picks a report export format, a target file and the
 * options for that format, and turns those choices into a Properties map for the caller.
 * Construction filters the format list against the report's allowed export items and builds a
 * CardLayout of option panels and the Save-As field, restoring every control from the caller's
 * settings. Selecting a format switches the option card and rewrites the file extension. OK,
 * Enter, Cancel, Escape and closing the window all end in finish, which validates, asks before
 * overwriting, writes result properties and settings, sets the status and disposes. Callers show
 * the dialog and then read getStatus and getResultProperties; the format arrays and PostScript
 * radios are static, so each new dialog overwrites what the previous one left there.
 */
package com.inet.viewer.exportdlg;

import com.inet.viewer.ViewerContext;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.ReportProperties2;
import com.inet.viewer.PromptFactory;
import com.inet.viewer.i18n.Messages;
import com.inet.viewer.widgets.LabelPanel;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.JarURLConnection;
import java.net.URL;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog to choose the export format, the export file and the format specific options.
 */
public class ExportDialog extends JDialog implements ActionListener, KeyListener, WindowListener, ListSelectionListener
{
    /**
     * Owner given to the constructor, either a Frame or a Dialog; used to centre this dialog and
     * as the parent of every message, confirm and file chooser dialog opened from here.
     */
    private final Component parentComponent;

    /**
     * Report properties; when null the default file name falls back to "Report1" and filterFormats
     * offers every labelled format.
     */
    private final ReportProperties2 document;

    /**
     * Directory used for the initial file name when no save path preference is stored; if it names
     * a file rather than a directory, updateFileName uses its parent directory.
     */
    private final String defaultSavePath;

    /**
     * Used only by the help button, to open the help page or to report an IOException while
     * building its location.
     */
    private final ViewerContext viewerContext;

    /**
     * Filled by finish on a confirmed export and cleared at the start of every confirm attempt;
     * its contents only describe a real export when getStatus returns 100.
     */
    private Properties resultProperties = new Properties();

    /**
     * Created on the first browse and shared by every dialog instance, so the chooser title is set
     * only once.
     */
    private static JFileChooser fileChooser = null;

    /**
     * Stays 0 until finish completes; finish sets 100 for a confirmed export and 200 for cancel.
     */
    private int status;

    /**
     * Every known extension; the first thirteen pair by index with formatLabels, while the
     * trailing ones (html, ps1, ps2, ps3) have no label, so filterFormats never offers them and
     * they count only in withExtension's known-extension test.
     */
    private static ArrayList formatExtensions = new ArrayList();

    /**
     * Display names in the same order as the first thirteen entries of formatExtensions; the
     * shared index is what links a label to its extension.
     */
    private static ArrayList formatLabels;

    /**
     * Extensions of the formats this dialog offers, rebuilt by filterFormats; position i belongs
     * to list row i, and the handlers read it with formatList.getSelectedIndex().
     */
    private static Object[] extensionValues;

    /**
     * Labels shown in formatList, parallel to extensionValues and always cut to the same length by
     * filterFormats.
     */
    private static Object[] labelValues;

    /**
     * Ten-pixel margin on all sides of the format list's scroll pane.
     */
    private final static EmptyBorder contentBorder;

    /**
     * Ten-pixel bottom and right margin shared by every option card and the Save-As panel, so they
     * line up.
     */
    private final static EmptyBorder panelBorder;

    private JButton okButton;

    private JButton cancelButton;

    private JButton helpButton;

    private JLabel saveAsLabel;
    
    private JTextField fileNameField;
    
    private JButton browseButton;
    
    private JCheckBox inApplicationCheckBox;
    
    /**
     * Holds one card per format group; cardLayout shows one of them by the names registered in
     * buildUi and chosen in valueChanged.
     */
    private JPanel cardPanel;
    
    private CardLayout cardLayout = new CardLayout();

    /**
     * Rows are labelValues; its selected index is the key into extensionValues everywhere in this
     * class.
     */
    private JList formatList;

    /**
     * The five delimiter radios store their component name, not their text, under the settings key
     * "delimiter", and CsvOptionsPanel matches those names when restoring.
     */
    private JRadioButton csvOtherRadio;
    
    private JRadioButton csvTabRadio;
    
    private JRadioButton csvCommaRadio;
    
    private JRadioButton csvSemicolonRadio;

    private JRadioButton csvFixedWidthRadio;

    /**
     * Page break choice, saved by finish as "0", "1" or "2" under "pagebreak" and mapped back to a
     * radio by NewlineOptionsPanel.
     */
    private JRadioButton pageBreakLineRadio;
    
    private JRadioButton pageBreakFormFeedRadio;
    
    private JRadioButton pageBreakOtherRadio;
    
    /**
     * Image size mode radios, saved as imagesize 0 (zoom), 1 (width) or 2 (height);
     * actionPerformed enables only the control of the chosen mode.
     */
    private JRadioButton zoomRadio;
    
    private JRadioButton imageWidthRadio;
    
    private JRadioButton imageHeightRadio;

    /**
     * Index 0 is bookmarks, 1 pages, 2 none; finish writes navview only for 0 and 1.
     */
    private JComboBox pdfNavigationCombo;

    /**
     * PDF/A flag, written to both the result and settings as "true" or "false".
     */
    private JCheckBox pdfaCheckBox;

    private JTextField csvDelimiterOtherField;

    private JTextField csvQuoteCharField;

    private JCheckBox csvDataOnlyCheckBox;

    private JCheckBox csvColumnNamesCheckBox;

    /**
     * Free text code page for CSV; finish passes it unchecked as "encoding", the same settings key
     * the text export uses.
     */
    private JTextField csvCodepageField;

    private JTextField csvColsWidthField;

    private JCheckBox multiplePagesCheckBox;

    private JCheckBox concatHeaderFooterCheckBox;

    private JComboBox htmlNavigationCombo;

    /**
     * Index 0 yes, 1 no, 2 server default; the last one writes no celltruncate key.
     */
    private JComboBox xlsTruncateCombo;

    /**
     * Indices 0 to 5 name a distribution mode; index 6, server default, writes no celldistribution
     * key.
     */
    private JComboBox xlsDistributionCombo;

    private JCheckBox firstGroupAsSheetsCheckBox;

    /**
     * Entries "0" to "7", so the selected index equals the group level.
     */
    private JComboBox xlsGroupLevelCombo;
    
    /**
     * Static, so each new PsLevelOptionsPanel replaces these three radios and finish reads
     * whichever set was built last.
     */
    private static JRadioButton psLevel1Radio;
    
    private static JRadioButton psLevel2Radio;
    
    private static JRadioButton psLevel3Radio;

    private JTextField pageBreakOtherField;

    /**
     * Lists every charset display name and alias of the running JVM, sorted; the selected item
     * becomes the text export's "encoding".
     */
    private JComboBox codepageCombo;

    private JComboBox newlineCombo;

    /**
     * Items end with "%"; finish cuts the last character before parsing, so "75%" becomes 75.
     */
    private JComboBox zoomCombo;

    private JTextField imageWidthField;

    private JTextField imageHeightField;

    /**
     * Optional background colour as a number in any form Integer.decode accepts; left empty, no
     * background key is written.
     */
    private JTextField backgroundField;

    /**
     * Owned by the caller; the option panels read it while being built and finish writes it only
     * on a confirmed export, so cancelling leaves it untouched.
     */
    private final Properties settings;
    
    static {
        // init format extensions and labels
        formatExtensions.add("pdf");
        formatExtensions.add("htm");
        formatExtensions.add("ps");
        formatExtensions.add("rtf");
        formatExtensions.add("xls");
        formatExtensions.add("csv");
        formatExtensions.add("txt");
        formatExtensions.add("xml");
        formatExtensions.add("svg");
        formatExtensions.add("jpg");
        formatExtensions.add("png");
        formatExtensions.add("bmp");
        formatExtensions.add("gif");
        formatExtensions.add("html");
        formatExtensions.add("ps1");
        formatExtensions.add("ps2");
        formatExtensions.add("ps3");

        // Order must match the first thirteen formatExtensions entries, because filterFormats and
        // the list rows pair labels and extensions by index.
        formatLabels = new ArrayList();
        formatLabels.add("Adobe PDF");
        formatLabels.add("HTML");
        formatLabels.add("PostScript");
        formatLabels.add("RTF (Rich Text Format)");
        formatLabels.add("MS Excel");
        formatLabels.add("CSV (Comma Separated Values)");
        formatLabels.add("Text");
        formatLabels.add("XML");
        formatLabels.add("SVG");
        formatLabels.add("JPEG");
        formatLabels.add("PNG");
        formatLabels.add("BMP");
        formatLabels.add("GIF");

        // init borders
        contentBorder = new EmptyBorder( new Insets( 10,10,10,10 ) );
        panelBorder = new EmptyBorder( new Insets( 0,0,10,10 ) );
    }

    /**
     * Creates a new dialogs instance.
     *
     * @param parent the parent frame.
     * @param context the context for which the export dialog should be created.
     * @param doc the properties of the report to export, may be null.
     * @param defaultSavePath the path containing report and will be used as initial save path.
     * @param settings the settings to read and store the dialog's options.
     */
    public ExportDialog( Frame parent, ViewerContext context, ReportProperties2 doc, String defaultSavePath, Properties settings )
    {
        super( parent, Messages.getString( "export.title" ), true );
        // All fields are assigned before buildUi because building reads document, settings and
        // defaultSavePath.
        this.parentComponent = parent;
        this.viewerContext = context;
        this.document = doc;
        this.defaultSavePath = defaultSavePath;
        this.settings = settings;

        buildUi();
    }

    /**
     * Creates a new dialog instance.
     *
     * @param parent the parent dialog.
     * @param context the context for which the export dialog should be created.
     * @param doc the properties of the report to export, may be null.
     * @param defaultSavePath the path containing report and will be used as initial save path.
     * @param settings the settings to read and store the dialog's options.
     */
    public ExportDialog( Dialog parent, ViewerContext context, ReportProperties2 doc, String defaultSavePath, Properties settings )
    {
        super( parent, Messages.getString( "export.title" ), true );
        // Same setup as the Frame constructor; only the owner type differs, and parentComponent
        // keeps either one for positioning and message dialogs.
        this.parentComponent = parent;
        this.viewerContext = context;
        this.document = doc;
        this.defaultSavePath = defaultSavePath;
        this.settings = settings;

        buildUi();
    }

    /**
     * Builds the UI in a fixed order: format arrays, list, Save-As panel, option cards and
     * buttons, and only then selects the saved format, because that selection fires valueChanged,
     * which needs fileNameField, cardPanel and cardLayout to exist already. Then updateFileName
     * fills the name, pack sizes the dialog, it is centred, and Escape and Enter are bound.
     */
    private void buildUi()
    {
        //set the layout
        getContentPane().setLayout( new GridBagLayout() );
        //add window listener
        addWindowListener( this );
        // filter the formats
        filterFormats();
        
        
        //
        //Panel with the list of export formats
        //

        formatList = new JList();
        formatList.setName( "Vlst_ExportFormats" );
        formatList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The list briefly holds every label with two spare rows so the measured viewport fits the
        // full set even when the report allows fewer formats.
        formatList.setVisibleRowCount( formatLabels.size() + 2 );
        formatList.setListData( formatLabels.toArray() );
        
        // compute preferred size with all formats
        Dimension formatListSize = formatList.getPreferredScrollableViewportSize();
        // The measured size plus 30 pixels of width becomes both preferred and minimum size of the
        // scroll pane, so the list column keeps its size when the filtered list is short.
        formatListSize.width += 30;
        
        // Swaps in the filtered labels, whose rows match extensionValues by index; the selection
        // listener is attached only after this final data is set.
        formatList.setListData( labelValues );
        formatList.addListSelectionListener( this );
        

        JScrollPane scrollPane = new JScrollPane( formatList );
        scrollPane.setPreferredSize( formatListSize );
        scrollPane.setMinimumSize( formatListSize );
        scrollPane.setBorder( contentBorder );
        scrollPane.setViewportBorder( null );
        
        
        //
        // Panel where the user can specify the 'Save As' file
        //
        
        JPanel parameterPanel = new JPanel( new GridBagLayout() );
        parameterPanel.setBorder( panelBorder );
        
        saveAsLabel = new JLabel( Messages.getString( "export.save_as" ) );
        fileNameField = new JTextField( 50 );
        fileNameField.setName( "Vtf_SaveAs" );
        // keyPressed confirms the dialog when Enter is pressed in this field.
        fileNameField.addKeyListener( this );
        
        browseButton = new JButton( "..." );
        browseButton.addActionListener( this );
        
        inApplicationCheckBox = new JCheckBox( Messages.getString( "export.inApplication" ) );
        // Restored from settings key exportInApplication, where only "true" in any case counts as
        // true; finish writes the flag back.
        inApplicationCheckBox.setSelected( new Boolean( settings.getProperty( "exportInApplication", "false" ) ).booleanValue() );
        
        parameterPanel.add( new LabelPanel( Messages.getString( "export.result" ) ),
                            new GridBagConstraints( 0,0, 4,1, 1.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,10,0 ), 0,0 ) );
        parameterPanel.add( saveAsLabel,    new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,10,5,5 ), 0,0 ) );
        parameterPanel.add( fileNameField,  new GridBagConstraints( 1,1, 1,1, 1.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,5,0 ), 0,0 ) );
        parameterPanel.add( browseButton,   new GridBagConstraints( 2,1, 1,1, 0.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,5,0 ), 0,0 ) );
        // Weight y 1.0 on this last row pushes the title, name field and button to the top of the
        // panel.
        parameterPanel.add( inApplicationCheckBox, new GridBagConstraints( 0,2, 3,1, 0.0,1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 5,10,0,5 ), 0,0 ) );
        
        
        //
        // Panel with the card layout for the format specific panels
        //
        
        cardPanel = new JPanel();
        cardPanel.setLayout( cardLayout );
        
        // add all cards
        cardPanel.add( new BorderlessScrollPane( new EmptyFormatPanel( this ) ), "emptyCard" );
        cardPanel.add( new BorderlessScrollPane( new PdfOptionsPanel( this ) ), "pdfCard" );
        cardPanel.add( new BorderlessScrollPane( new CsvOptionsPanel( this ) ), "csvCard" );
        cardPanel.add( new BorderlessScrollPane( new HtmlOptionsPanel( this ) ), "htmlCard" );
        cardPanel.add( new BorderlessScrollPane( new XlsOptionsPanel( this ) ), "xlsCard" );
        cardPanel.add( new BorderlessScrollPane( new PsLevelOptionsPanel( this ) ), "psCard" );
        cardPanel.add( new BorderlessScrollPane( new NewlineOptionsPanel( this ) ), "txtCard" );
        cardPanel.add( new BorderlessScrollPane( new ImageOptionsPanel( this ) ), "imgCard" );

        // format options above the 'Save As' panel
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.Y_AXIS ) );
        optionsPanel.add( cardPanel );
        optionsPanel.add( parameterPanel );
        
        //
        //Buttons
        //

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        okButton = new JButton( Messages.getString( "ok" ) );
        okButton.addActionListener( this );
        cancelButton = new JButton( Messages.getString( "cancel" ) );
        cancelButton.addActionListener( this );
        helpButton = new JButton( Messages.getString( "help" ) );
        helpButton.addActionListener( this );
        
        // sort buttons
        JButton[] buttons = new JButton[] { okButton, cancelButton };
        // The two buttons are added in the order the array holds after PromptFactory.sortButtons
        // returns.
        PromptFactory.sortButtons( buttons );

        buttonPanel.add( buttons[ 0 ] );
        buttonPanel.add( buttons[ 1 ] );

        JPanel helpPane = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        helpPane.add( helpButton );

        JPanel bottomPanel = new JPanel( new BorderLayout() );
        bottomPanel.add( helpPane, BorderLayout.WEST );
        bottomPanel.add( buttonPanel, BorderLayout.CENTER );

        //
        //add all components
        //
        
        getContentPane().add( scrollPane, new GridBagConstraints( 0,1, 1,1, 0.0,1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 0,0,0,0 ), 0,0 ) );
        // The options panel sits in column 1 across rows 0 and 1 beside the list in column 0 row
        // 1; row 2 holds a LabelPanel with no text across both columns and row 3 the button bar.
        getContentPane().add( optionsPanel, new GridBagConstraints( 1,0, 1,2, 0.0,0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets( 0,0,0,0 ), 0,0 ) );
        getContentPane().add( new LabelPanel( null ), new GridBagConstraints( 0,2, 2,1, 1.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets( 0,10,0,10 ), 0,0 ) );
        getContentPane().add( bottomPanel, new GridBagConstraints( 0,3, 2,1, 1.0,0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0 ), 0,0 ) );

        //set the export format
        int selectedFormat = new Integer( settings.getProperty( "selected_exp_format", "0" ) ).intValue();
        // Restores the last format by list position; an index past the end of a shorter filtered
        // list falls back to row 0, e.g. stored 5 with only pdf and csv offered selects pdf. The
        // index refers to the filtered list, so for a report with other export items it can select
        // a different format.
        if (selectedFormat < labelValues.length)
            formatList.setSelectedIndex( selectedFormat );
        else
            formatList.setSelectedIndex( 0 );

        //update the export filename
        updateFileName();

        //pack the dialog
        pack();

        //center the dialog
        setLocationRelativeTo( parentComponent ); // parentComponent may be Frame or Dialog

        //install the needed actionlistener
        installCancelKey();
        installOkKey();
    }

    /**
     * Binds Escape in the cancel button's WHEN_IN_FOCUSED_WINDOW map, so it works wherever the
     * focus is in the dialog; the action calls finish(true) like the Cancel button.
     */
    private void installCancelKey()
    {
        AbstractAction al = new AbstractAction()
        {
            public void actionPerformed( ActionEvent ae )
            {
                finish( true );
            }
        };

        KeyStroke key = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        InputMap input = cancelButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap am = cancelButton.getActionMap();
        if (input != null && am != null)
        {
            input.put( key, "cancel" );
            am.put( "cancel", al );
        }
    }

    /**
     * Binds Enter the same way to finish(false), so it confirms from any component in the dialog,
     * just like OK.
     */
    private void installOkKey()
    {
        AbstractAction al = new AbstractAction()
        {
            public void actionPerformed( ActionEvent ae )
            {
                finish( false );
            }
        };

        KeyStroke key = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        InputMap input = okButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap am = okButton.getActionMap();
        if (input != null && am != null)
        {
            input.put( key, "ok" );
            am.put( "ok", al );
        }
    }

    /**
     * Sets fileNameField to directory, default name and the selected format's extension. The
     * directory comes from the stored "savePath" preference, else defaultSavePath, else user.home,
     * else the canonical current directory.
     */
    private void updateFileName()
    {
        String saveAs;

        String fileName = defaultFileName();
        try
        {
            // use the last used save path
            String lastSavePath = ViewerUtils.getStringPref("paths", "savePath", null);
            // Example: no stored preference and defaultSavePath "/reports/sales.rpt" uses that
            // path, which is cut to "/reports" further down.
            if( lastSavePath == null || lastSavePath.length() == 0 )
            {
                //otherwise check if the report path is not empty
                if ((null != defaultSavePath) && (defaultSavePath.length() > 0))
                {
                    lastSavePath = defaultSavePath;
                }
                else
                {
                    // alternatively save to the user home directory
                    try
                    {
                        lastSavePath = System.getProperty("user.home");
                    }
                    catch (Throwable ex)
                    {
                        //finally use the current directory
                        try
                        {
                            // Reached only if reading user.home threw; a SecurityException here
                            // leaves the field with the bare default name, without a directory or
                            // extension.
                            lastSavePath = (new File( "." )).getCanonicalPath();
                        }
                        catch (SecurityException ex1)
                        {
                            ViewerUtils.printStackTrace(ex1);
                            saveAs = defaultFileName();
                            fileNameField.setText( saveAs );
                            return;
                        }
                    }
                }
            }
            
            // A path that is not an existing directory, such as a report file or a deleted folder,
            // contributes its parent; with no parent the path itself is used. Example:
            // "/home/u/gone" gives "/home/u".
            File file = new File(lastSavePath);
            String dir = null;
            if ( file.isDirectory() )
                dir = file.getAbsolutePath();
            else
            { 
                if ( file.getParentFile() != null ) 
                    dir = file.getParentFile().getAbsolutePath();
                else
                    dir = file.getAbsolutePath();
            }

            // A separator is added only when dir lacks a trailing slash or backslash; then
            // withExtension adds the format extension. Example: "/reports" and title "Sales" with
            // pdf selected give "/reports/Sales.pdf".
            if (!dir.endsWith("/") && !dir.endsWith("\\")) // NO I18N
                saveAs = dir + File.separator + fileName;
            else
                saveAs = dir + fileName;
            
            // add default file name extension (for selected format) if necessary
            saveAs = withExtension( saveAs, (String)extensionValues[formatList.getSelectedIndex()], true );
        }
        catch (IOException ex)
        {
            // getCanonicalPath is the only source of IOException here; the field then shows just
            // the default name.
            ViewerUtils.printStackTrace(ex);
            saveAs = defaultFileName();
        }
        
        fileNameField.setText(saveAs);
    }

    /**
     * Uses the trimmed report title, else the trimmed description, else "Report1". The nine
     * characters finish rejects in a file name are then swapped for look-alikes, e.g. "Q1/Q2:
     * Sales?" becomes "Q1_Q2; Sales!".
     */
    private String defaultFileName()
    {
        String fileName = null;
        if ( document != null )
        {
            if ( document.title != null && document.title.length() > 0 )
                fileName = document.title.trim();
            else
            {
                if ( document.description != null && document.description.length() > 0 )
                    fileName = document.description.trim();
            }
        }

        if ( fileName == null )
            fileName = "Report1";

        // replace characters which are not allowed in file names
        return fileName.replace( '\\', '_' ).replace( '/', '_' ).replace( ':', ';' ).replace( '*', 'x' ).replace( '?', '!' ).replace( '"', '\'' ).replace( '<', '(' ).replace( '>', ')' ).replace( '|', 'I' );
    }

    /*
     * Limits the formats to the export items of the report.
     */
    private void filterFormats()
    {
        // Rebuilds the static extensionValues and labelValues pair from document.items. With no
        // document or an empty item list every labelled format is offered; otherwise "java" is not
        // counted, since it has no entry here, and matching formats are copied in formatLabels
        // order.
        int i;
        int exportItemCounter = 0;
        if ( document != null )
            exportItemCounter = document.items.size();
        // no export items means all export items
        if ( exportItemCounter == 0 )
        {
            extensionValues = formatExtensions.toArray();
            labelValues = formatLabels.toArray();
        }
        else
        {
            if ( document.items.contains( "java" ) )
                --exportItemCounter;

            extensionValues = new Object[exportItemCounter];
            labelValues = new Object[exportItemCounter];
            int index = 0;
            // The bound is formatLabels.size(), so only the thirteen labelled extensions can
            // match; an item such as "html" or "ps2" is never offered.
            for ( i = 0; i < formatLabels.size(); i++ )
            {
                if ( document.items.contains( formatExtensions.get( i ) ) )
                {
                    extensionValues[index] = formatExtensions.get( i );
                    labelValues[index] = formatLabels.get( i );
                    index++;
                }
            }	
            // Items without a matching format leave unused slots at the end, so both arrays are
            // cut to the matches. Example: items {pdf, foo} size the arrays at 2, one match cuts
            // them to 1; items {csv, java, pdf} size them at 2 and fill pdf then csv.
            if ( index < extensionValues.length )
            {
                Object[] ext = new Object[index];
                Object[] lab = new Object[index];
                System.arraycopy( extensionValues, 0, ext, 0, index );
                System.arraycopy( labelValues, 0, lab, 0, index );
                extensionValues = ext;
                labelValues = lab;
            }
            
        }
    }

    /**
     * Returns 100 if the user confirmed the export, 200 if the dialog was cancelled.
     *
     * @return the action the user has done.
     */
    public int getStatus()
    {
        // Read after the modal dialog has returned; 100 confirmed, 200 cancelled, 0 if finish
        // never completed.
        return status;
    }

    /**
     * Creates the shared chooser on first use. A file without a parent, such as a bare
     * "Sales.pdf", is made absolute against the working directory, so the chooser has a directory
     * to open.
     */
    private JFileChooser getFileChooser( File selectedFile )
    {
        if ( fileChooser == null )
        {
            fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( Messages.getString( "export.save_as_Title" ) );
        }

        JFileChooser fc = fileChooser;
        if ( selectedFile != null )
        {
            if ( selectedFile.getParent() == null )
                selectedFile = selectedFile.getAbsoluteFile();
            fc.setSelectedFile( selectedFile );
        }

        return fc;
    }

    /**
     * Returns the result properties.
     * @return the result properties.
     */
    public Properties getResultProperties()
    {
        // Returns the dialog's own map, not a copy; which keys it holds depends on the format
        // branch finish took.
        return resultProperties;
    }

    /**
     * Single end point for OK, Enter, Cancel, Escape and window close. Cancel only sets 200 and
     * disposes. A confirm checks the name, its characters and overwriting; a failed check shows a
     * message, focuses the field and returns with the dialog open and status unchanged. On success
     * it writes resultProperties and settings for the chosen format, sets 100 and disposes.
     */
    private void finish( boolean cancel )
    {
        int selectedIndex = formatList.getSelectedIndex();
        String extension = (String)extensionValues[selectedIndex];

        String result = fileNameField.getText().trim();
        if ( cancel )
        {
            status = 200;
            dispose();
            return;
        }            
        // Empty or blank input is refused; trimming above means "   " also counts as empty.
        if ( result == null || result.length() == 0 )
        {
            // message export hasn't file name
            JOptionPane.showMessageDialog( parentComponent, Messages.getString( "export.no_export_file" ), Messages.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
            fileNameField.requestFocus();
            return;
        }
        // Only the last path element is checked, so the separators and drive colon of the
        // directory part pass. On Windows "C:\out\a?b" yields "a?b" and fails on '?'; on a '/'
        // platform a backslash anywhere fails, since the whole text is then one name.
        String fileName = new File( result ).getName();
        if ( fileName.indexOf( '\\' ) != -1 || fileName.indexOf( '/' ) != -1 || fileName.indexOf( ':' ) != -1 || fileName.indexOf( '*' ) != -1 ||
             fileName.indexOf(  '?' ) != -1 || fileName.indexOf( '"' ) != -1 || fileName.indexOf( '<' ) != -1 || fileName.indexOf( '>' ) != -1 ||
             fileName.indexOf( '|' ) != -1 )
        {
            JOptionPane.showMessageDialog( parentComponent, Messages.getString( "export.invalidCharacters" ), Messages.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
            fileNameField.requestFocus();
            return;
        }
        // Determine if the file already exists and prompt to overwrite.
        result = confirmOverwrite( new File( result ).getAbsolutePath(), extension );
        if ( result == null )
        {
            // The file already exists and the user chose not to overwrite.
            return;
        } 
        else
        {
            // Remembers the parent directory as the next default for updateFileName, e.g.
            // "/tmp/out/Report.pdf" stores "/tmp/out".
            if ( result.length() > 0 )
                // remember this export dir
                ViewerUtils.setStringPref("paths", "savePath", new File( result ).getParentFile().getAbsolutePath());

            // Cleared so keys written by an earlier attempt that a later check stopped do not
            // carry into this result.
            resultProperties.clear();
            // exportInApplication goes into the result only when checked, while settings always
            // get "true" or "false".
            if (inApplicationCheckBox.isSelected())
            {
                settings.put("exportInApplication", "true"); //NO I18N
                resultProperties.put("exportInApplication", "true"); //NO I18N
            }
            else
                settings.put("exportInApplication", "false"); //NO I18N

            // put chosen export file name
            resultProperties.put( "file", result );

            //set the current selected index
            settings.put("selected_exp_format", String.valueOf(selectedIndex)); //NO I18N
            
            // Each branch writes its own keys and, where it has one, "export_fmt"; matching is
            // case-insensitive against the lower-case values from extensionValues, and rtf, svg
            // and xml only set export_fmt.
            if ( extension.equalsIgnoreCase( "pdf" ) )
            {
                int selectedIdx;
                selectedIdx = pdfNavigationCombo.getSelectedIndex();
                // Index 2 (none) matches no case, so no navview is written and only the index goes
                // to settings.
                switch( selectedIdx )
                {
                    case 0:
                        resultProperties.put( "navview", "bookmarks" );
                        break;
                    case 1:
                        resultProperties.put( "navview", "pages" );
                        break;
                }
                
                // Unlike most flags, pdfa is written to the result as "false" too, not just left
                // out.
                if (pdfaCheckBox.isSelected())
                {
                    resultProperties.put("pdfa", "true");
                    settings.put("pdfa", "true");
                }
                else
                {
                    resultProperties.put("pdfa", "false");
                    settings.put("pdfa", "false");
                }
                
                settings.put("navview", String.valueOf(selectedIdx));
                resultProperties.put( "export_fmt", extension );
            }
            else if ( extension.equalsIgnoreCase( "csv" ) )
            {
                // put delimiter
                if ( csvCommaRadio.isSelected() )
                {
                    // Settings keep the radio's component name, e.g. "Vrb_DelimiterComma", which
                    // CsvOptionsPanel matches on restore; the result gets the actual character.
                    resultProperties.put( "delimiter", "," );
                    //save the settings
                    settings.put( "delimiter", csvCommaRadio.getName() );
                }
                else if ( csvSemicolonRadio.isSelected() )
                {
                    resultProperties.put( "delimiter", ";" );
                    //save the settings
                    settings.put( "delimiter", csvSemicolonRadio.getName() );
                }                
                else if ( csvTabRadio.isSelected() )
                {
                    resultProperties.put( "delimiter", "\t" );
                    //save the settings
                    settings.put( "delimiter", csvTabRadio.getName() );
                }
                else if ( csvOtherRadio.isSelected() )
                {
                    try
                    {
                        resultProperties.put( "delimiter", csvDelimiterOtherField.getText() );
                    }
                    catch( NullPointerException ex)
                    {
                        resultProperties.put( "delimiter", "," );
                    }
                    //save the settings
                    settings.put( "delimiter", csvOtherRadio.getName() );
                    // delimiter_other is restored into the Other field only when "delimiter" holds
                    // a name that selects the Other radio.
                    settings.put("delimiter_other", csvDelimiterOtherField.getText());
                }
                else if ( csvFixedWidthRadio.isSelected() )
                {
                    // Fixed width writes "colswidth" instead of a delimiter key; the text goes out
                    // as typed, without any format check here.
                    String colswidth = csvColsWidthField.getText();
                    try
                    {
                        resultProperties.put( "colswidth", colswidth );
                    }
                    catch( NullPointerException ex)
                    {
                        resultProperties.put( "colswidth", "");
                    }
                    settings.put( "delimiter", csvFixedWidthRadio.getName() );
                    settings.put( "colswidth", colswidth );
                }
                
                // Quote characters apply only to delimited output; with fixed width quotechar is
                // left out of both the result and settings, so the previously saved quote stays.
                if ( !csvFixedWidthRadio.isSelected() )
                {
                    // put quote character
                    try 
                    {
                        resultProperties.put( "quotechar", csvQuoteCharField.getText() );
                    }
                    catch( NullPointerException ex)
                    {
                        resultProperties.put( "quotechar", "\"");
                    }
                    // save the quote character
                    settings.put( "quotechar", resultProperties.getProperty( "quotechar" ) );
                }
                
                // put encoding
                try
                {
                   // The typed code page is passed unchecked and saved under "encoding", a key the
                   // text export shares, so an export of either format changes the other's
                   // default.
                   resultProperties.put( "encoding", csvCodepageField.getText() );
                }
                catch  ( NullPointerException ex)
                {
                    resultProperties.put( "encoding", new OutputStreamWriter( System.out ).getEncoding() );
                }
                //save the encoding
                settings.put( "encoding", resultProperties.getProperty( "encoding" ) );


                
                // export data only?
                if( csvDataOnlyCheckBox.isSelected() )
                {
                    // Data-only replaces export_fmt "csv" with "data" and adds columnnames;
                    // without it export_fmt stays "csv" and columnnames is not written.
                    resultProperties.put( "export_fmt", "data" );
                    //save the settings
                    settings.put( "data_only", "true" );

                    // include column names?
                    if( csvColumnNamesCheckBox.isSelected() )
                    {
                        resultProperties.put( "columnnames", "true" );
                        //save the settings
                        settings.put( "data_with_columnNames", "true" );
                    }
                    else
                    {
                        resultProperties.put( "columnnames", "false" );
                        //save the settings
                        settings.put( "data_with_columnNames", "false" );
                    }
                }
                else
                {
                    resultProperties.put( "export_fmt", extension );
                    //save the settings
                    settings.put( "data_only", "false" );
                }

            }
            else if ( extension.equalsIgnoreCase( "htm" ) )
            {
                // getSelectedObjects() is null exactly when the box is unchecked. Single-page
                // output writes layout "single" or "concat"; multi-page output writes no layout
                // key.
                if((multiplePagesCheckBox.getSelectedObjects() == null))
                {
                    settings.put( "multiplePages", "false" );

                    // layout is single page document
                    if (concatHeaderFooterCheckBox.getSelectedObjects() == null)
                    {
                        resultProperties.put("layout", "single");
                        settings.put( "concatHF", "false" );
                    }
                    // layout is concatenated from header, body and footer
                    else
                    {
                        resultProperties.put("layout", "concat");
                        settings.put( "concatHF", "true" );
                        }
                }
                else
                    settings.put("multiplePages", "true");

                // <navigation>=both|top|bottom|none
                int selectedIdx;
                // Indices 0 to 3 map to both, top, bottom and none. For single-page output
                // HtmlOptionsPanel forces index 3, so "none" is written and 3 is saved.
                selectedIdx = htmlNavigationCombo.getSelectedIndex();
                switch ( selectedIdx )
                {
                    case 0: // both
                        resultProperties.put("navigation", "both");
                        break;
                    case 1: // top
                        resultProperties.put("navigation", "top" );
                        break;
                    case 2: // bottom
                        resultProperties.put("navigation", "bottom" );
                        break;
                    case 3: // none
                        resultProperties.put("navigation", "none");
                        break;
                }
                //save the settings
                settings.put("navigationIndex", String.valueOf(selectedIdx));
                
                // put export format for shared name of export data files
                String suffix = "";
                String baseName = null;
                // The base name is the file name without its extension, e.g. "/tmp/out/Sales.htm"
                // gives "Sales" and export_fmt "htmSales". With no '/' after position 0,
                // everything before the first '.' is used.
                int pos = result.lastIndexOf( '/' );
                if ( pos > 0 )
                {
                    baseName = result.substring( pos+1, result.lastIndexOf( '.' ) );
                }
                else
                {
                    baseName = result.substring( 0, result.indexOf( '.' ) );
                }
                    
                resultProperties.put( "export_fmt", extension + baseName );
            }
            else if ( extension.equalsIgnoreCase( "xls" ) )
            {
                int selectedIdx;
                // Index 2 (server default) matches no case, so celltruncate is left out and only
                // the index is saved.
                selectedIdx = xlsTruncateCombo.getSelectedIndex();
                switch ( selectedIdx )
                {
                    case 0: resultProperties.put("celltruncate", "true");
                            break;
                    case 1: resultProperties.put("celltruncate", "false");
                            break;
                }
                settings.put("celltruncate", String.valueOf(selectedIdx));
                
                // Index 6 (server default) likewise writes no celldistribution key, only the saved
                // index.
                selectedIdx = xlsDistributionCombo.getSelectedIndex();
                switch ( selectedIdx )
                {
                    case 0: resultProperties.put("celldistribution", "staticlayout");
                            break;
                    case 1: resultProperties.put("celldistribution", "oneline");
                            break;
                    case 2: resultProperties.put("celldistribution", "linebreak");
                            break;
                    case 3: resultProperties.put("celldistribution", "multicells");
                            break;
                    case 4: resultProperties.put("celldistribution", "mergecells");
                            break;
                    case 5: resultProperties.put("celldistribution", "singlecell");
                            break;
                }
                settings.put("celldistribution", String.valueOf(selectedIdx));

                // firstgroupassheets appears in the result only when checked; settings get "true"
                // or "false" either way.
                if ( firstGroupAsSheetsCheckBox.isSelected() )
                {
                    resultProperties.put( "firstgroupassheets", "true" );
                    // save the settings
                    settings.put("firstGroupAsSheets", "true");
                }
                else
                {
                    //save the settings
                    settings.put("firstGroupAsSheets", "false");
                }
                
                // Level 0 writes neither grouplevel nor groupLevelIndex, so a previously saved
                // level stays in settings; index 3 writes grouplevel "3".
                selectedIdx = xlsGroupLevelCombo.getSelectedIndex();
                if ( selectedIdx > 0 )
                {
                    resultProperties.put( "grouplevel", (new Integer( selectedIdx )).toString() );
                    // save the settings
                    settings.put("groupLevelIndex", resultProperties.get( "grouplevel" ) );
                }

                resultProperties.put( "export_fmt", extension );
            }
            else if ( extension.equalsIgnoreCase( "ps" ) )
            {
                // The level is carried in export_fmt ("ps", "ps2", "ps3") rather than a separate
                // key; settings get 1, 2 or 3 for PsLevelOptionsPanel.
                if ( psLevel1Radio.isSelected() )
                {
                    resultProperties.put( "export_fmt", "ps" );
                     //save the settings
                    settings.put("level", "1");
                }
                else if ( psLevel2Radio.isSelected() )
                {
                    resultProperties.put( "export_fmt", "ps2" );
                     //save the settings
                    settings.put("level", "2");
                }
                else // default: Postscript Level 3
                {
                    resultProperties.put( "export_fmt", "ps3" );
                     //save the settings
                    settings.put("level", "3");
                }
            }
            else if ( extension.equalsIgnoreCase( "rtf" ) )
            {
                resultProperties.put( "export_fmt", extension );
            }
            else if ( extension.equalsIgnoreCase( "txt" ) )
            {
                //
                // put newline character constant
                //
                
                String newline = "";
                // Combo order Windows, Mac OS, Unix gives "\r\n", "\r" and "\n"; the index, not
                // the characters, is saved for NewlineOptionsPanel.
                int selectedIdx = newlineCombo.getSelectedIndex();
                switch( selectedIdx )
                {               
                    case 0:
                        newline = "\r\n";
                        break; 
                    case 1:
                        newline = "\r";
                        break;
                    case 2:
                        newline = "\n";
                        break; 
                }
                resultProperties.put( "newline", newline );
                //save the settings
                settings.put("newline", String.valueOf(selectedIdx));
               
                //
                // put page break character
                //
                
                String pagebreak = null;
                // Line break writes no pagebreak key, form feed writes "\f", and Other writes the
                // field text, which may be empty.
                if ( pageBreakLineRadio.isSelected() )
                {
                    //save the settings
                    settings.put("pagebreak", "0");
                }
                else if ( pageBreakFormFeedRadio.isSelected() )
                {
                    pagebreak = "\f";
                     //save the settings
                    settings.put("pagebreak", "1");
                }
                else if ( pageBreakOtherRadio.isSelected() )
                {
                    try
                    {
                        pagebreak = pageBreakOtherField.getText();
                    }
                    catch( NullPointerException ex)
                    {
                        resultProperties.put( "pagebreak", "");
                    }                    
                    //save the settings
                    settings.put("pagebreak", "2");
                    // The text is stored even when empty; NewlineOptionsPanel loads it into the
                    // field only when "pagebreak" is 2.
                    settings.put("pagebreak_Other", pagebreak);
                }
                // save page break
                if ( pagebreak != null )
                {
                    resultProperties.put( "pagebreak", pagebreak );
                }
                
                //
                // put encoding
                //
                
                try
                {
                    // With no selection getSelectedItem returns null and Properties.put throws
                    // NullPointerException; the catch then uses the encoding an OutputStreamWriter
                    // on System.out reports.
                    resultProperties.put( "encoding", codepageCombo.getSelectedItem() );
                }
                catch ( NullPointerException ex )
                {
                    resultProperties.put( "encoding", new OutputStreamWriter( System.out ).getEncoding() );
                }
                //save the encoding
                settings.put("encoding", resultProperties.getProperty( "encoding" ));
                
                //
                // put export format
                //
                
                resultProperties.put("export_fmt", extension);
            }
            else if ( extension.equalsIgnoreCase( "svg" ) )
            {
                resultProperties.put("export_fmt", extension);
            }
            else if ( extension.equalsIgnoreCase( "xml" ) )
            {
                resultProperties.put("export_fmt", extension);
            }
            else if ( extension.equalsIgnoreCase( "jpg" ) ||
                      extension.equalsIgnoreCase( "png" ) ||
                      extension.equalsIgnoreCase( "bmp" ) ||
                      extension.equalsIgnoreCase( "gif" ) )
            {
                String imageSize = null;

                // Zoom items look like "150%"; the last character is cut and the rest parsed, so
                // "150%" gives 150 and anything at or below zero is refused. Keys and settings
                // written earlier in finish stay written when a check in this branch returns.
                if ( zoomRadio.isSelected() )
                {
                    // put zoom value 
                    imageSize = (String)zoomCombo.getSelectedItem();
                    // check zoom for legal numbers
                    try
                    {
                        int z = Integer.parseInt( imageSize.substring(0, imageSize.length()-1 ) );
                        if ( z <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.no_negative_value"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                            zoomCombo.requestFocus();
                            return;                        
                        }
                    } 
                    catch ( NumberFormatException ex )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        zoomCombo.requestFocus();
                        return;
                    }
                        
                    resultProperties.put( "zoom", imageSize );
                    // save the settings
                    settings.put("zoom", imageSize);
                    settings.put("imagesize", "0");
                }
                else if ( imageWidthRadio.isSelected() )
                {
                    // put image width
                    imageSize = imageWidthField.getText();
                    // check imageWidth for legal numbers
                    if (imageSize == null || imageSize.length() <= 0 )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        imageWidthField.requestFocus();
                        return;
                    }
                    
                    // Width must parse as a positive int: "0", "-5" and "12px" are refused, as is
                    // empty text above, and focus returns to the field.
                    try
                    {
                        int w = Integer.parseInt( imageSize );                       
                        if ( w <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.no_negative_value"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                            imageWidthField.requestFocus();
                            return;                        
                        }
                    } 
                    catch ( NumberFormatException ex )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        imageWidthField.requestFocus();
                        return;
                    }
                    
                    resultProperties.put( "width", imageSize );
                    // save the settings
                    settings.put("width", imageSize);
                    settings.put("imagesize", "1");
                      
                        
                }
                else if ( imageHeightRadio.isSelected() )
                {
                    // put image height 
                    imageSize = imageHeightField.getText();
                    // check imageHeight for legal numbers
                    if (imageSize == null || imageSize.length() <= 0 )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        imageHeightField.requestFocus();
                        return;
                    }
                    
                    // Height follows the same rules as width: a positive int, otherwise a message
                    // and focus back on the height field.
                    try
                    {
                        int h = Integer.parseInt( imageSize );                       
                        if ( h <= 0 )
                        {
                            JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.no_negative_value"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                            imageHeightField.requestFocus();
                            return;                        
                        }
                    } 
                    catch ( NumberFormatException ex )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        imageHeightField.requestFocus();
                        return;
                    }
                    
                    resultProperties.put( "height", imageSize );
                    // save the settings
                    settings.put("height", imageSize);
                    settings.put("imagesize", "2");
                      
                    
                }
                
                //
                // put the background color
                // 
                
                String background = backgroundField.getText();
                
                // test correct number representation
                if ( background != null && background.length() > 0)
                {
                    try
                    {
                        // Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal,
                        // so "#FFFFFF" is 16777215 and "010" is 8; negatives are refused. The text
                        // as typed, not the decoded number, goes into the result.
                        int bg = (Integer.decode( background )).intValue();
                        if(bg < 0) // test negative value
                        {
                            JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.no_negative_value"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                            backgroundField.requestFocus();
                            return;                        
                        }    
                            
                    } 
                    catch ( NumberFormatException ex )
                    {
                        JOptionPane.showMessageDialog( parentComponent, Messages.getString("export.number_value_only"), Messages.getString("Error") , JOptionPane.ERROR_MESSAGE );
                        backgroundField.requestFocus();
                        return;
                    }
	
                    resultProperties.put( "background", background );
                }
                
                // save the settings
                settings.put("background", background);
                //
                // put export format
                //
                resultProperties.put("export_fmt", extension);
            }
            
            // finish all
            status = 100;
            // Reached only after every check passed; disposing lets the caller's blocking
            // setVisible(true) return.
            dispose();
        }
    }

    /**
     * Determine, if the given filename already exists and prompt the user
     * if the file should be overwritten. For HTML and SVG exports this checks also
     * if a file with the base name of the result file exists.
     *
     * @param result    the filename for the result file.
     * @param extension the extension of the selected export format.
     *
     * @return  A String containing the name of the file. If the file already
     * exists and the user selected "No", null will be returned.
     */
    private String confirmOverwrite(String result, String extension)
    {
        // Adds the format extension unless the last path element already has one: "/out/Sales"
        // with pdf gives "/out/Sales.pdf", "/out/Sales.txt" stays as is, and svg gives
        // "/out/Sales.svg.htm".
        result = withExtension(result, extension, false );

        File file = new File(result);
        if (file.exists())
        {
            // YES_NO prompt with the full path; No or closing the prompt returns null, which makes
            // finish return and keep the dialog open.
            int overwriteFile = JOptionPane.showConfirmDialog(parentComponent,
                                                              Messages.getString("export.File_exists_overwrite", result),
                                                              Messages.getString("export.File_exists_Title"),
                                                              JOptionPane.YES_NO_OPTION);
            if ((overwriteFile == JOptionPane.NO_OPTION) || (overwriteFile == JOptionPane.CANCEL_OPTION) ||
                (overwriteFile == JOptionPane.CLOSED_OPTION))
                return null;

        }
        if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase( "svg" ))
        {
            file = new File(result.substring( 0,result.lastIndexOf( '.' ) ));
            // For svg a plain file at the path without its last extension, e.g. "/out/Sales.svg"
            // for "/out/Sales.svg.htm", also prompts; an existing directory there does not. This
            // prompt is YES_NO_CANCEL and any answer but Yes declines.
            if ((file.exists()) && (!file.isDirectory()))
            {
                int overwriteDir = JOptionPane.showConfirmDialog (parentComponent,
                                                       Messages.getString("export.Directory_exists_overwrite", file.getName() ) );

                if (overwriteDir == JOptionPane.NO_OPTION || overwriteDir == JOptionPane.CANCEL_OPTION ||
                    (overwriteDir == JOptionPane.CLOSED_OPTION))
                    return null;
            }   
        }
        return result;
    }

    /**
     * Gives result the extension of the given format. With remove true a known extension that does
     * not start with the new one, or a ".svg.htm" ending, is stripped, and the new extension is
     * then always appended. With remove false the text is kept when its last element already has
     * an extension. svg is written as "svg.htm", and backslashes become '/' only when the input
     * contains a dot.
     */
    private String withExtension(String result, String extension, boolean remove)
    {
        int pos = result.lastIndexOf( '.' );
        if (pos != -1)
        {
            // The replacement keeps the length, so pos still points at the same dot.
            result = result.replace('\\','/');
            if (remove)
            {
                String ext = result.substring( pos + 1 );
                if (formatExtensions.contains( ext ))
                {
                    // Examples with remove true: "C:\out\Sales.pdf" to csv gives
                    // "C:/out/Sales.csv"; "Sales.svg.htm" to pdf or htm strips "htm" and then
                    // "svg", giving "Sales.pdf" or "Sales.htm"; "Sales.v2" to pdf gives
                    // "Sales.v2.pdf", since "v2" is not a known extension.
                    if (!ext.startsWith(extension) || result.endsWith(".svg.htm")) // NO I18N
                    {
                        result = result.substring( 0, pos );
                        if (ext.startsWith("htm")) // NO I18N
                        {
                            ext = result.substring(result.lastIndexOf('.') + 1);
                            if (ext.equals("svg")) // NO I18N
                                result = result.substring(0, result.lastIndexOf('.'));
                        }
                    }
                }    
            }
            else
            {
                // A dot in a directory name does not count, so "/my.dir/Sales" becomes
                // "/my.dir/Sales.pdf".
                pos = result.lastIndexOf( '.' );
                if (pos > -1 && pos > result.lastIndexOf( '/' ))
                    return result;
            }
        }
        // SVG files get a double extension; withExtension and confirmOverwrite both rely on this
        // exact ".svg.htm" ending.
        if (extension.equals("svg")) // NO I18N
            extension = "svg.htm";
        return result + "." + extension;
    }

    /**
     * Invoked when a key is released on a component.
     *
     * @param e the key event.
     */
    public void keyReleased( KeyEvent e )
    {
    }

    /**
     * Invoked when a key has been typed on a component.
     *
     * @param e the key event.
     */
    public void keyTyped( KeyEvent e )
    {
    }

    /**
     * Invoked when a key code is pressed.  In this case this is used to allow
     * the user to press the <tt>ENTER</tt> key like the ok button.
     *
     * @param e the key event.
     */
    public void keyPressed( KeyEvent e )
    {
        // Registered only on fileNameField, so Enter typed there confirms the dialog like OK.
        if ( e.getKeyCode() == KeyEvent.VK_ENTER )
            finish( false );
    }

    /**
     * Called whenever the value of the selection changes.
     *
     * @param e the event that characterizes the change.
     */
    public void valueChanged( ListSelectionEvent e )
    {
        Object src = e.getSource();

        // Skips events while the selection is still changing, so the name and the card update once
        // per final choice.
        if ( e.getValueIsAdjusting() )
        {
            return;
        }

        String result = fileNameField.getText();

        // An empty name stays empty; otherwise its extension changes to the new format's, e.g.
        // "/out/Sales.pdf" becomes "/out/Sales.csv".
        if ( result != null && result.length() > 0)
        {
            fileNameField.setText( withExtension( result,
                                                  (String)extensionValues[formatList.getSelectedIndex()],
                                                  true ) );
        }

        String extension = (String)extensionValues[formatList.getSelectedIndex()];

        // rtf, xml and svg have no options of their own and show emptyCard; every other offered
        // format has its own card.
        if ( src == formatList )
        {
            if ( extension.equalsIgnoreCase( "pdf" ) ) // NO I18N
                cardLayout.show( cardPanel, "pdfCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "csv" ) ) // NO I18N
                cardLayout.show( cardPanel, "csvCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "htm" ) ) // NO I18N
                cardLayout.show( cardPanel, "htmlCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "xls" ) ) // NO I18N
                cardLayout.show( cardPanel, "xlsCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "ps" ) ) // NO I18N
                cardLayout.show( cardPanel, "psCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "txt" ) ) // NO I18N
                cardLayout.show( cardPanel, "txtCard" ); // NO I18N
            else if ( extension.equalsIgnoreCase( "jpg" ) || // NO I18N
                      extension.equalsIgnoreCase( "png" ) || // NO I18N
                      extension.equalsIgnoreCase( "bmp" ) || // NO I18N
                      extension.equalsIgnoreCase( "gif" ) )  // NO I18N
                cardLayout.show( cardPanel, "imgCard" ); // NO I18N
            else
                cardLayout.show( cardPanel, "emptyCard" ); // NO I18N
        }
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e the action event.
     */
    public void actionPerformed( ActionEvent e )
    {
        final Object src = e.getSource();

        // Dispatches on the event source: the three buttons, then the radios that enable or
        // disable their companion fields.
        if ( src == cancelButton )
            finish( true );
        else if ( src == browseButton )
        {
            // choose result path and name
            int selectedIndex = formatList.getSelectedIndex();
            // The chooser opens at the current field text, and the selected format decides the
            // filter and the extension added afterwards.
            JFileChooser fc = getFileChooser( new File( fileNameField.getText() ) );
            
            ExportFileFilter filter;            
            // SVG output ends in ".svg.htm", so the filter is built from "htm" with the label
            // "SVG" rather than from the svg pair.
            if(extensionValues[selectedIndex].equals("svg")) //NO I18N
            {
                filter = new ExportFileFilter("htm","SVG"); //NO I18N
            }
            else
            {
                filter = new ExportFileFilter( (String)extensionValues[selectedIndex], (String)labelValues[selectedIndex] );
            }
            
            fc.resetChoosableFileFilters();
            fc.setFileFilter( filter );
            int ret = fc.showSaveDialog( parentComponent );
            if ( ret == JFileChooser.APPROVE_OPTION )
            {
                // An approved path whose last element has no extension gets the format's, e.g.
                // "/out/Sales" becomes "/out/Sales.pdf"; one with an extension is kept as chosen.
                String result = fc.getSelectedFile().getPath().trim();
                result = withExtension( result, (String)extensionValues[selectedIndex], false );
                fileNameField.setText( result );
            }
        }
        else if ( src == okButton )
            finish( false );
        else if ( src == helpButton )
        {
            // the help page name depends on the selected format; formats without properties share one page
            String subject;
            int formatIndex = formatList.getSelectedIndex();
            String format = (String)extensionValues[formatIndex];
            // rtf, svg and xml get an empty subject, the four image formats share "/image", and
            // the others use "/" plus the extension, e.g. "/csv". The identity comparisons hold
            // because extensionValues holds the same interned literals added in the static block.
            if ( "rtf" != format && "svg" != format && "xml" != format )
            {
                if ( "gif" != format && "jpg" != format && "png" != format && "bmp" != format )
                    subject = "/" + format;
                else
                    subject = "/image";
            }
            else
                subject = "";
                
            // The class is loaded once and cached in viewerClass; its images/save.gif resource,
            // relative to the com/inet/viewer package, tells where the viewer code lives.
            Class cl = viewerClass == null ? (viewerClass = loadClass( "com.inet.viewer.ViewerUtils" )) : viewerClass;
            URL url = cl.getResource( "images/save.gif" );

            try
            {
                URL jar;
                // Inside a jar the help page is resolved next to the jar file; otherwise four
                // levels up from the images folder, which is the classes root above
                // com/inet/viewer/images.
                if ( "jar".equals( url.getProtocol() ) )
                    jar = ((JarURLConnection)url.openConnection()).getJarFileURL();
                else
                    jar = new URL( url, "../../../../" );

                URL urlHelp = new URL( jar, "../client/documentation/viewer/en/export-formats" + subject + ".html" );
                
                // showUrl receives the page location; an IOException from opening the jar
                // connection or building a URL goes to showError instead.
                viewerContext.showUrl( urlHelp.toString(), null );
            }
            catch ( IOException x )
            {
                viewerContext.showError( x, this );
            }
        }
        // handlers for Other Delimiter action changes
        else if ( src == csvOtherRadio )
        {
            // activate Other delimiter character field and quote character field
            // deactivate column width field for fixed width format
            csvDelimiterOtherField.setEditable( true );
            // Other enables the delimiter and quote fields and disables the column widths; this
            // matches the start state CsvOptionsPanel sets for a stored Other delimiter.
            csvDelimiterOtherField.setEnabled( true );
            csvColsWidthField.setEditable( false );
            csvColsWidthField.setEnabled( false );
            csvQuoteCharField.setEditable( true );
            csvQuoteCharField.setEnabled( true );
        }
        else if ( (src == csvTabRadio)  || (src == csvCommaRadio)|| (src == csvSemicolonRadio) )
        {
            // deactivate Other delimiter character field and column width field
            // activate quote character field
            csvDelimiterOtherField.setEditable( false );
            // Fixed delimiters need neither the Other text nor column widths, but still use a
            // quote character.
            csvDelimiterOtherField.setEnabled( false );
            csvColsWidthField.setEditable( false );
            csvColsWidthField.setEnabled( false );
            csvQuoteCharField.setEditable( true );
            csvQuoteCharField.setEnabled( true );
        }
        else if ( src == csvFixedWidthRadio )
        {
            // activate column width field
            // deactivate Other delimiter character field and quote character field
            csvColsWidthField.setEditable( true );
            // Fixed width disables both the Other delimiter and the quote field, matching finish,
            // which writes no quotechar in this mode.
            csvColsWidthField.setEnabled( true );
            csvDelimiterOtherField.setEditable( false );
            csvDelimiterOtherField.setEnabled( false );
            csvQuoteCharField.setEditable( false );
            csvQuoteCharField.setEnabled( false );
        }
        // handlers for PageBreak Other Character Changes
        else if ( src == pageBreakOtherRadio )
        {
            // activate the Other PageBreak field
            pageBreakOtherField.setEditable( true );
            // Only Other needs text; disabling keeps the typed text, so choosing Other again shows
            // it unchanged.
            pageBreakOtherField.setEnabled( true );
        }
        else if ( (src == pageBreakLineRadio ) || (src == pageBreakFormFeedRadio) )
        {
            // deactivate the Other PageBreak field but not leaving it empty
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
        }
        // handlers for image size option changes
        else if ( src == zoomRadio )
        {
            // activate zoom option
            zoomCombo.setEnabled( true );
            // deactivate Other fields
            imageWidthField.setEditable( false );
            // Only the control of the chosen size mode is enabled, and finish reads only that
            // control.
            imageWidthField.setEnabled( false );
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if ( src == imageWidthRadio )
        {
            // deactivate zoom option
            zoomCombo.setEnabled( false );
            // activate image width field
            imageWidthField.setEditable( true );
            imageWidthField.setEnabled( true ); 
            // deactivate image height
            imageHeightField.setEditable( false );
            imageHeightField.setEnabled( false );
        }
        else if ( src == imageHeightRadio )
        {
            // deactivate zoom option
            zoomCombo.setEnabled( false );
            // deactivate image width and
            imageWidthField.setEditable( false );
            imageWidthField.setEnabled( false );
            // activate image height field
            imageHeightField.setEditable( true );
            imageHeightField.setEnabled( true );
        }
    }

    /**
     * Invoked when the user attempts to close the window from the window's system menu.
     * If the program does not explicitly hide or dispose the window
     * while processing this event, the window close operation will be cancelled.
     *
     * @param e the window event.
     */
    public void windowClosing( WindowEvent e )
    {
        // Closing through the title bar counts as cancel and sets status 200.
        finish(true);
    }
    /**
     * Invoked when a window has been activated.
     *
     * @param e the window event.
     */
    public void windowActivated( WindowEvent e )
    {
    }
    /**
     * Invoked when a window has been closed.
     *
     * @param e the window event.
     */
    public void windowClosed( WindowEvent e ) 
    {
    }
    /**
     * Invoked when a window is no longer active.
     *
     * @param e the window event.
     */
    public void windowDeactivated( WindowEvent e )
    {
    }
    /**
     * Invoked when a window is restored from a minimized state.
     *
     * @param e the window event.
     */
    public void windowDeiconified( WindowEvent e )
    {
    }
    /**
     * Invoked when a window changes from a normal to a minimized state.
     *
     * @param e the window event.
     */
    public void windowIconified( WindowEvent e )
    {
    }
    /**
     * Invoked the first time a window is made visible.
     *
     * @param e the window event.
     */
    public void windowOpened( WindowEvent e )
    {
    }

    /**
     * Cached by the help button after its first use; static, so shared by all dialogs.
     */
    static Class viewerClass;
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the help handler
     * needs no checked-exception handling.
     */
    static Class loadClass( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException x )
        {
            throw new NoClassDefFoundError( x.getMessage() );
        }
    }


    /**
     * Wraps each card in a scroll pane with no border or viewport border, so cards show only their
     * own margins and can scroll in a small dialog.
     */
    private class BorderlessScrollPane extends JScrollPane
    {
        public BorderlessScrollPane( Component comp )
        {
            super( comp );
            setBorder( null );
            setViewportBorder( null );
        }
    }

    /**
     * Card for rtf, xml and svg; shows a single line saying the format has no options.
     */
    private class EmptyFormatPanel extends JPanel
    {
        public EmptyFormatPanel( ActionListener l )
        {
            setBorder( panelBorder );
            setLayout( new GridBagLayout() );

            add( new LabelPanel( Messages.getString( "export.noProperty" ) ),
                                 new GridBagConstraints( 0,0, 5,1, 1.0,1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
        }
    }

    /**
     * Builds the PDF card and assigns the outer pdfNavigationCombo and pdfaCheckBox, restoring the
     * navigation index (default 2, none) and the PDF/A flag from settings.
     */
    private class PdfOptionsPanel extends JPanel
    {
        private final String[] navigationNames = { Messages.getString( "export.bookmarks" ), Messages.getString( "export.pages" ), Messages.getString( "export.none" ) };

        private JLabel navigationDescriptionLabel;

        public PdfOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            pdfNavigationCombo = new JComboBox( navigationNames );
            pdfNavigationCombo.setToolTipText( Messages.getString( "export.pdfNavigationToolTip" ) );
            pdfNavigationCombo.setMinimumSize( pdfNavigationCombo.getPreferredSize() );
            navigationDescriptionLabel = new JLabel( Messages.getString( "export.pdfNavigationDescription" ) );

            // retrieve navview combobox index for pdf export from settings
            int tempNavview = 2;
            try
            {
                // Integer.parseInt(null) also throws NumberFormatException, so a missing "navview"
                // key lands on index 2 as well.
                tempNavview = Integer.parseInt( settings.getProperty( "navview" ) );

            }
            catch (NumberFormatException ne)
            {
                tempNavview = 2;
            }

            // set navview combobox index
            pdfNavigationCombo.setSelectedIndex( tempNavview );

            // init PDFA checkbox
            boolean isPdfA = new Boolean(settings.getProperty( "pdfa", "false")).booleanValue();
            pdfaCheckBox = new JCheckBox(Messages.getString("export.pdfA"));
            pdfaCheckBox.setName( "Vcb_PdfA" );
            // Restored from "pdfa", where only "true" in any case checks the box.
            pdfaCheckBox.setSelected( isPdfA );

            // add all components
            add( new LabelPanel( Messages.getString( "export.pdfNavigation" ) ),
                                 new GridBagConstraints( 0,0, 2,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( pdfNavigationCombo,       new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( navigationDescriptionLabel, new GridBagConstraints( 1,1, 2,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(14,10,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.pdfa-titel" ) ),
                                 new GridBagConstraints( 0,2, 2,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( pdfaCheckBox,             new GridBagConstraints( 0,3, 2,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,11,0,0), 0,0) );
        }
    }

    /**
     * Builds the CSV card and assigns the outer CSV controls. Comma starts selected and the Other
     * and column-width fields start disabled, then the stored delimiter choice overrides both.
     */
    private class CsvOptionsPanel extends JPanel implements ItemListener
    {
        private ButtonGroup delimiterGroup;

        public CsvOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            // init the delimiter radio buttons
            csvCommaRadio = new JRadioButton( Messages.getString( "export.comma" ) );
            csvCommaRadio.setName( "Vrb_DelimiterComma" );
            csvCommaRadio.setSelected( true );
            csvCommaRadio.addActionListener( l );

            csvSemicolonRadio = new JRadioButton( Messages.getString( "export.semicolon" ) );
            csvSemicolonRadio.setName( "Vrb_DelimiterSemicolon" );
            csvSemicolonRadio.addActionListener( l );
            
            csvTabRadio = new JRadioButton( Messages.getString( "export.tab" ) );
            csvTabRadio.setName( "Vrb_DelimiterTab" );
            csvTabRadio.addActionListener( l );

            csvOtherRadio = new JRadioButton( Messages.getString( "export.other" ) );
            csvOtherRadio.setName( "Vrb_DelimiterOther" );
            csvOtherRadio.addActionListener( l );

            csvFixedWidthRadio = new JRadioButton( Messages.getString( "export.colswidth" )  );
            csvFixedWidthRadio.setName( "Vrb_DelimiterFixedWidth" );
            csvFixedWidthRadio.addActionListener( l );
            

            // The group keeps only one delimiter radio selected, so selecting the stored one later
            // clears the initial comma.
            delimiterGroup = new ButtonGroup();
	    delimiterGroup.add( csvCommaRadio );
	    delimiterGroup.add( csvSemicolonRadio);
	    delimiterGroup.add( csvTabRadio );
	    delimiterGroup.add( csvOtherRadio );
	    delimiterGroup.add( csvFixedWidthRadio );

            // init the Other field fo delimiter character
            csvDelimiterOtherField = new JTextField();
            csvDelimiterOtherField.setName( "Vtf_DelimiterOther" );
            csvDelimiterOtherField.setColumns( 2 );
            csvDelimiterOtherField.setEditable( false );
            csvDelimiterOtherField.setEnabled( false );

            // init the quote character field
            csvQuoteCharField = new JTextField( settings.getProperty( "quotechar", "\"" ) );
            csvQuoteCharField.setName( "Vtf_TextDelimiter" );
            csvQuoteCharField.setColumns( 2 );
            csvQuoteCharField.setMinimumSize( csvQuoteCharField.getPreferredSize() );
            
            // init the codepage field
            csvCodepageField = new JTextField();
            csvCodepageField.setName( "Vtf_CodepageCsv" );
            csvCodepageField.setColumns( 8 );
            // Default code page is the encoding an OutputStreamWriter on System.out reports, i.e.
            // the platform default.
            csvCodepageField.setText( settings.getProperty( "encoding", new OutputStreamWriter( System.out ).getEncoding() ));
            csvCodepageField.setMinimumSize( csvCodepageField.getPreferredSize() );

            // init the column widths field
            csvColsWidthField = new JTextField();
            csvColsWidthField.setName( "Vtf_ColsWidthCsv" );
            csvColsWidthField.setColumns( 18 );
            csvColsWidthField.setMinimumSize( csvColsWidthField.getPreferredSize() );
            csvColsWidthField.setEditable( false );
            csvColsWidthField.setEnabled( false );

            // configure field activation and deactivation according to selection
            String tmp = settings.getProperty( "delimiter", "Vrb_DelimiterComma" );
            // The stored value is a radio's component name; any name not listed here, including
            // "Vrb_DelimiterOther", selects Other and loads delimiter_other.
            if ( tmp.equals( "Vrb_DelimiterComma" ) )
            {                
                csvCommaRadio.setSelected( true );
            }
            else if ( tmp.equals( "Vrb_DelimiterSemicolon" ) )
            {                
                csvSemicolonRadio.setSelected( true );
            }
            else if ( tmp.equals( "Vrb_DelimiterTab" ) )
            {
                csvTabRadio.setSelected( true );
            }
            else if ( tmp.equals( "Vrb_DelimiterFixedWidth" ) )
            {                
                csvFixedWidthRadio.setSelected( true );
                csvColsWidthField.setText( settings.getProperty( "colswidth" ) );
                csvColsWidthField.setEditable( true );
                csvColsWidthField.setEnabled( true );
                csvQuoteCharField.setEditable( false );
                csvQuoteCharField.setEnabled( false );
            }
            else // other delimiter
            {
                csvOtherRadio.setSelected( true );
                csvDelimiterOtherField.setText( settings.getProperty( "delimiter_other" ) );
                csvDelimiterOtherField.setEditable( true );
                csvDelimiterOtherField.setEnabled( true );
            }
            csvDelimiterOtherField.setMinimumSize( csvDelimiterOtherField.getPreferredSize() );
                
            // retrieve data_only value from settings
            boolean isDataOnly = new Boolean(settings.getProperty( "data_only", "false" )).booleanValue();

            // init export data only checkbox
            csvDataOnlyCheckBox = new JCheckBox(Messages.getString("export.csvDataOnly") );
            csvDataOnlyCheckBox.setName( "Vcb_CsvDataOnly" );
            csvDataOnlyCheckBox.setSelected( isDataOnly );
            csvDataOnlyCheckBox.addItemListener( this );

            // init export data column names checkbox
            csvColumnNamesCheckBox = new JCheckBox(Messages.getString("export.csvDataColumnNames" ));
            csvColumnNamesCheckBox.setName( "Vcb_CsvData_ColumnNames" );
            // Column names default to checked but are enabled only when data-only is checked.
            csvColumnNamesCheckBox.setSelected( new Boolean(settings.getProperty( "data_with_columnNames", "true" )).booleanValue() );
            // configure field activation and deactivation according to selection
            csvColumnNamesCheckBox.setEnabled( isDataOnly ); 


            add( new LabelPanel( Messages.getString( "export.delimiter" ) ),
                                 new GridBagConstraints( 0,0, 5,1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvCommaRadio,            new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,10), 0,0) );
            add( csvSemicolonRadio,            new GridBagConstraints( 1,1, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,10), 0,0) );            
            add( csvTabRadio,              new GridBagConstraints( 2,1, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,10), 0,0) );
            add( csvOtherRadio,            new GridBagConstraints( 3,1, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvDelimiterOtherField,   new GridBagConstraints( 4,1, 1,1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvFixedWidthRadio,       new GridBagConstraints( 0,2, 4,1, 1.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( csvColsWidthField,        new GridBagConstraints( 4,2, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.quotechar" ) ),
                                 new GridBagConstraints( 0,3, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvQuoteCharField,        new GridBagConstraints( 0,4, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.codepage" ) ),
                                 new GridBagConstraints( 0,5, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvCodepageField,         new GridBagConstraints( 0,6, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.data_only" ) ),
                                 new GridBagConstraints( 0,7, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( csvDataOnlyCheckBox,      new GridBagConstraints( 0,8, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,11,0,0), 0,0) );
            add( csvColumnNamesCheckBox,   new GridBagConstraints( 0,9, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,21,0,0), 0,0) );
        }

        /*
         * Invoked when an item state has changed
         */
        public void itemStateChanged( ItemEvent e )
        {
            // Keeps the column-names box enabled exactly while data-only is checked; its checked
            // state survives disabling, and finish reads it only in data-only mode.
            final Object src = e.getSource();
                        
            if ( src == csvDataOnlyCheckBox )
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    csvColumnNamesCheckBox.setEnabled( true );
                }
                else
                {
                    csvColumnNamesCheckBox.setEnabled( false );
                }
            }
        }
    }

    /**
     * Builds the HTML card and assigns the outer HTML controls. The item listener is registered
     * before the saved state is applied, so restoring multi-page fires it.
     */
    private class HtmlOptionsPanel extends JPanel implements ItemListener
    {
        private JLabel navigationDescriptionLabel;

        private String[] navigationNames = { Messages.getString( "export.both" ), Messages.getString( "export.top" ), Messages.getString( "export.bottom" ), Messages.getString( "export.none" ) };

        public HtmlOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            multiplePagesCheckBox = new JCheckBox(Messages.getString("export.multiplePages"));
            multiplePagesCheckBox.setName( "Vcb_MultiplePages" );
            multiplePagesCheckBox.addItemListener(this);

            concatHeaderFooterCheckBox = new JCheckBox(Messages.getString("export.concatHeaderFooter"));
            concatHeaderFooterCheckBox.setName( "Vcb_ConcatHF" );

            htmlNavigationCombo = new JComboBox(navigationNames);
            htmlNavigationCombo.setName( "Vcobo_navigation" );
            htmlNavigationCombo.setMinimumSize( htmlNavigationCombo.getPreferredSize() );
            navigationDescriptionLabel = new JLabel(Messages.getString("export.navigation_description"));

            // retrieve multiplePages value
            boolean isMultiplePages = new Boolean(settings.getProperty("multiplePages", "true")).booleanValue();

            // set the state if the checkbox
            multiplePagesCheckBox.setSelected(isMultiplePages);

            // configure field activation and deactivation according to selection
            concatHeaderFooterCheckBox.setSelected(new Boolean(settings.getProperty("concatHF", "false")).booleanValue());
            // When multi-page is restored as true, the setSelected above fires itemStateChanged,
            // which unchecks concat and picks navigation 1; the concat value and navigation index
            // set here override those side effects.
            concatHeaderFooterCheckBox.setEnabled(!isMultiplePages);

            // configure field activation and deactivation according to selection
            if (isMultiplePages)
            {
                // The stored navigation index applies only to multi-page output; single page
                // forces index 3 (none) and disables the combo and its label.
                int index = new Integer(settings.getProperty("navigationIndex", "0")).intValue();
                htmlNavigationCombo.setSelectedIndex(index);
            }
            else
            {
                htmlNavigationCombo.setSelectedIndex(3);
                htmlNavigationCombo.setEnabled(false);
                navigationDescriptionLabel.setEnabled(false);
            }

            add( new LabelPanel( Messages.getString( "export.layout" ) ),
                                 new GridBagConstraints( 0,0, 2,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( multiplePagesCheckBox,    new GridBagConstraints( 0,1, 2,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,0,0), 0,0) );
            add( concatHeaderFooterCheckBox,
                                           new GridBagConstraints( 0,2, 2,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,20,0,0), 0,0) );

            add( htmlNavigationCombo,      new GridBagConstraints( 0,4, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,23,0,0), 0,0) );
            add( navigationDescriptionLabel, new GridBagConstraints( 1,4, 1,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12,10,0,5), 0,0) );
        }

        /*
         * Invoked when an item state has changed
         */
        public void itemStateChanged( ItemEvent e )
        {
            final Object src = e.getSource();

            // Checking multi-page unchecks and disables concat and resets navigation to index 1
            // (top); unchecking enables concat and forces navigation to 3 (none), disabled.
            if ( src == multiplePagesCheckBox )
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    concatHeaderFooterCheckBox.setSelected(false);
                    concatHeaderFooterCheckBox.setEnabled(false);
                    htmlNavigationCombo.setSelectedIndex(1);
                    htmlNavigationCombo.setEnabled(true);
                    navigationDescriptionLabel.setEnabled(true);
                }
                else
                {
                    concatHeaderFooterCheckBox.setEnabled(true);
                    htmlNavigationCombo.setSelectedIndex(3);
                    htmlNavigationCombo.setEnabled(false);
                    navigationDescriptionLabel.setEnabled(false);
                }
            }
        }
    }

    /**
     * Builds the Excel card and assigns the outer Excel controls; the last entry of the truncate
     * and distribution combos is server default, index 2 and 6, used when settings hold no number.
     */
    private class XlsOptionsPanel extends JPanel
    {
        private JLabel truncateLabel;
        private JLabel distributionLabel;
        private JLabel  groupLevelLabel;
        private final String[] truncateNames = { Messages.getString( "yes"  ), Messages.getString( "no" ), Messages.getString( "export.serverdefault" ) };
        private final String[] distributionNames = { Messages.getString( "export.staticlayout" ), Messages.getString( "export.oneline" ), Messages.getString( "export.linebreak" ), Messages.getString( "export.multicells" ), Messages.getString( "export.mergecells" ), Messages.getString( "export.singlecell" ), Messages.getString( "export.serverdefault" ) };
        private final String[] groupLevelNames = { "0", "1", "2", "3", "4", "5", "6", "7" };

        public XlsOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            truncateLabel = new JLabel( Messages.getString( "export.cellTruncatingBehaviour" ) );
            truncateLabel.setToolTipText( Messages.getString( "export.cellTruncatingBehaviourToolTip" ) );
            xlsTruncateCombo = new JComboBox( truncateNames );
            xlsTruncateCombo.setToolTipText( Messages.getString( "export.cellTruncatingBehaviourToolTip" ) );
            xlsTruncateCombo.setMinimumSize( xlsTruncateCombo.getPreferredSize() );

            distributionLabel = new JLabel( Messages.getString( "export.cellDistribution" ) );
            distributionLabel.setToolTipText( Messages.getString( "export.cellDistributionToolTip" ) );
            xlsDistributionCombo = new JComboBox( distributionNames );
            xlsDistributionCombo.setToolTipText( Messages.getString( "export.cellDistributionToolTip" ) );
            xlsDistributionCombo.setMinimumSize( xlsDistributionCombo.getPreferredSize() );

            firstGroupAsSheetsCheckBox = new JCheckBox( Messages.getString( "export.firstGroupAsSheets" ) );
            firstGroupAsSheetsCheckBox.setToolTipText( Messages.getString( "export.firstGroupAsSheetsToolTip" ) );
            firstGroupAsSheetsCheckBox.setName( "Vcb_FirstGroupAsSheets" );
            
            groupLevelLabel = new JLabel( Messages.getString( "export.groupLevels" ) );
            groupLevelLabel.setToolTipText( Messages.getString( "export.groupLevelsToolTip" ) );
            xlsGroupLevelCombo = new JComboBox( groupLevelNames );
            xlsGroupLevelCombo.setToolTipText( Messages.getString( "export.groupLevelsToolTip" ) );
            xlsGroupLevelCombo.setMinimumSize( xlsGroupLevelCombo.getPreferredSize() );

            int selectedIdx;
            selectedIdx = 2;
            try
            {
                // A missing key reaches the catch, since parseInt(null) throws
                // NumberFormatException, and keeps server default.
                selectedIdx = Integer.parseInt( settings.getProperty( "celltruncate" ) );
            }
            catch (NumberFormatException ex)
            {
                selectedIdx = 2;
            }
            xlsTruncateCombo.setSelectedIndex( selectedIdx );

            selectedIdx = 6;
            try
            {
                selectedIdx = Integer.parseInt( settings.getProperty( "celldistribution" ) );
            }
            catch (NumberFormatException ex)
            {
                selectedIdx = 6;
            }
            xlsDistributionCombo.setSelectedIndex( selectedIdx );

            // add the First Group As Sheets CheckBox
            boolean isFirstGroupAsSheets = new Boolean(settings.getProperty("firstGroupAsSheets", "false")).booleanValue();
            // set the state if the checkbox
            firstGroupAsSheetsCheckBox.setSelected( isFirstGroupAsSheets );

            selectedIdx = 0;
            try
            {
                // Group level defaults to index 0 when none is saved; finish never saves 0, so
                // only levels 1 to 7 are ever restored.
                selectedIdx = Integer.parseInt( settings.getProperty( "groupLevelIndex" ) );
            }
            catch (NumberFormatException ex)
            {
                selectedIdx = 0;
            }
            xlsGroupLevelCombo.setSelectedIndex( selectedIdx );          

            // add all components
            add( new LabelPanel( Messages.getString( "export.layout" ) ),
                                 new GridBagConstraints( 0,0, 5,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( truncateLabel,            new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13,10,0,5), 0,0) );
            add( xlsTruncateCombo,         new GridBagConstraints( 4,1, 3,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( distributionLabel,        new GridBagConstraints( 0,2, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13,10,0,5), 0,0) );
            add( xlsDistributionCombo,     new GridBagConstraints( 4,2, 3,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( firstGroupAsSheetsCheckBox, new GridBagConstraints( 0,3, 5,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.outline" ) ),
                                 new GridBagConstraints( 0,4, 5,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( groupLevelLabel,          new GridBagConstraints( 0,5, 3,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(13,10,0,5), 0,0) );
            add( xlsGroupLevelCombo,       new GridBagConstraints( 4,5, 1,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
        }
    }
    
    /**
     * Assigns the static PostScript radios and selects the stored level.
     */
    private class PsLevelOptionsPanel extends JPanel
    {
        private ButtonGroup group;
        
        public PsLevelOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            psLevel1Radio = new JRadioButton( Messages.getString( "export.psLevel1" ) );
            psLevel1Radio.setName( "Vrb_PsLevel1" );
            psLevel2Radio = new JRadioButton( Messages.getString( "export.psLevel2" ) );
            psLevel2Radio.setName( "Vrb_PsLevel2" );
            psLevel3Radio = new JRadioButton( Messages.getString( "export.psLevel3" ) );
            psLevel3Radio.setName( "Vrb_PsLevel3" );
             // retrieve postscript level value
            int selectedIdx = 3;
            try
            {
                selectedIdx = Integer.parseInt( settings.getProperty( "level", "3" ) );
            }
            catch (NumberFormatException ex)
            {
                selectedIdx = 3;
            }
            
            // Level 1 or 2 selects that radio; 3 or any other number, as well as unparsable text,
            // selects level 3.
            switch ( selectedIdx )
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
          
            // init button group
            group = new ButtonGroup();
            group.add( psLevel1Radio );
            group.add( psLevel2Radio );
            group.add( psLevel3Radio );
            
            // add all components
            add( new LabelPanel( Messages.getString( "export.psLevel" ) ),
                                 new GridBagConstraints( 0,0, 1,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( psLevel1Radio,            new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,0,0), 0,0) );
            add( psLevel2Radio,            new GridBagConstraints( 0,2, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,0,0), 0,0) );
            add( psLevel3Radio,            new GridBagConstraints( 0,3, 1,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,0,0), 0,0) );
        }
    }

    /**
     * Builds the text card: newline combo, page break radios with an Other field, and a code page
     * combo holding every charset name and alias of the running JVM.
     */
    private class NewlineOptionsPanel extends JPanel
    {
        private ButtonGroup pageBreakGroup;
        
        private final String[] newlineNames = { "Windows", "Mac OS", "Unix" };
              
        public NewlineOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            newlineCombo = new JComboBox( newlineNames );
            newlineCombo.setMinimumSize( newlineCombo.getPreferredSize() );
            
            // retrieve newline combobox index from settings
            int selectedIdx = -1;
            try
            {
                selectedIdx = Integer.parseInt( settings.getProperty( "newline" ) );
            }
            catch (NumberFormatException ex)
            {
                selectedIdx = -1;
            }
            // With no stored index the choice follows os.name: containing "win" gives 0, else
            // containing "mac" gives 1, else 2; if reading the property throws, Windows is
            // assumed. "Mac OS X" gives index 1.
            if ( selectedIdx != -1 )
            {
                // set the preconfigured value for newline character
                newlineCombo.setSelectedIndex( selectedIdx );    
            }
            else // calculate the default setting
            {
                String OS;
                try{
                    OS = System.getProperty("os.name").toLowerCase(); // NO I18N
                }
                catch (Throwable ex) // Windows
                {OS = "win";} // NO I18N
                
                if ( OS.indexOf("win") != -1 ) // NO I18N
                    newlineCombo.setSelectedIndex( 0 );// Windows EOL
                else if ( OS.indexOf("mac") != -1 ) // NO I18N
                        newlineCombo.setSelectedIndex( 1 ); // MAC EOL
                    else
                        newlineCombo.setSelectedIndex( 2 );// Unix anything else
            }                
                
            pageBreakLineRadio = new JRadioButton( Messages.getString( "export.pageBreak_Line" )  );
            pageBreakLineRadio.setName( "Vrb_PageBreakLine" );
            pageBreakLineRadio.addActionListener( l );
            pageBreakFormFeedRadio = new JRadioButton( Messages.getString( "export.pageBreak_StrgL" ) );
            pageBreakFormFeedRadio.setName( "Vrb_PageBreakStrgL" );
            pageBreakFormFeedRadio.addActionListener( l );
            pageBreakOtherRadio = new JRadioButton( Messages.getString( "export.other" ) );
            pageBreakOtherRadio.setName( "Vrb_PageBreakOther" );
            pageBreakOtherRadio.addActionListener( l );

            pageBreakGroup = new ButtonGroup();
	    pageBreakGroup.add( pageBreakLineRadio );
	    pageBreakGroup.add( pageBreakFormFeedRadio);
	    pageBreakGroup.add( pageBreakOtherRadio );

            // init pagebreak character field
            pageBreakOtherField = new JTextField();
            pageBreakOtherField.setName( "Vtf_PageBreakOther" );
            pageBreakOtherField.setColumns( 10 );
            pageBreakOtherField.setEditable( false );
            pageBreakOtherField.setEnabled( false );
            pageBreakOtherField.setMinimumSize( pageBreakOtherField.getPreferredSize() ); 
            
            // retrieve pagebreak_configuration
            int pagebreak_cfg = 0;
            try
            {
                // 0 line, 1 form feed, 2 Other with its saved text and the field enabled; unknown
                // numbers and unparsable text fall back to line.
                pagebreak_cfg = Integer.parseInt( settings.getProperty( "pagebreak", "0" ) );

            }
            catch (NumberFormatException ne)
            {
                pagebreak_cfg = 0;
            }
                
            // set pagebreak selection in GUI
            switch ( pagebreak_cfg )
            {
                case 1:
                    pageBreakFormFeedRadio.setSelected( true );
                    break;
                case 2:
                    pageBreakOtherRadio.setSelected( true );
                    pageBreakOtherField.setText( settings.getProperty( "pagebreak_Other", "" ) );
                    pageBreakOtherField.setEditable( true );
                    pageBreakOtherField.setEnabled( true );
                    break;
                default:
                    pageBreakLineRadio.setSelected( true );
                    break;
            }

            // create list of supported encoding
            Set codes = new HashSet();
            // A HashSet removes names that appear both as a display name and an alias.
            Map encsets = Charset.availableCharsets();
            for ( Iterator iter = encsets.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry  = (Map.Entry)iter.next();
                Charset enc      = (Charset)entry.getValue();
                codes.add( enc.displayName() );
                codes.addAll( enc.aliases() );
            }
            Object[] iso = codes.toArray();
            // Sorted in natural String order, so upper-case names come before lower-case ones.
            Arrays.sort( iso );

            codepageCombo = new JComboBox( iso );
            new AutoCompleteComboBox( codepageCombo );
            codepageCombo.setName( "Vtf_Codepage" );
            codepageCombo.setSelectedItem( settings.getProperty(
                    "encoding",
                    new OutputStreamWriter( System.out ).getEncoding() ) );
            codepageCombo.setMinimumSize( codepageCombo.getPreferredSize() );

           
            add( new LabelPanel( Messages.getString( "export.newline" ) ),
                                 new GridBagConstraints( 0,0, 4,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(7,0,0,0), 0,0) );
            add( newlineCombo,             new GridBagConstraints( 0,1, 2,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.pagebreak" ) ),
                                 new GridBagConstraints( 0,2, 4,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( pageBreakLineRadio,       new GridBagConstraints( 0,3, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( pageBreakFormFeedRadio,   new GridBagConstraints( 1,3, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( pageBreakOtherRadio,      new GridBagConstraints( 2,3, 1,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( pageBreakOtherField,      new GridBagConstraints( 3,3, 1,1, 1.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,0,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.codepage" ) ),
                                 new GridBagConstraints( 0,4, 4,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( codepageCombo,            new GridBagConstraints( 0,5, 4,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
        }
    }

    /**
     * Builds the image card and assigns the outer image controls. The size mode comes from
     * "imagesize" (0 zoom, 1 width, 2 height) and only that mode's control is enabled; the
     * background text is restored as saved.
     */
    private class ImageOptionsPanel extends JPanel
    {
        private ButtonGroup zoomGroup;
        
        public ImageOptionsPanel( ActionListener l )
        {
            setLayout( new GridBagLayout() );
            setBorder( panelBorder );

            zoomRadio = new JRadioButton( Messages.getString( "export.zoom_" ) );
            zoomRadio.setName( "Vrb_Zoom" );
            zoomRadio.addActionListener( l );
            imageWidthRadio = new JRadioButton( Messages.getString( "export.imagewidth_" ) );
            imageWidthRadio.setName( "Vrb_ImageWidth" );
            imageWidthRadio.addActionListener( l );
            imageHeightRadio = new JRadioButton( Messages.getString( "export.imageheight_" ) );
            imageHeightRadio.setName( "Vrb_ImageHeight" );
            imageHeightRadio.addActionListener( l );

            zoomGroup = new ButtonGroup();
	    zoomGroup.add( zoomRadio );
	    zoomGroup.add( imageWidthRadio);
	    zoomGroup.add( imageHeightRadio );

            final String[] zoomNames = { "200%", "150%", "100%", "75%", "50%", "25%", "10%" };
            zoomCombo = new JComboBox( zoomNames );
            zoomCombo.setName( "Vcb_Zoom" ); 
            zoomCombo.setToolTipText( Messages.getString( "export.zoomToolTip" ) );
            zoomCombo.setEnabled( false );
            
            // init an Other field fo width
            imageWidthField = new JTextField();
            imageWidthField.setName( "Vtf_Width" );
            imageWidthField.setToolTipText( Messages.getString( "export.imagewidthToolTip" ) );
            imageWidthField.setEnabled( false );
            // The width field takes the zoom combo's preferred size as its minimum, since both
            // share column 1.
            imageWidthField.setMinimumSize( zoomCombo.getPreferredSize() );
            // init an Other field fo height
            imageHeightField = new JTextField();
            imageHeightField.setName( "Vtf_Height" );
            imageHeightField.setToolTipText( Messages.getString( "export.imageheightToolTip" ) );
            imageHeightField.setColumns( 10 );
            imageHeightField.setEnabled( false );
            imageHeightField.setMinimumSize( imageHeightField.getPreferredSize() );
             // retrieve image size config from settings
            int tempImageSize = 0;
            try
            {
                // Unknown numbers and unparsable text fall to the default case, zoom.
                tempImageSize = Integer.parseInt( settings.getProperty( "imagesize", "0" ) );

            }
            catch (NumberFormatException ne)
            {
                tempImageSize = 0;
            }
                
            // set the preconfigured value for export image size  and fields activation and deactivation according to selection
            switch ( tempImageSize )
            {
                case 1:
                    imageWidthRadio.setSelected( true );
                    imageWidthField.setText( settings.getProperty( "width", "" ) );
                    imageWidthField.setEnabled( true );
                    break;
                case 2:
                    imageHeightRadio.setSelected( true );
                    imageHeightField.setText( settings.getProperty( "height", "" ) );
                    imageHeightField.setEnabled( true );
                    break;
                default:
                    zoomRadio.setSelected( true );
                    // Default zoom is "100%"; a saved value not in the list leaves the combo's
                    // selection unchanged, since this combo is not editable.
                    zoomCombo.setSelectedItem( settings.getProperty( "zoom", "100%" ) );
                    zoomCombo.setEnabled( true );
                    break;    
            }          
            
            // init background field
            backgroundField = new JTextField();
            backgroundField.setName( "Vtf_Background" );
            backgroundField.setToolTipText( Messages.getString( "export.backgroundToolTip" ) );
            backgroundField.setColumns( 10 );
            // getProperty returns null when no background was saved, and setText(null) leaves the
            // field empty.
            backgroundField.setText( settings.getProperty( "background" ) );
            backgroundField.setMinimumSize( backgroundField.getPreferredSize() );
                                   
            add( new LabelPanel( Messages.getString( "export.imagesize" ) ),
                                 new GridBagConstraints( 0,0, 3,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( zoomRadio,       new GridBagConstraints( 0,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( zoomCombo,       new GridBagConstraints( 1,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( imageWidthRadio,       new GridBagConstraints( 0,2, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( imageWidthField,            new GridBagConstraints( 1,2, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( imageHeightRadio, new GridBagConstraints( 0,3, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,0,0), 0,0) );
            add( imageHeightField,            new GridBagConstraints( 1,3, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( new JLabel(),                    new GridBagConstraints( 2,1, 1,1, 0.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( new LabelPanel( Messages.getString( "export.background" ) ),
                                 new GridBagConstraints( 0,4, 3,1, 1.0,0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0), 0,0) );
            add( backgroundField,            new GridBagConstraints( 0,5, 2,1, 0.0,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10,14,0,0), 0,0) );
        }
    }
}
