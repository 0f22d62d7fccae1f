package com.inet.viewer.print;

import com.inet.viewer.PromptFactory;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.URISyntax;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PrintDialog extends JDialog
  implements ActionListener {
    /**
     * This is the caller's set. The panels change it in place as options change, and the caller
     * reads the choices from it after the dialog closes.
     */
    final HashPrintRequestAttributeSet  attributes;  // what the user picked
    final ResourceBundle                resources;   // local resources
    PrintService                        printService = PrintServiceLookup.lookupDefaultPrintService();
    PrinterJob                          printerJob;
    DocFlavor                           flavor;  // what flavor of data we print
    private static final Insets         defaultInsets    = new Insets( 6, 6, 6, 6 );
    /**
     * Insets with gaps that's a little smaller than default.
     */
    final static Insets               smallInsets      = new Insets( 3, 6, 3, 6 );
    /**
     * Result of the dialog: 1 if approved, 2 if cancelled.
     */
    private int                           status;
    // Panels:
    private GeneralPanel                  generalPanel;
    private PageSetupPanel                pageSetupPanel;
    private AppearancePanel               appearancePanel;
    private JTabbedPane                   tabbedPane;
    // buttons:
    private JButton                       cancelButton;
    private JButton                       printButton;
    /**
     * if we've already started preloading. We use this to fire up a background thread that will pre-create the
     * first dialog and start it once.
     */
    private static boolean              initStarted = false;
    // resource bundle used by shared resources
    private static ResourceBundle       sharedResources;
    // Printers to list and select.
    static PrintService[]               printServices;
    /**
     * Passed through unchanged. Preloading passes 0.
     */
    private final int                     formatHandling;
    // Class objects we use in reflection calls:
    static Class                        destinationClass;
    static Class                        mediaClass;
    static Class                        copiesClass;
    static Class                        sheetCollateClass;
    static Class                        orientationClass;
    static Class                        printQualityClass;
    static Class                        sidesClass;

    private PrintDialog(Dialog owner, String title, PrinterJob printerJob, HashPrintRequestAttributeSet attributes, ResourceBundle resources, int formatHandling) {
      super( owner, title, true );
      this.attributes = attributes;
      this.printerJob = printerJob;
      this.resources = resources;
      this.formatHandling = formatHandling;
      buildLayout();
    }

    private PrintDialog(Frame owner, String title, PrinterJob printerJob, HashPrintRequestAttributeSet attributes, ResourceBundle resources, int formatHandling) {
      super( owner, title, true );
      this.attributes = attributes;
      this.printerJob = printerJob;
      this.resources = resources;
      this.formatHandling = formatHandling;
      buildLayout();
    }

    /**
     * Brings up the dialog modally and returns it after it was closed. The attributes are the initial requested attributes
     * and receive the user's updates.
     */
    @SuppressWarnings("deprecation")
    public static PrintDialog showPrintDialog( Component c, PrinterJob printerJob, HashPrintRequestAttributeSet attributes, int formatHandling ) {
      // preload queues its work and returns at once. createDialog then performs the lookups
      // synchronously anyway.
      preload();
      PrintDialog dialog = createDialog( c, printerJob, attributes, formatHandling );
      // Because the dialog is modal, this blocks until dispose(int) records the status; callers
      // read getPrintService afterwards. ViewerException from createDialog passes through
      // unchecked, since this method declares no throws.
      dialog.show(); // must be modal!
      return dialog;
    }

    /**
     * Create and return a new dialog. It is resolved if this is a Frame or Dialog parent window.
     * 
     * @throws ViewerException if no print service exists
     */
    private static PrintDialog createDialog( Component c, PrinterJob printerJob, HashPrintRequestAttributeSet attributes, int formatHandling ) throws ViewerException {
      // The lookup is tried a second time when the first finds nothing. Only a second empty result
      // throws.
      printServices = PrinterJob.lookupPrintServices();
      if( printServices == null || printServices.length == 0) {
        printServices = PrinterJob.lookupPrintServices();
      }
      // The bundle is reloaded on every call, replacing whatever preload stored.
      sharedResources = ResourceBundle.getBundle( "com.inet.viewer.print.LanguageResources" );
      if( printServices == null || printServices.length == 0) {
        throw new ViewerException( lookupString( "dialog.noprintermsg", sharedResources ) ); 
      }
      // Create the dialog
      Window owner = PromptFactory.getOwnerWindow( c );
      PrintDialog dlg;
      String title = lookupString( "dialog.printtitle", sharedResources );
      // Any owner that is not a Frame is cast to Dialog. A null owner passes the cast and yields a
      // dialog without owner.
      if( owner instanceof Frame ) {
        dlg = new PrintDialog( (Frame)owner, title, printerJob, attributes, sharedResources, formatHandling );
      } else {
        dlg = new PrintDialog( (Dialog)owner, title, printerJob, attributes, sharedResources, formatHandling );
      }
      return dlg;
    }

    /**
     * After constructing the dialog call this method to do the layout of its various components.
     */
    private void buildLayout() {
      // printerJob must not be null. Its service replaces the default service from the field
      // initializer.
      printService = printerJob.getPrintService();
      // This flavor is what the panels pass when asking the service for supported values.
      flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE; // default
      // plug everything in a tabbed pane
      Container dialogPane = getContentPane();
      dialogPane.setLayout( new BorderLayout() );
      tabbedPane = new JTabbedPane();
      // Specify insets
      tabbedPane.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
      // Create General Settings panel:
      String Stitle = text( "tab.general" );
      int nmnemonic = getMnemonicCode( "tab.general.vkMnemonic" );
      generalPanel = new GeneralPanel();
      generalPanel.setName( "Vpnl_General" );
      tabbedPane.add( Stitle, generalPanel );
      // Mnemonic indexes 0, 1 and 2 follow the order of the add calls, so they must change
      // together.
      tabbedPane.setMnemonicAt( 0, nmnemonic );
      // Create Page Setup panel:
      Stitle = text( "tab.pagesetup" );
      nmnemonic = getMnemonicCode( "tab.pagesetup.vkMnemonic" );
      pageSetupPanel = new PageSetupPanel();
      pageSetupPanel.setName( "Vpnl_PageSetup" );
      tabbedPane.add( Stitle, pageSetupPanel );
      tabbedPane.setMnemonicAt( 1, nmnemonic );
      // Create Appearance panel
      Stitle = text( "tab.appearance" );
      nmnemonic = getMnemonicCode( "tab.appearance.vkMnemonic" );
      appearancePanel = new AppearancePanel();
      appearancePanel.setName( "Vpnl_Appearance" );
      tabbedPane.add( Stitle, appearancePanel );
      tabbedPane.setMnemonicAt( 2, nmnemonic );
      // Add tabbed pane to the dialog
      dialogPane.add( tabbedPane, BorderLayout.CENTER );
      // Print and cancel buttons
      JPanel pan1 = new JPanel( new FlowLayout( FlowLayout.TRAILING ) );
      printButton = createNamedButton( "button.print", text( "button.print" ), this );
      pan1.add( printButton );
      // Enter anywhere in the dialog triggers Print.
      this.getRootPane().setDefaultButton( printButton );
      cancelButton = createNamedButton( "button.cancel", text( "button.cancel" ), this );
      // This must follow the creation of cancelButton, whose input and action maps receive the
      // Escape binding.
      installEscapeKey();
      pan1.add( cancelButton );
      dialogPane.add( pan1, BorderLayout.SOUTH );
      addWindowListener( new WindowAdapter() {
        public void windowClosing( WindowEvent e ) {
          // Closing the window counts as Cancel.
          dispose( 2 );
        }
      } );
      pack();
      // The dialog is packed first so the placement uses its final size.
      setLocationRelativeTo( getParent() );
      // Update all the panels from the attributes (delay till we get to the event dispatch thread!)
      if( SwingUtilities.isEventDispatchThread() ) {
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            refreshAllPanels();
          }
        } );
      } else {
        refreshAllPanels();
      }
    } // END OF buildLayout()

    private void installEscapeKey() {
      AbstractAction cancelAction = new AbstractAction() {
        public void actionPerformed( ActionEvent e ) {
          dispose( 2 );
        }
      };
      KeyStroke keystroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
      // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
      InputMap im = cancelButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
      ActionMap am = cancelButton.getActionMap();
      if( im != null && am != null ) {
        im.put( keystroke, "cancel" );
        am.put( "cancel", cancelAction );
      }
    }
    
    /**
     * @return the selected print service after executing this dialog
     */
    public PrintService getPrintService() {
      // Status is 1 only after Print, with the file prompt approved when printing to file. Cancel
      // (2) and a dialog never closed (0) both give null.
      if( status == 1 ) {
        return printService;
      } else {
        return null;
      }
    }

    void dispose( int status ) {
      // The status is set before super.dispose so it is in place when the modal show() returns.
      this.status = status;
      super.dispose();
    }

    /**
     * the only AL, for both buttons
     */
    public void actionPerformed( ActionEvent e ) {
      Object source = e.getSource();
      boolean success = false;
      // these are the only action buttons
      if( source == printButton ) {
        // if print to file, ask for the file
        success = true;
        if( generalPanel.isPrintToFile() ) {
          success = promptForFile();
        } else { // doesn't print to file
          // if the user picks to print to a printer, remove any attribute for printing to file by name
          Class cls = destinationClass != null ? destinationClass : (destinationClass = loadClass( "javax.print.attribute.standard.Destination" ));
          attributes.remove( cls );
        }
        // Appearance options are applied only through the Print button. Cancel, Escape and closing
        // the window never reach this.
        appearancePanel.applySettingsLater();
      }
      // The dialog always closes here. If the user cancels the file prompt, the whole dialog ends
      // with status 2 rather than going back to the tabs.
      dispose( success ? 1 : 2 );
    }

    /**
     * Asks for the file to print to. Return success if you can go ahead and print (a file was chosen and stored as
     * destination).
     */
    private boolean promptForFile() {
      // first check if destinationAttr is nonNull and a URI.  If it is,
      // we'll use that as a default.
      Class cls = destinationClass != null ? destinationClass : (destinationClass = loadClass( "javax.print.attribute.standard.Destination" ));
      URISyntax destinationAttr = (Destination)attributes.get( cls );
      if( destinationAttr == null ) {
        destinationAttr = (Destination)attributes.get( cls );
        if( destinationAttr == null ) {
          destinationAttr = (Destination)printService.getDefaultAttributeValue( cls );
          if( destinationAttr == null ) {
            try {
              destinationAttr = new Destination( new URI( "file:out.prn" ) );
            } catch( URISyntaxException use ) {
            }
          }
        }
      }
      File f;
      if( destinationAttr != null ) {
        try {
          // new File(URI) accepts only absolute, hierarchical file URIs. Anything else throws,
          // including the opaque default file:out.prn, and then falls back to the relative file
          // out.prn in the working directory.
          f = new File( destinationAttr.getURI() );
        } catch( Exception e ) {
          f = new File( "out.prn" );
        }
      } else {
        f = new File( "out.prn" );
      }
      JFileChooser fc = new PrintToFileChooser();
      fc.setApproveButtonText( text( "button.ok" ) );
      fc.setDialogTitle( text( "dialog.printtofile" ) );
      fc.setSelectedFile( f );
      // Passing null keeps the approve text set above. The chooser is modal, so this blocks until
      // it closes.
      boolean approve = ( fc.showDialog( this, null ) == JFileChooser.APPROVE_OPTION );
      if(approve) {
        f = fc.getSelectedFile();
        try {
          attributes.add( new Destination( f.toURI() ) );
        } catch( Exception e ){
          attributes.remove( cls );
        }
      } else {
        // No file was chosen: remove the destination attribute.
        attributes.remove( cls );
      }
      return approve;
    }

    /**
     * File chooser that confirms overwriting an existing file and checks that the file can be written.
     */
    private class PrintToFileChooser extends JFileChooser {
      /**
       * Allow the user to choose Yes or No if the file they have indicated as the destination exists.
       */
      public void approveSelection() {
        File f = getSelectedFile();
        boolean exists;
        try {
          // A SecurityException is treated as "does not exist", so no overwrite question is asked.
          exists = f.exists();
        } catch( SecurityException se ) {
          exists = false;
        }
        if( exists ) {
          if( JOptionPane.showConfirmDialog( this, text( "dialog.overwrite" ), text( "dialog.owtitle" ), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            // Answering No returns without approving, leaving the chooser open for another choice.
            return;
          }
        }
        // Since the file probably doesn't exist, try to create it.
        try {
          // This checks that the file can be created. The file is deleted only when this call
          // created it, so an existing file the user agreed to overwrite stays in place. An
          // IOException means it cannot be created, and returning without approveSelection keeps
          // the chooser open.
          if( f.createNewFile()) {
            f.delete();
          }
        } catch( IOException ioe ) {
          JOptionPane.showMessageDialog( this, text( "dialog.writeerror" ) + " " + f,
          text( "dialog.owtitle" ),
          JOptionPane.WARNING_MESSAGE );
          return;
        } catch( SecurityException se ) {
          // ok if security exception, we'll have to trust them anyway
        }
        // check that we can write or create the file
        File parent = f.getParentFile();
        // An existing path must be a regular, writable file. Directories and read-only files are
        // refused.
        if( f.exists() && (!f.isFile() || !f.canWrite())) {
          JOptionPane.showMessageDialog( this, text( "dialog.writeerror" ) + " " + f,
          text( "dialog.owtitle" ),
          JOptionPane.WARNING_MESSAGE );
          return;
        } else if( parent != null && (!parent.exists() || parent.exists() && !parent.canWrite())) {
          JOptionPane.showMessageDialog( this, text( "dialog.writeerror" ) + " " + f,
          text( "dialog.owtitle" ),
          JOptionPane.WARNING_MESSAGE );
          return;
        }
        super.approveSelection();
      }
    }

    /**
     * Update all the panels' state to reflect the current state of the currently selected printer and the request set passed in
     * at construction.
     */
    @SuppressWarnings("deprecation")
    void refreshAllPanels() {
      generalPanel.updateInfo();
      pageSetupPanel.updateInfo();
      appearancePanel.updateInfo();
      // The dialog is packed again because the refresh can change labels and enabled options after
      // the first pack in buildLayout.
      pack();
    }

    /**
     * Starts, only once, the background preloading of the resources, the icons and the print service.
     */
    public static void preload() {
      // initStarted is static, so preloading starts at most once per class, not once per dialog.
      if( !initStarted ) {
        initStarted = true;
        SwingUtilities.invokeLater( new Runnable() {
          // The list of image resources we will use in the panels.
          private final String[] fileNames = {
              "orientPortrait.png", "orientLandscape.png", "orientRevPortrait.png", "orientRevLandscape.png", "oneside.png", "tumble.png", "duplex.png", "sorted.png",
                  "unsorted.png", "multipage1.gif" };
          // preload the icons that the panels use
          private int count; // # of icons loaded so far.

          public void run() {
            // The first run loads the bundle only if nothing has set it yet, and it does not
            // advance count. Every later run loads one icon. With the 10 file names and no bundle,
            // this takes 11 queued events.
            if( PrintDialog.getSharedResources() == null ) {
              PrintDialog.setSharedResources( ResourceBundle.getBundle( "com.inet.viewer.print.LanguageResources" ) );
            } else {
              getImageIcon( fileNames[count++] );
            }
            if( count < fileNames.length ) {
              // The task requeues itself instead of looping, so other events run between icon
              // loads.
              SwingUtilities.invokeLater( this );
            }
          }
        } );
        Thread initPrintServicesThread = new Thread( "Init PrintService" ) {
          public void run() {
            try {
              PrinterJob myPrinter = PrinterJob.getPrinterJob();
              PrintService ps = myPrinter.getPrintService();
              // Query values the dialog needs later, the result itself is not used.
              if( ps != null ) {
                Class cls = mediaClass != null ? mediaClass : (mediaClass = loadClass( "javax.print.attribute.standard.Media" ));
                @SuppressWarnings("unused")
                Object val = ps.getSupportedAttributeValues( cls, DocFlavor.SERVICE_FORMATTED.PAGEABLE, new HashPrintRequestAttributeSet() );
              }
              HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
              // Create and dispose a dialog that is never shown, so the needed classes are loaded in the background.
              PrintDialog pd = createHiddenDialog( null, myPrinter, aset, 0 );
              pd.dispose();
            } catch( Throwable t ) {
              // ignore, this is only preloading
            }
          }
        };
        // As a daemon, the preloading thread never keeps the JVM alive. Minimum priority lets it
        // yield to the UI.
        initPrintServicesThread.setDaemon( true );
        initPrintServicesThread.setPriority( Thread.MIN_PRIORITY );
        initPrintServicesThread.start();
      }
    }

    /**
     * Return the value of the known key from the known bundle.
     */
    private static String lookupString( String key, ResourceBundle resources ) {
      String s;
      try {
        s = resources.getString( key );
      } catch( MissingResourceException mre ) {
        // A missing key shows as "$key$" so gaps are visible in the UI. getMnemonicChar then
        // returns '$', and getMnemonicCode returns 0 because parsing fails.
        s = "$" + key + "$";
      }
      return s;
    }

    /**
     * shortcut to looking up strings from the bundle
     */
    String text( String key ) {
      return lookupString( key, resources );
    }

    /**
     * shortcut to looking up mnemonics from the bundle.
     */
    char getMnemonicChar( String key ) {
      String mnemonic = text( key );
      // The mnemonic is the first character of the bundle value, or char 0 when the value is
      // empty.
      return (mnemonic == null || mnemonic.length() <= 0) ? 0 : mnemonic.charAt( 0 );
    }

    /**
     * shortcut to looking up mnemonics from the bundle key and finding an integer code we can pass into VK_*.
     */
    private int getMnemonicCode( String key ) {
      String mnemonic = text( key );
      if( mnemonic != null && mnemonic.length() > 0) {
        try {
          // The bundle value must be a decimal key code, such as "71" for KeyEvent.VK_G. Anything
          // non-numeric gives 0.
          return Integer.parseInt( mnemonic );
        } catch( NumberFormatException e ) {
          // Ignore
        }
      }
      return 0;
    }

    /**
     * shortcut for loading the image icons of the print dialog.
     */
    static ImageIcon getImageIcon( String file ) {
      return ViewerUtils.getImageIcon( "print/" + file );
    } // getImageIcon

    /**
     * Creates a button with a mnemonic and a listener.
     */
    static JButton createButton( String name, String label, char mnemonic, ActionListener l ) {
      JButton b = new JButton( label );
      b.setMnemonic( mnemonic );
      b.addActionListener( l );
      return b;
    }

    private static JButton createNamedButton( String name, String label, ActionListener l ) {
      JButton b = new JButton( label );
      b.addActionListener( l );
      b.getAccessibleContext().setAccessibleDescription( label );
      b.setName( name );
      return b;
    }

    static JCheckBox createCheckBox( String name, String label, char mnemonic, ActionListener l ) {
      JCheckBox b = new JCheckBox( label );
      b.setMnemonic( mnemonic );
      b.addActionListener( l );
      b.setName( name );
      return b;
    }

    /**
     * Numerous places we have radio buttons (in button groups) that all have the same properties.
     */
    static JRadioButton createRadioButton( String name, String label, char mnemonic, ActionListener l ) {
      JRadioButton b = new JRadioButton( label );
      b.setMnemonic( mnemonic );
      b.addActionListener( l );
      b.setName( name );
      return b;
    }

    /**
     * help out with the layout of the panels, since GridBagLayout is rich with tedium.
     */
    static void addToGrid( Component c, Container container, GridBagLayout layout, GridBagConstraints constraints ) {
      layout.setConstraints( c, constraints );
      container.add( c );
    }

    /**
     * Returns the preferred units: inches in the US and Canada, millimeters elsewhere.
     */
    static int getPreferredUnits() {
      Locale loc = Locale.getDefault();
      String country = loc.getCountry(); // ISO 3166 norms
      // Only the country is compared, so Locale.CANADA_FRENCH (country "CA") also gets inches.
      // INCH (25400) and MM (1000) are Size2DSyntax multipliers in micrometers.
      if( country != null && (country.equals( Locale.US.getCountry() ) || country.equals( Locale.CANADA.getCountry() )) ) {
        return Size2DSyntax.INCH;
      } else {
        return Size2DSyntax.MM;
      }
    }

    /**
     * Adds the button to the group and to the container.
     */
    private static void addToGroup( AbstractButton button, Container dialogPane, ButtonGroup group ) {
      group.add( button );
      dialogPane.add( button );
    }

    /**
     * @return how the printer's default format is handled, as passed in on creation
     */
    int getPrinterDefaultFormatHandling() {
      return formatHandling;
    }
    
    private class RadioOption extends JPanel {
      private JRadioButton radioButton;
      private JLabel iconLabel;
      
      public RadioOption(String control, String key, char mnemonic, String imageFileName, boolean init, ButtonGroup group, ActionListener l) {
        super(new FlowLayout(FlowLayout.LEADING));
        ImageIcon icon = getImageIcon(imageFileName);
        iconLabel = new JLabel(icon);
        add(iconLabel);
        radioButton = createRadioButton(control, key, mnemonic, l);
        radioButton.setSelected(init);
        addButtonToGroup(radioButton, this, group); 
      }

      public void addActionListener(ActionListener l) {
        radioButton.addActionListener(l);
      }
      
      /**
       * Tell the caller whether the passed in radio is the same object as the one we're holding inside this composite.
       * 
       * @return true if the passed in radio is the same as the composite's buttons, false otherwise. *
       */
      public boolean isSameAs(Object o) {
        // Identity is compared with the event source, because events come from the inner button,
        // not from this panel.
        return (radioButton == o);
      }
      
      /**
       * The icon is disabled too, so the whole option looks greyed.
       */
      public void setEnabled(boolean enable) {
        radioButton.setEnabled(enable);
        iconLabel.setEnabled(enable);
      }
      
      public void setSelected(boolean select) {
        radioButton.setSelected(select);
      }
    }
    
    static void addButtonToGroup(AbstractButton button, Container dialogPane, ButtonGroup group) {
      addToGroup(button, dialogPane, group);
    }

    private class GeneralPanel extends JPanel {
      private PrinterSelectionPanel printerSelection;
      private PrinterInfoPanel printerInfo;
      private CopiesPanel copiesPanel;

      public GeneralPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        // Set up common constraint values
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = getDefaultInsets();
        constraints.weightx = 1.;
        constraints.weighty = 1.;
        // Create print destination panel:
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        printerSelection = new PrinterSelectionPanel( PrintDialog.this );
        addToGrid( printerSelection, this, layout, constraints );
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        printerInfo = new PrinterInfoPanel( PrintDialog.this );
        addToGrid( printerInfo, this, layout, constraints );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        copiesPanel = new CopiesPanel();
        addToGrid( copiesPanel, this, layout, constraints );
      }

      public boolean isPrintToFile() {
        return printerSelection.isPrintToFileSelected();
      }

      public void updateInfo() {
        printerSelection.updateInfo(); // Run first
        printerInfo.updateInfo(); // 2nd
        copiesPanel.updateInfo(); // last
      }
    }

    private class CopiesPanel extends JPanel implements ActionListener, ChangeListener {
      private final String title;
      // Widgets:
      private SpinnerNumberModel spinnerModel;
      private JSpinner spinner;
      private JLabel copiesLabel;
      private JCheckBox collateCheckBox;
      private JLabel collateIcon;
      private boolean collateAllowed; // Is collating enabled in this job?

      public CopiesPanel() {
        title = text( "border.copies" );
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( title ) );
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = smallInsets;
        copiesLabel = new JLabel( text( "label.numcopies" ), JLabel.TRAILING );
        copiesLabel.setDisplayedMnemonic( getMnemonicChar( "label.numcopies.mnemonic" ) );
        copiesLabel.getAccessibleContext().setAccessibleName( text( "label.numcopies" ) );
        constraints.gridwidth = 2; // $REVIEW - this magic number is not good form!
        addToGrid( copiesLabel, this, layout, constraints );
        spinnerModel = new SpinnerNumberModel( 1, 1, 999, 1 );
        spinner = new JSpinner( spinnerModel );
        spinner.setName( "Vspin_Copies" );
        copiesLabel.setLabelFor( spinner );
        // make the spinner field a bit narrower
        JFormattedTextField ftf = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
        ftf.setColumns( 3 );
        spinner.addChangeListener( this );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        addToGrid( spinner, this, layout, constraints );
        //
        collateCheckBox = createCheckBox( "checkbox.collate", text( "checkbox.collate" ), getMnemonicChar( "checkbox.collate.mnemonic" ), this );
        collateCheckBox.setName( "Vcb_Collate" );
        collateCheckBox.setEnabled( false );
        constraints.gridwidth = 1;
        addToGrid( collateCheckBox, this, layout, constraints );
        collateIcon = new JLabel();
        constraints.gridwidth = 2; // $REVIEW - this magic number is not good form!
        addToGrid( collateIcon, this, layout, constraints );
      }

      /**
       * Collate checkbox action.
       * 
       * @param e the ActionEvent
       */
      public void actionPerformed( ActionEvent e ) {
        if( collateCheckBox.isSelected()) {
          attributes.add( SheetCollate.COLLATED );
        } else {
          attributes.add( SheetCollate.UNCOLLATED );
        }
        // Refreshing reloads the checkbox from the attribute just added and swaps the
        // sorted/unsorted icon.
        updateInfo();
      }

      /**
       * Number of copies spinner action.
       * 
       * @param e the ChangeEvent
       */
      public void stateChanged( ChangeEvent e ) {
        // This runs for user edits and also when updateInfo changes the model value, so a refresh
        // can write a Copies attribute into the caller's set.
        updateCollateState();
        attributes.add( new Copies( spinnerModel.getNumber().intValue()) );
      }

      private void updateCollateState() {
        int value = spinnerModel.getNumber().intValue();
        // Collate is offered only for more than one copy and only when the printer supports
        // SheetCollate.
        collateCheckBox.setEnabled( (value > 1) && collateAllowed );
      }

      public void updateInfo() {
        // The Class fields are static caches, filled on first use and shared by all dialogs.
        Class cls = copiesClass != null ? copiesClass : (copiesClass = loadClass( "javax.print.attribute.standard.Copies" ));
        Class cls2 = sheetCollateClass != null ? sheetCollateClass : (sheetCollateClass = loadClass( "javax.print.attribute.standard.SheetCollate" ));
        boolean copiesSupported = printService.isAttributeCategorySupported( cls );
        CopiesSupported cs = (CopiesSupported)printService.getSupportedAttributeValues( cls, null, null );
        // A PrintService's currently supported Copies attributes could be
        // {1, 5}, meaning all values in that range are allowed
        // or {{1, 5}, {10, 15}} meaning any number between 1 and 5
        // or between 10 and 15 .
        if( cs == null ) {
          // With no data from the printer the range is 1..999, the same as the initial spinner
          // model.
          cs = new CopiesSupported( 1, 999 );
        }
        Copies copies = (Copies)attributes.get( cls );
        if( copies == null ) {
          copies = (Copies)printService.getDefaultAttributeValue( cls );
          if( copies == null ) {
            copies = new Copies( 1 );
          }
        }
        // Now that we're done with the data crunching, let's push the updated values out
        spinner.setEnabled( copiesSupported );
        copiesLabel.setEnabled( copiesSupported );
        // only the first range is used
        int[][] members = cs.getMembers();
        int smallest, biggest;
        // Only the first range counts. For example, members {{1, 5}, {10, 15}} limit the spinner
        // to 1..5. An empty array allows 1 up to Integer.MAX_VALUE.
        if( members.length > 0 && members[0].length > 0 ) {
          smallest = members[0][0];
          biggest = members[0][1];
        } else {
          smallest = 1;
          biggest = Integer.MAX_VALUE;
        }
        spinnerModel.setMinimum( new Integer( smallest ) );
        spinnerModel.setMaximum( new Integer( biggest ) );
        int currentValue = copies.getValue();
        // Changing the bounds does not move the current value, so it is clamped here. For example,
        // a request for 20 copies against the range 1..5 shows 1, and setting it then records
        // Copies(1).
        if( currentValue < smallest || currentValue > biggest ) {
          currentValue = smallest;
        }
        spinnerModel.setValue( new Integer( currentValue ) );
        // Now let's handle the Collate checkbox and it's associated icon update.
        collateAllowed = printService.isAttributeCategorySupported( cls2 );
        SheetCollate sc = (SheetCollate)attributes.get( cls2 );
        if( sc == null ) {
          sc = (SheetCollate)printService.getDefaultAttributeValue( cls2 );
          if( sc == null ) {
            sc = SheetCollate.UNCOLLATED;
          }
        }
        boolean collate = (sc == SheetCollate.COLLATED);
        collateCheckBox.setSelected( collate );
        collateIcon.setIcon( getImageIcon( collate ? "sorted.png" : "unsorted.png" ) );
        updateCollateState();
      } // END OF updateInfo
    } // END OF class CopiesPanel

    private class QualityPanel extends JPanel implements ActionListener {
      // Internationalized strings from the resource file
      private final String title;
      // Widgets
      private JRadioButton draftButton;
      private JRadioButton normalButton;
      private JRadioButton highButton;

      public QualityPanel() {
        title = text( "border.quality" );
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( title ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 1.;
        ButtonGroup qualityGroup = new ButtonGroup();
        draftButton = createRadioButton( "radiobutton.draftq", text( "radiobutton.draftq" ), getMnemonicChar( "radiobutton.draftq.mnemonic" ), this );
        draftButton.setName( "Vrb_Draft" );
        qualityGroup.add( draftButton );
        addToGrid( draftButton, this, layout, constraints );
        normalButton = createRadioButton( "radiobutton.normalq", text( "radiobutton.normalq" ), getMnemonicChar( "radiobutton.normalq.mnemonic" ), this );
        normalButton.setName( "Vrb_Normal" );
        normalButton.setSelected( true );
        qualityGroup.add( normalButton );
        addToGrid( normalButton, this, layout, constraints );
        highButton = createRadioButton( "radiobutton.highq", text( "radiobutton.highq" ), getMnemonicChar( "radiobutton.highq.mnemonic" ), this );
        highButton.setName( "Vrb_High" );
        qualityGroup.add( highButton );
        addToGrid( highButton, this, layout, constraints );
      }

      public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source == draftButton ) {
          attributes.add( PrintQuality.DRAFT );
        } else if( source == normalButton ) {
          attributes.add( PrintQuality.NORMAL );
        } else if( source == highButton ) {
          attributes.add( PrintQuality.HIGH );
        }
      }

      public void updateInfo() {
        Class cls = printQualityClass != null ? printQualityClass : (printQualityClass = loadClass( "javax.print.attribute.standard.PrintQuality" ));
        boolean supported = printService.isAttributeCategorySupported( cls );
        // Find the quality values supported by the printer for the doc flavor
        boolean draft = false, normal = false, high = false;
        if( supported ) {
          Object obj = printService.getSupportedAttributeValues( cls, flavor, attributes );
          // Only an array of PrintQuality counts. Any other result, or an unsupported category,
          // leaves all three buttons disabled.
          if( obj instanceof PrintQuality[] ) {
            PrintQuality[] quality = (PrintQuality[])obj;
            for( int i = 0; i < quality.length; i++ ) {
              PrintQuality q = quality[i];
              if( q == PrintQuality.DRAFT ) {
                draft = true;
              } else if( q == PrintQuality.NORMAL ) {
                normal = true;
              } else if( q == PrintQuality.HIGH ) {
                high = true;
              }
            }
          } // if (obj instanceof PrintQuality[])
        } // if (supported)
        // Enable only the supported quality values.
        draftButton.setEnabled( draft );
        normalButton.setEnabled( normal );
        highButton.setEnabled( high );
        // Check to see if user has already picked a quality.
        // If not, use the printer's default, else normal quality.
        PrintQuality quality = (PrintQuality)attributes.get( cls );
        if( quality == null ) {
          quality = (PrintQuality)printService.getDefaultAttributeValue( cls );
          if( quality == null ) {
            quality = PrintQuality.NORMAL;
          }
        }
        // The user's choice, the printer default or NORMAL is shown even when that button is
        // disabled. Any value other than DRAFT or NORMAL selects High.
        if( quality == PrintQuality.DRAFT ) {
          draftButton.setSelected( true );
        } else if( quality == PrintQuality.NORMAL ) {
          normalButton.setSelected( true );
        } else {
          highButton.setSelected( true );
        }
      } // END OF updateInfo
    } // internal class QualityPanel

    private class SidesPanel extends JPanel implements ActionListener {
      // Internationalized strings from the resource file
      private final String title;
      // Widgets
      private RadioOption oneSideOption, tumbleOption, duplexOption;

      public SidesPanel() {
        title = text( "border.sides" );
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( title ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = smallInsets;
        constraints.weighty = 1.;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        ButtonGroup group = new ButtonGroup();
        oneSideOption = new RadioOption( "radiobutton.oneside", text( "radiobutton.oneside" ), getMnemonicChar( "radiobutton.oneside.mnemonic" ), "oneside.png", true, group, this );
        oneSideOption.setName( "Vrb_OneSide" );
        oneSideOption.addActionListener( this );
        addToGrid( oneSideOption, this, layout, constraints );
        tumbleOption = new RadioOption( "radiobutton.tumble", text( "radiobutton.tumble" ), getMnemonicChar( "radiobutton.tumble.mnemonic" ), "tumble.png", false, group, this );
        tumbleOption.setName( "Vrb_Tumble" );
        tumbleOption.addActionListener( this );
        addToGrid( tumbleOption, this, layout, constraints );
        duplexOption = new RadioOption( "radiobutton.duplex", text( "radiobutton.duplex" ), getMnemonicChar( "radiobutton.duplex.mnemonic" ), "duplex.png", false, group, this );
        duplexOption.setName( "Vrb_Duplex" );
        duplexOption.addActionListener( this );
        addToGrid( duplexOption, this, layout, constraints );
      }

      public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( oneSideOption.isSameAs( source )) {
          attributes.add( Sides.ONE_SIDED );
        } else if( tumbleOption.isSameAs( source )) {
          attributes.add( Sides.TUMBLE );
        } else if( duplexOption.isSameAs( source )) {
          attributes.add( Sides.DUPLEX );
        }
      }

      public void updateInfo() {
        boolean oneSide = false, tumble = false, duplex = false;
        Class cls = sidesClass != null ? sidesClass : (sidesClass = loadClass( "javax.print.attribute.standard.Sides" ));
        boolean supported = printService.isAttributeCategorySupported( cls );
        // Walk across the array enabling the appropriate button.
        if( supported ) {
          Object obj = printService.getSupportedAttributeValues( cls, flavor, attributes );
          // Only a Sides array counts. Otherwise all three options stay disabled.
          if( obj instanceof Sides[]) {
            Sides[] sides = (Sides[])obj;
            for( int i = 0; i < sides.length; i++ ) {
              Sides s = sides[i];
              if( s == Sides.ONE_SIDED ) {
                oneSide = true;
              } else if( s == Sides.TUMBLE ) {
                tumble = true;
              } else if( s == Sides.DUPLEX ) {
                duplex = true;
              }
            }
          }
        } // if (supported)
        oneSideOption.setEnabled( oneSide );
        tumbleOption.setEnabled( tumble );
        duplexOption.setEnabled( duplex );
        // Check to see if user has set sides yet.
        // If not, get the printer's default.
        Sides sides = (Sides)attributes.get( cls );
        if( sides == null ) {
          sides = (Sides)printService.getDefaultAttributeValue( cls );
          if( sides == null ) {
            sides = Sides.ONE_SIDED;
          }
        }
        // Any value other than ONE_SIDED or TUMBLE selects Duplex.
        if( sides == Sides.ONE_SIDED ) {
          oneSideOption.setSelected( true );
        } else if( sides == Sides.TUMBLE ) {
          tumbleOption.setSelected( true );
        } else {
          duplexOption.setSelected( true );
        }
      }
    }

    private class AppearancePanel extends JPanel {
      private QualityPanel qualityPanel;
      private ScalingPanel scalingPanel;
      private SidesPanel sidesPanel;
      private AppearanceOptions options;

      public AppearancePanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        // Set up common constraint values
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = getDefaultInsets();
        constraints.weightx = 1.;
        constraints.weighty = 1.;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        options = new AppearanceOptions( PrintDialog.this );
        addToGrid( options, this, layout, constraints );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        qualityPanel = new QualityPanel();
        addToGrid( qualityPanel, this, layout, constraints );
        constraints.gridwidth = 1;
        sidesPanel = new SidesPanel();
        addToGrid( sidesPanel, this, layout, constraints );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        scalingPanel = new ScalingPanel( PrintDialog.this );
        addToGrid( scalingPanel, this, layout, constraints );
      }

      /**
       * This is called only from actionPerformed when Print is pressed.
       */
      public void applySettingsLater() {
        options.applySettings();
      }
      
      public void updateInfo() {
        options.updateInfo();
        qualityPanel.updateInfo();
        sidesPanel.updateInfo();
        scalingPanel.updateInfo();
      }
    }

    /**
     * Page setup tab with the media, the orientation and the margins.
     */
    private class PageSetupPanel extends JPanel {
      /**
       * The paper size and margins are displayed here.
       */
      MarginsPanel preview;
      private MediaPanel marginsPanel;
      private OrientationPanel orientationPanel;

      public PageSetupPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        // Set up common constraint values
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = getDefaultInsets();
        constraints.weightx = 1.;
        constraints.weighty = 1.;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Despite its field name, this holds the MediaPanel, which receives the preview through
        // setMarginsPanel.
        marginsPanel = new MediaPanel( PrintDialog.this );
        addToGrid( marginsPanel, this, layout, constraints );
        orientationPanel = new OrientationPanel();
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        addToGrid( orientationPanel, this, layout, constraints );
        preview = new MarginsPanel( PrintDialog.this );
        // set the preview box for the orientation panel
        orientationPanel.setPreview( preview );
        marginsPanel.setMarginsPanel( preview );
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        addToGrid( preview, this, layout, constraints );
      }

      /**
       * Pull the state out of the attributes and set it on the known controls.
       */
      public void updateInfo() {
        marginsPanel.updateInfo();
        orientationPanel.updateInfo();
        // The preview updates last, after the media and orientation panels have refreshed; the
        // orientation panel may write a fallback attribute.
        preview.updateInfo();
      }
    } // class PageSetupPanel

    private class OrientationPanel extends JPanel implements ActionListener {
      // Internationalized strings from the resource file
      private final String title;
      // Widgets
      private RadioOption portraitOption;
      private RadioOption landscapeOption;
      private RadioOption reversePortraitOption;
      private RadioOption reverseLandscapeOption;
      // Some things just are easier if we have a reference to the UI's preview box
      MarginsPanel preview = null;

      public OrientationPanel() {
        title = text( "border.orientation" );
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout( layout );
        setBorder( BorderFactory.createTitledBorder( title ) );
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = smallInsets;
        constraints.weighty = 1.;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        ButtonGroup group = new ButtonGroup();
        portraitOption = new RadioOption( "radiobutton.portrait", text( "radiobutton.portrait" ), getMnemonicChar( "radiobutton.portrait.mnemonic" ), "orientPortrait.png", true, group, this );
        portraitOption.setName( "Vrb_Portrait" );
        addToGrid( portraitOption, this, layout, constraints );
        landscapeOption = new RadioOption( "radiobutton.landscape", text( "radiobutton.landscape" ), getMnemonicChar( "radiobutton.landscape.mnemonic" ), "orientLandscape.png", false, group,
            this );
        landscapeOption.setName( "Vrb_Landscape" );
        addToGrid( landscapeOption, this, layout, constraints );
        reversePortraitOption = new RadioOption( "radiobutton.revportrait", text( "radiobutton.revportrait" ), getMnemonicChar( "radiobutton.revportrait.mnemonic" ), "orientRevPortrait.png",
            false, group, this );
        reversePortraitOption.setName( "Vrb_RevPortrait" );
        addToGrid( reversePortraitOption, this, layout, constraints );
        reverseLandscapeOption = new RadioOption( "radiobutton.revlandscape", text( "radiobutton.revlandscape" ),
            getMnemonicChar( "radiobutton.revlandscape.mnemonic" ), "orientRevLandscape.png", false, group, this );
        reverseLandscapeOption.setName( "Vrb_RevLandscape" );
        addToGrid( reverseLandscapeOption, this, layout, constraints );
      }

      public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( portraitOption.isSameAs( source )) {
          attributes.add( OrientationRequested.PORTRAIT );
        } else if( landscapeOption.isSameAs( source )) {
          attributes.add( OrientationRequested.LANDSCAPE );
        } else if( reversePortraitOption.isSameAs( source )) {
          attributes.add( OrientationRequested.REVERSE_PORTRAIT );
        } else if( reverseLandscapeOption.isSameAs( source )) {
          attributes.add( OrientationRequested.REVERSE_LANDSCAPE );
        }
        // Keep the preview in sync with the orientation.
        if( preview != null ) {
          // The preview is refreshed after the attribute is added, so it reads the new
          // orientation.
          preview.updateInfo();
        }
      }

      /**
       * The preview receives updateInfo calls whenever an orientation button is pressed.
       */
      void setPreview( MarginsPanel b ) {
        preview = b;
      }

      public void updateInfo() {
        Class cls = orientationClass != null ? orientationClass : (orientationClass = loadClass( "javax.print.attribute.standard.OrientationRequested" ));
        boolean supported = printService.isAttributeCategorySupported( cls );
        // Walk across the array enabling the appropriate button.
        boolean portrait = false, landscape = false, revPortrait = false, revLandscape = false;
        if( supported ) {
          Object obj = printService.getSupportedAttributeValues( cls, flavor, attributes );
          // Only an OrientationRequested array counts. Otherwise all four options stay disabled.
          if( obj instanceof OrientationRequested[]) {
            OrientationRequested[] orient = (OrientationRequested[])obj;
            for( int i = 0; i < orient.length; i++ ) {
              OrientationRequested o = orient[i];
              if( o == OrientationRequested.PORTRAIT ) {
                portrait = true;
              } else if( o == OrientationRequested.LANDSCAPE ) {
                landscape = true;
              } else if( o == OrientationRequested.REVERSE_PORTRAIT ) {
                revPortrait = true;
              } else if( o == OrientationRequested.REVERSE_LANDSCAPE ) {
                revLandscape = true;
              }
            }
          } // if (obj instanceof OrientationRequested[])
        } // if (supported)
        portraitOption.setEnabled( portrait );
        landscapeOption.setEnabled( landscape );
        reversePortraitOption.setEnabled( revPortrait );
        reverseLandscapeOption.setEnabled( revLandscape );
        // Check to see if user has already picked an orientation.
        // If not, use the printer's default.  If no printer
        // default, check the supported orientations and pick
        // one of them.  Finally, use portrait as last resort.
        OrientationRequested oreq = (OrientationRequested)attributes.get( cls );
        // A requested orientation is also replaced when the printer does not support it with the
        // current flavor and attributes.
        if( oreq == null || !printService.isAttributeValueSupported( oreq, flavor, attributes )) {
          oreq = (OrientationRequested)printService.getDefaultAttributeValue( cls );
          if( oreq == null || !printService.isAttributeValueSupported( oreq, flavor, attributes )) {
            oreq = null;
            Object obj = printService.getSupportedAttributeValues( cls, flavor, attributes );
            if( obj instanceof OrientationRequested[]) {
              OrientationRequested[] sor = (OrientationRequested[])obj;
              if( sor.length > 1 ) {
                oreq = sor[0];
              }
            }
          }
          if( oreq == null ) {
            oreq = OrientationRequested.PORTRAIT;
          }
          // oreq can't be null now, so update the attributes with it.
          attributes.add( oreq );
        }
        if( oreq == OrientationRequested.PORTRAIT ) {
          portraitOption.setSelected( true );
        } else if( oreq == OrientationRequested.LANDSCAPE ) {
          landscapeOption.setSelected( true );
        } else if( oreq == OrientationRequested.REVERSE_PORTRAIT ) {
          reversePortraitOption.setSelected( true );
        } else {
          // Any value not matched above selects reverse landscape.
          reverseLandscapeOption.setSelected( true );
        }
      } // END OF updateInfo
    } // internal class OrientationPanel

    /**
     * Loads the named class.
     */
    static Class loadClass( String name ) {
      try {
        return Class.forName( name );
      } catch( ClassNotFoundException cnfe ) {
        // The checked exception becomes an Error so callers need no handling. Every name passed in
        // is a javax.print class.
        throw new NoClassDefFoundError( cnfe.getMessage() );
      }
    }

    /**
     * @return the shared resource bundle
     */
    static ResourceBundle getSharedResources() {
      return sharedResources;
    }

    static ResourceBundle setSharedResources( ResourceBundle bundle ) {
      // The bundle is returned so the call can be used inside an expression.
      return PrintDialog.sharedResources = bundle;
    }

    /**
     * Creates a dialog without showing it; used while preloading.
     */
    static PrintDialog createHiddenDialog( Component parent, PrinterJob printerJob, HashPrintRequestAttributeSet attributes, int formatHandling ) throws ViewerException {
      // This throws ViewerException when no print service exists. The dialog is built but never
      // shown.
      return createDialog( parent, printerJob, attributes, formatHandling );
    }
    
    /**
     * @return the defaultInsets
     */
    static Insets getDefaultInsets() {
      return defaultInsets;
    }

}
