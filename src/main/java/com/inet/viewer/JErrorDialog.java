package com.inet.viewer;

import com.inet.error.HasErrorCode;

import com.inet.viewer.i18n.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A dialog showing a message, a description and the stack trace.
 */
public final class JErrorDialog extends JDialog implements ActionListener {
    
    private JButton okButton; //close
    private JButton detailsButton; //show details
    private JPanel detailsPanel; //details panel, can be shown or hidden
    /**
     * Created afresh by buildLayout. Holds the message, stack trace, error number and server
     * details, and is sent with the more-info request and used for the support mail.
     */
    private Properties errorProperties;
    
    private Component parentComponent;
    private JScrollPane messageScrollPane;
    private ViewerContext viewerContext;
    /**
     * Must be set before buildLayout, which adds the support link only for a non-empty address.
     */
    private String supportAddress;
    private LinkButton supportButton;
    private LinkButton moreInfoButton;

    /**
     * Create a dialog.
     *
     * @param viewerContext the viewer context
     * @param parentComponent the parent component of the dialog; can be <code>null</code>;
     *                                                  see <code>showMessageDialog</code>
     *                                                  for details
     * @param parent the parent frame for this dialog.
     * @param errorMessage The title of the dialog.
     * @param throwable The throwable.
     */
    private JErrorDialog(ViewerContext viewerContext, Component parentComponent, Frame parent, String errorMessage, Throwable throwable)
    {
        // Modal: setVisible(true) in showError blocks until the dialog is closed.
        super( parent, errorMessage, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        setName("errordialog");
        populateFromThrowable(throwable);
    }

    /**
     * Create a dialog.
     *
     * @param viewerContext the viewer context
     * @param parentComponent the parent component of the dialog; can be <code>null</code>;
     *                                                  see <code>showMessageDialog</code>
     *                                                  for details
     * @param parent the parent dialog for this dialog.
     * @param errorMessage The title of the dialog.
     * @param throwable The throwable.
     */
    private JErrorDialog(ViewerContext viewerContext, Component parentComponent, Dialog parent, String errorMessage, Throwable throwable)
    {
        super( parent, errorMessage, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        populateFromThrowable(throwable);
    }

    /**
     * Create a dialog.
     *
     * @param viewerContext the viewer context
     * @param parentComponent the parent component of the dialog; can be <code>null</code>;
     *                                                  see <code>showMessageDialog</code>
     *                                                  for details
     * @param parent the parent frame for this dialog.
     * @param errorMessage The title of the dialog.
     * @param message The message.
     * @param stacktrace The stacktrace.
     */
    private JErrorDialog(ViewerContext viewerContext, Component parentComponent, Frame parent, String errorMessage, String message, String stacktrace)
    {
        super( parent, errorMessage, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        setName("errordialog");
        buildLayout(0, message, stacktrace);
    }

    /**
     * Create a dialog.
     *
     * @param viewerContext the viewer context
     * @param parentComponent the parent component of the dialog; can be <code>null</code>;
     *                                                  see <code>showMessageDialog</code>
     *                                                  for details
     * @param parent the parent dialog for this dialog.
     * @param errorMessage The title of the dialog.
     * @param message The message.
     * @param stacktrace The stacktrace.
     */
    private JErrorDialog(ViewerContext viewerContext, Component parentComponent, Dialog parent, String errorMessage, String message, String stacktrace)
    {
        super( parent, errorMessage, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        buildLayout(0, message, stacktrace);
    }

    /**
     * Show the error dialog.
     *
     * @param parentComponent the parent component of the dialog;
     *                                      can be <code>null</code>;
     *                                      see <code>showMessageDialog</code>
     *                                      for details
     * @param errorMessage The title of the dialog.
     * @param th The throwable.
     */
    public static void showError( Component parentComponent, String errorMessage, Throwable th )
    {
        ViewerContext viewerContext;
        // A SwingReportViewer brings its own context. Any other component, null included, is
        // wrapped in a new SwingViewerContext.
        if (parentComponent instanceof SwingReportViewer) {
            viewerContext = ((SwingReportViewer) parentComponent).getViewerContext();
        } else {
            viewerContext = new SwingViewerContext(parentComponent);
        }

        // A null window takes the Dialog branch, where JDialog accepts a null owner. Any other
        // window must be a Frame or a Dialog.
        Window p = SwingViewerUtils.getParentWindow( parentComponent );
        if( p instanceof Frame ) {
            ( new JErrorDialog( viewerContext, parentComponent, (Frame)p, errorMessage, th ) ).setVisible( true );
        } else {
            ( new JErrorDialog( viewerContext, parentComponent, (Dialog)p, errorMessage, th ) ).setVisible( true );
        }
    }

    /**
     * Show the error dialog.
     *
     * @param parentComponent the parent component of the dialog;
     *                                      can be <code>null</code>;
     *                                      see <code>showMessageDialog</code>
     *                                      for details
     * @param th The throwable.
     */
    public static void showError( Component parentComponent, Throwable th )
    {
        showError(parentComponent, Messages.getMsg("errordialog.error"), th);
    }

    /**
     * Show the error dialog.
     *
     * @param parentComponent the parent component of the dialog;
     *                                      can be <code>null</code>;
     *                                      see <code>showMessageDialog</code>
     *                                      for details
     * @param errorMessage The title of the dialog.
     * @param message The message.
     * @param stacktrace The stacktrace.
     */
    public static void showError( Component parentComponent, String errorMessage, String message, String stacktrace )
    {
        ViewerContext viewerContext;
        if (parentComponent instanceof SwingReportViewer) {
            viewerContext = ((SwingReportViewer) parentComponent).getViewerContext();
        } else {
            viewerContext = new SwingViewerContext(parentComponent);
        }

        Window p = SwingViewerUtils.getParentWindow( parentComponent );
        if( p instanceof Frame ) {
            ( new JErrorDialog( viewerContext, parentComponent, (Frame)p, errorMessage, message, stacktrace ) ).setVisible( true );
        } else {
            ( new JErrorDialog( viewerContext, parentComponent, (Dialog)p, errorMessage, message, stacktrace ) ).setVisible( true );
        }
    }

    /**
     * Show the error dialog.
     *
     * @param parentComponent the parent component of the dialog;
     *                                      can be <code>null</code>;
     *                                      see <code>showMessageDialog</code>
     *                                      for details
     * @param message The message.
     * @param stacktrace The stacktrace.
     */
    public static void showError( Component parentComponent, String message, String stacktrace )
    {
        showError(parentComponent, Messages.getMsg("errordialog.error"), message, stacktrace);
    }

    /**
     * Read values from a throwable
     * @param th
     */
    private void populateFromThrowable(Throwable th) {
        setFocusable( true );
        int errorCode;
        if (th instanceof HasErrorCode) {
            errorCode = ((HasErrorCode) th).getErrorCode();
        } else {
            // 0 means no error number, and buildLayout then leaves out the error-number row.
            errorCode = 0;
        }
        if (th instanceof ViewerException) {
            ViewerException viewerException = (ViewerException) th;
            // The cause supplies the local stack trace and is what gets logged, but the message
            // still comes from the ViewerException. A stack trace sent by the server is preferred.
            if (viewerException.getCause() != null) {
                th = viewerException.getCause();
            }
            String st = viewerException.detail;
            if (st == null) {
                st = stackTraceToString(th);
            }
            // Set before buildLayout, which reads it to decide on the support link.
            supportAddress = emptyIfNull(viewerException.getSupportEmail());
            // buildLayout replaces errorProperties, so the server details can only be added after
            // it.
            buildLayout(errorCode, ViewerException.getErrorMessage( viewerException ), st);
            errorProperties.setProperty("cc_version", emptyIfNull(viewerException.version));
            errorProperties.setProperty("format", emptyIfNull(viewerException.format));
            errorProperties.setProperty("server_java_version", emptyIfNull(viewerException.javaVersion));
            errorProperties.setProperty("os", emptyIfNull(viewerException.os));
            errorProperties.setProperty("cache", String.valueOf((viewerException.cache)));
        } else {
            buildLayout(errorCode, ViewerException.getErrorMessage(th), stackTraceToString(th));
        }
        ViewerUtils.printStackTrace( th );
    }

    private String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Captures the whole trace, causes included, as printStackTrace prints it.
     */
    private static final String stackTraceToString(Throwable th) {
        StringWriter errorText = new StringWriter();
        th.printStackTrace( new PrintWriter( errorText ) );
        return errorText.toString();
    }

    /**
     * Build the layout.<br>
     *
     * @param errNumber The Errornumber.
     * @param message The Message.
     * @param stacktrace The Stacktrace.
     */
    private final void buildLayout( int errNumber, String message, String stacktrace )
    {
        // Called once from each constructor. Closing disposes the dialog instead of hiding it.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
 
        // register short-cut for closing with ESC
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // WHEN_IN_FOCUSED_WINDOW lets ESC close the dialog whichever child has focus.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ks, "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        } );

        Container contentPane = getContentPane();
        contentPane.setLayout( new GridBagLayout() );
        Insets insets8011 = new Insets(8, 8, 0, 8);
        errorProperties = new Properties();
            
        // Only non-null values are stored, as Properties rejects null values.
        if (message != null) {
            errorProperties.setProperty("message", message);
        }
        if (stacktrace != null) {
            errorProperties.setProperty("stacktrace", stacktrace);
        }
            
        // Blanked after storing so the code below can call startsWith and trim.
        message = emptyIfNull(message);
        stacktrace = emptyIfNull(stacktrace);

        // Kept even without an icon, since the plain-text message takes its background colour.
        JLabel iconLabel = new JLabel();
        Icon icon = UIManager.getIcon( "OptionPane.errorIcon" );
        if( icon != null ) {
            // An icon of zero size is not added. Column 1 spans rows 1 to 3.
            if( icon.getIconHeight() > 0 && icon.getIconWidth() > 0 ) {
                iconLabel = new JLabel( icon );
                contentPane.add( iconLabel, new GridBagConstraints( 1, 1, 1, 3,
                                                                    0, 0, GridBagConstraints.NORTH,
                                                                    GridBagConstraints.NONE,
                                                                    insets8011, 0, 0 ) );
            }
        }

        if (errNumber != 0) {
            errorProperties.setProperty("errnumber", String.valueOf(errNumber));
            contentPane.add( new JLabel( Messages.getMsg("errordialog.error") + ":" ), new GridBagConstraints( 2, 1, 1, 1,
                                                                                                               0, 0, GridBagConstraints.WEST,
                                                                                                               GridBagConstraints.NONE,
                                                                                                               insets8011, 0, 0 ) );
            contentPane.add( new JLabel( String.valueOf( errNumber ) ), new GridBagConstraints( 3, 1, 1, 1,
                                                                                               0, 0, GridBagConstraints.WEST,
                                                                                               GridBagConstraints.NONE,
                                                                                               insets8011, 0, 0 ) );
        }
        contentPane.add( new JLabel( Messages.getMsg("description") + ":" ), new GridBagConstraints( 2, 3, 2, 1,
                                                                                                           0, 0, GridBagConstraints.WEST,
                                                                                                           GridBagConstraints.NONE,
                                                                                                           insets8011, 0, 0 ) );
        // Messages starting with "<html>" are shown as HTML, with links opened through the viewer
        // context. Others appear as wrapped plain text.
        if (message.startsWith("<html>")) {
            JEditorPane messageText = new JEditorPane();
            messageText.setEditable( false );
            messageText.setContentType( "text/html" );
            messageText.setPreferredSize(new Dimension(500, 180));
            messageText.addHyperlinkListener(new HyperlinkListener() {

                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            viewerContext.showUrl(e.getURL().toString(), null);
                        } catch (MalformedURLException e1) {
                            ViewerUtils.printStackTrace(e1);
                        }
                        
                    }
                }
            });
            // Set before setText so the HTML reader ignores a charset the message declares; the
            // text is already decoded.
            messageText.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            messageText.setText( message );
            messageScrollPane = new JScrollPane(messageText, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            JTextArea messageText = new JTextArea();
            messageText.setLineWrap(true);
            messageText.setWrapStyleWord(true);
            messageText.setText( message );
            messageText.setEditable( false );
            messageText.setBackground( iconLabel.getBackground() );
            messageText.setRows( 5 );
            messageText.setColumns( 45 );
            messageText.setFont(UIManager.getFont("OptionPane.messageFont"));
            messageScrollPane = new JScrollPane(messageText, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            messageScrollPane.setBorder(null);
        }                        
        
        // weighty 1.0 gives the message the extra height while the details are hidden. The details
        // button moves it to the details panel.
        contentPane.add( messageScrollPane, new GridBagConstraints( 1, 4, 3, 1,
                                                                         1.0, 1.0, GridBagConstraints.CENTER,
                                                                         GridBagConstraints.BOTH,
                                                                         insets8011, 0, 0 ) );


        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 8, 8 ) );
        contentPane.add( buttonPanel, new GridBagConstraints( 1, 5, 3, 1,
                                                              0.0, 0.0, GridBagConstraints.EAST,
                                                              GridBagConstraints.NONE,
                                                              new Insets( 0, 80, 0, 0 ), 0, 0 ) );

        okButton = new JButton( Messages.getMsg("ok") );
        okButton.addActionListener( this );
        okButton.setRequestFocusEnabled( true );
        okButton.setName("lib.inet.ok");
        buttonPanel.add( okButton );
        getRootPane().setDefaultButton(okButton);
        
        detailsButton = new JButton( Messages.getMsg("errordialog.details") + " >>" );
        detailsButton.addActionListener( this );
        // Details stay disabled for a blank stack trace.
        detailsButton.setEnabled(stacktrace.trim().length()>0);
        buttonPanel.add( detailsButton );

        // details panel
        JTextArea stackTrace = new JTextArea();
        // Two points smaller than the default text-area font.
        stackTrace.setFont( new Font( "MONOSPACED", Font.PLAIN, stackTrace.getFont().getSize()-2 ) );
        stackTrace.setText( stacktrace );
        stackTrace.setEditable( false );
        stackTrace.setBackground( null );
        stackTrace.setRows( 7 );
        stackTrace.setColumns( 45 );

        detailsPanel = new JPanel();
        detailsPanel.setLayout( new GridBagLayout() );
        // Hidden at first; the details button toggles it.
        detailsPanel.setVisible( false );
        contentPane.add( detailsPanel, new GridBagConstraints( 1, 6, 3, 1,
                                                               1.0, 1.0, GridBagConstraints.CENTER,
                                                               GridBagConstraints.BOTH,
                                                               new Insets( 0, 8, 8, 8 ), 0, 0 ) );
        
        final JScrollPane detailsScrollPane = new JScrollPane( stackTrace, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        detailsPanel.add( detailsScrollPane, new GridBagConstraints( 1, 1, 2, 1,
                                                                     1.0, 1.0, GridBagConstraints.CENTER,
                                                                     GridBagConstraints.BOTH,
                                                                     new Insets( 0, 0, 8, 0 ), 0, 0 ) );
        
        
            // The support link exists only when a ViewerException supplied an address. Otherwise
            // supportButton stays null and never matches in actionPerformed.
            if (supportAddress!=null && supportAddress.length()>0) {
                supportButton = new LinkButton(Messages.getMsg("errordialog.support"));
                supportButton.addActionListener(this);
                detailsPanel.add(supportButton, new GridBagConstraints( 1, 2, 1, 1,
                      0, 0, GridBagConstraints.WEST,
                      GridBagConstraints.NONE,
                      new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            }
            moreInfoButton = new LinkButton(Messages.getMsg("errordialog.more_info"));
            moreInfoButton.addActionListener(this);
            detailsPanel.add(moreInfoButton, new GridBagConstraints( 2, 2, 1, 1,
                  0, 0, GridBagConstraints.EAST,
                  GridBagConstraints.NONE,
                  new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // pack() comes first so the size is known when centring on the parent.
        pack();
        setLocationRelativeTo( parentComponent );
        
        // Runs once the dialog is showing: focus goes to OK and both panes scroll to the top.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                okButton.requestFocusInWindow();
                messageScrollPane.getVerticalScrollBar().setValue( 0 );
                detailsScrollPane.getVerticalScrollBar().setValue( 0 );
            }
        } );
    }


    /**
     * Called when a button is pressed.<br>
     *
     * @param event The ActionEvent.
     */
    public void actionPerformed( ActionEvent event )
    {
      try {
          Object source = event.getSource();

          if( source == okButton ) {
              dispose();
          } else if (source == supportButton) {
              StringBuilder mailtoUrl = new StringBuilder( "mailto:" + supportAddress + "?subject=" );
              String subject = errorProperties.getProperty("message", "");
              // Keeps the subject at 60 characters: a longer message gives its first 57 plus
              // "...".
              if (subject.length() > 60) {
                  subject = subject.substring(0, 57) + "...";
              }
              // The multi-argument URI constructor quotes illegal characters. The raw
              // scheme-specific part is that encoded text, and the scheme passed in only serves to
              // build it.
              mailtoUrl.append( new URI("bla", subject , null).getRawSchemeSpecificPart() );
              mailtoUrl.append("&body=");
              String body = "<Your description>\r\n" +
                      "<Steps to reproduce error>\r\n\r\n" +
                      "The following error occurred while running a report in the Viewer:\r\n" + errorProperties.getProperty("stacktrace", "");
              mailtoUrl.append( new URI("bla", body, null).getRawSchemeSpecificPart() );
              viewerContext.showUrl(mailtoUrl.toString(), null);
              dispose();
          } else if (source == moreInfoButton) {
              // Asks first, and adds the client Java and OS details only after a yes.
              if( JOptionPane.showConfirmDialog( this, Messages.getMsg("errordialog.confirm"), Messages.getMsg("errordialog.error"), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                  errorProperties.setProperty("client_java_version", System.getProperty("java.version") + "; "
                      + System.getProperty("java.vm.name", "") + "; "
                      + System.getProperty("java.vendor"));
                  errorProperties.setProperty("client_os", System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""));
                  dispose();
                  viewerContext.showUrl("https://support.example/external_services/cc_error/", errorProperties);
              }
          } else if( source == detailsButton ) {
              // Showing the details takes the extra height from the message pane and gives it to
              // the details panel, and pack() then resizes the dialog.
              GridBagLayout gbl = (GridBagLayout)getContentPane().getLayout();
              GridBagConstraints gbc = gbl.getConstraints( messageScrollPane );
              if( detailsPanel.isVisible() ) {
                  detailsButton.setText( Messages.getMsg("errordialog.details") + " >>" );
                  gbc.weighty = 1.0;
                  detailsPanel.setVisible( false );
              } else {
                  detailsButton.setText( Messages.getMsg("errordialog.details") + " <<" );
                  gbc.weighty = 0.0;
                  detailsPanel.setVisible( true );
              }
              gbl.setConstraints( messageScrollPane, gbc );
              pack();
          }
      } catch (Throwable anyError) {
          // An error here opens another error dialog for the same parent component.
          showError(parentComponent, anyError);
      }
    }
}
