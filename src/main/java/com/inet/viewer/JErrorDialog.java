package com.inet.viewer;

import com.inet.error.HasErrorCode;

import com.inet.viewer.i18n.MessageLookup;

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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The standard error dialog.
 */
public final class JErrorDialog extends JDialog implements ActionListener {

    private JButton okButton;
    private JButton moreInfoButton;
    private JButton detailsButton;
    private JScrollPane detailsScroll;
    /**
     * Sent with the more-info request. buildContent creates it anew, so anything set before that
     * call is lost.
     */
    private Properties errorProperties;
    private Component parentComponent;
    private JScrollPane messageScroll;
    
    private ViewerContext viewerContext;

    /**
     * Creates an error dialog with a "more info" button, which sends the error to a web site.
     *
     * @param viewerContext the context used to open URLs
     * @param parentComponent owner
     * @param owner frame
     * @param title of the dialog window
     * @param throwable the error to show
     */
    private JErrorDialog( ViewerContext viewerContext, Component parentComponent, Frame owner, String title, Throwable throwable ) {
        super( owner, title, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        this.setName("errordialog");
        populate( throwable );
    }

    /**
     * Creates an error dialog with a "more info" button, which sends the error to a web site.
     *
     * @param viewerContext the context used to open URLs
     * @param parentComponent owner
     * @param owner dialog
     * @param title of the dialog window
     * @param throwable the error to show
     */
    private JErrorDialog( ViewerContext viewerContext, Component parentComponent, Dialog owner, String title, Throwable throwable ) {
        super( owner, title, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        populate( throwable );
    }

    /**
     * Creates an error dialog with a "more info" button, which sends the error to a web site.
     *
     * @param viewerContext the context used to open URLs
     * @param parentComponent owner
     * @param owner frame
     * @param title of the dialog window
     * @param errorMessage an error message
     * @param errorDetails error message details
     */
    private JErrorDialog( ViewerContext viewerContext, Component parentComponent, Frame owner, String title, String errorMessage, String errorDetails ) {
        super( owner, title, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        this.setName("errordialog");
        buildContent( 0, errorMessage, errorDetails );
    }

    /**
     * Creates an error dialog with a "more info" button, which sends the error to a web site.
     *
     * @param viewerContext the context used to open URLs
     * @param parentComponent owner
     * @param owner dialog
     * @param title of the dialog window
     * @param errorMessage an error message
     * @param errorDetails error message details
     */
    private JErrorDialog( ViewerContext viewerContext, Component parentComponent, Dialog owner, String title, String errorMessage, String errorDetails ) {
        super( owner, title, true );
        this.viewerContext = viewerContext;
        this.parentComponent = parentComponent;
        buildContent( 0, errorMessage, errorDetails );
    }

    /**
     * Shows a modal dialog for the given error.
     *
     * @param parentComponent the parent component
     * @param title to display
     * @param throwable the throwable to display.
     */
    public static void showError( Component parentComponent, String title, Throwable throwable ) {
        ViewerContext viewerContext;
        // A viewer supplies its own context for opening URLs; otherwise a new Swing context is
        // used.
        if(parentComponent instanceof SwingReportViewer) {
            viewerContext = ((SwingReportViewer)parentComponent).getViewerContext();
        } else {
            viewerContext = new SwingViewerContext( null ); // not a viewer: the context only opens URLs
        }
        // The window type picks the constructor. Any window that is not a Frame is cast to Dialog.
        Window wnd = SwingViewerUtils.getParentWindow( parentComponent );
        if( wnd instanceof Frame ) {
            JErrorDialog dialog = new JErrorDialog( viewerContext, parentComponent, (Frame)wnd, title, throwable );
            dialog.setVisible( true );
        } else {
            JErrorDialog dialog = new JErrorDialog( viewerContext, parentComponent, (Dialog)wnd, title, throwable );
            dialog.setVisible( true );
        }
    }

    /**
     * Shows a modal dialog for the given error.
     *
     * @param parentComponent the parent component
     * @param throwable the throwable to display.
     */
    public static void showError( Component parentComponent, Throwable throwable ) {
        showError( parentComponent, MessageLookup.getMessage( "errordialog.error" ), throwable );
    }

    /**
     * Shows a modal dialog for the given error.
     *
     * @param parentComponent the parent component
     * @param title to display
     * @param errorMessage message to display
     * @param errorDetails details to display - optional.
     */
    public static void showError( Component parentComponent, String title, String errorMessage, String errorDetails ) {
        ViewerContext viewerContext;
        if(parentComponent instanceof SwingReportViewer) {
            viewerContext = ((SwingReportViewer)parentComponent).getViewerContext();
        } else {
            viewerContext = new SwingViewerContext( null ); // not a viewer: the context only opens URLs
        }
        Window wnd = SwingViewerUtils.getParentWindow( parentComponent );
        if( wnd instanceof Frame ) {
            JErrorDialog dialog = new JErrorDialog( viewerContext, parentComponent, (Frame)wnd, title, errorMessage, errorDetails );
            dialog.setVisible( true );
        } else {
            JErrorDialog dialog = new JErrorDialog( viewerContext, parentComponent, (Dialog)wnd, title, errorMessage, errorDetails );
            dialog.setVisible( true );
        }
    }

    /**
     * Shows a modal dialog for the given error.
     *
     * @param parentComponent the parent component
     * @param errorMessage the error message to display.
     * @param errorDetails details to display - optional.
     */
    public static void showError( Component parentComponent, String errorMessage, String errorDetails ) {
        showError( parentComponent, MessageLookup.getMessage( "errordialog.error" ), errorMessage, errorDetails );
    }

    /**
     * Takes the error number from HasErrorCode. For a ViewerException its own detail text takes
     * priority over a stack trace, and the stack trace used is that of its cause when it has one.
     */
    private void populate( Throwable throwable ) {
        setFocusable( true );
        int errnumber = 0;
        if( throwable instanceof HasErrorCode ) {
            errnumber = ( (HasErrorCode)throwable ).getErrorCode();
        }
        if( throwable instanceof ViewerException ) {
            ViewerException ce = (ViewerException)throwable;
            if( ce.getCause() != null ) {
                throwable = ce.getCause();
            }
            String details = ce.detail;
            if( details == null ) {
                details = stackTraceOf( throwable );
            }
            // Must come before the properties below, because buildContent replaces
            // errorProperties.
            buildContent( errnumber, ViewerException.getErrorMessage( ce ), details );
            // transfer these properties of the ViewerException:
            errorProperties.setProperty( "cc_version", orEmpty( ce.version ) );
            // Property names differ from the field names (source as format, location as
            // server_java_version, context as os, line as cache). They form the request sent by
            // the more-info button.
            errorProperties.setProperty( "format", orEmpty( ce.format ) );
            errorProperties.setProperty( "server_java_version", orEmpty( ce.javaVersion ) );
            errorProperties.setProperty( "os", orEmpty( ce.os ) );
            errorProperties.setProperty( "cache", String.valueOf( ce.cache ) );
        } else {
            buildContent( errnumber, ViewerException.getErrorMessage( throwable ), stackTraceOf( throwable ) );
        }
        // Logs the cause, not the wrapper, when a ViewerException has one.
        ViewerUtils.printStackTrace( throwable );
    }

    private String orEmpty( String s ) {
        return s == null ? "" : s;
    }

    private static final String stackTraceOf( Throwable throwable ) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * Lays out the icon (column 1, rows 1-3), the error number (row 1, only if not 0), the
     * description label (row 3), the message (row 4), the buttons (row 5) and the hidden details
     * (row 6). Also stores message and details in errorProperties.
     */
    private final void buildContent( int errnumber, String errorMessage, String errorDetails ) {
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape closes the dialog, like the OK button.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ks, "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent ae ) {
                dispose();
            }
        } );

        Container contentPane = getContentPane();
        contentPane.setLayout( new GridBagLayout() );

        Insets insets = new Insets( 8, 8, 0, 8 );
        errorProperties = new Properties();
        if( errorMessage != null ) {
            errorProperties.setProperty( "message", errorMessage );
        }
        if( errorDetails != null ) {
            errorProperties.setProperty( "stacktrace", errorDetails );
        }
        String displayError = orEmpty( errorMessage );
        String displayDetails = orEmpty( errorDetails );

        JLabel iconLabel = new JLabel();
        Icon errorIcon = UIManager.getIcon( "OptionPane.errorIcon" );
        // A look and feel may give no icon or an empty one; the icon column is then left out.
        if( errorIcon != null && errorIcon.getIconHeight() > 0 && errorIcon.getIconWidth() > 0 ) {
            iconLabel = new JLabel( errorIcon );
            contentPane.add( iconLabel, new GridBagConstraints( 1, 1, 1, 3, 0.0d, 0, GridBagConstraints.NORTH,
                    GridBagConstraints.NONE, insets, 0, 0 ) );
        }
        if( errnumber != 0 ) {
            errorProperties.setProperty( "errnumber", String.valueOf( errnumber ) );
            contentPane.add(
                    new JLabel( MessageLookup.getMessage( "errordialog.error" ) + ":" ),
                    new GridBagConstraints( 2, 1, 1, 1, 0.0d, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
                            0 ) );
            contentPane.add( new JLabel( String.valueOf( errnumber ) ),
                    new GridBagConstraints( 3, 1, 1, 1, 0.0d, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0,
                            0 ) );
        }
        contentPane.add( new JLabel( MessageLookup.getMessage( "description" ) + ":" ), new GridBagConstraints( 2, 3, 2,
                1, 0.0d, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );

        // A message starting with <html> is rendered as HTML, and activated links open through the
        // viewer context. Any other text is shown word-wrapped in a plain text area.
        if( displayError.startsWith( "<html>" ) ) {
            final JEditorPane htmlText = new JEditorPane();
            htmlText.setEditable( false );
            htmlText.setContentType( "text/html" );
            htmlText.setPreferredSize( new Dimension( 500, 180 ) );
            htmlText.addHyperlinkListener( new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate( HyperlinkEvent e ) {
                    if( e.getEventType().equals( HyperlinkEvent.EventType.ACTIVATED ) ) {
                        try {
                            viewerContext.showUrl( e.getURL().toString(), null );
                        } catch( MalformedURLException ex ) {
                            ViewerUtils.printStackTrace( ex );
                        }
                    }
                }
            } );
            // ignore a charset tag embedded in the message
            htmlText.getDocument().putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
            // has to be after setContentType:
            htmlText.setText( displayError );
            messageScroll = new JScrollPane( htmlText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        } else {
            JTextArea argumentArea = new JTextArea();
            argumentArea.setLineWrap( true );
            argumentArea.setWrapStyleWord( true );
            argumentArea.setText( displayError );
            argumentArea.setEditable( false );
            // Uses the label background so the message reads as part of the dialog, not as an
            // input field.
            argumentArea.setBackground( iconLabel.getBackground() );
            argumentArea.setRows( 5 );
            argumentArea.setColumns( 45 );
            argumentArea.setFont( UIManager.getFont( "OptionPane.messageFont" ) );
            messageScroll = new JScrollPane( argumentArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            messageScroll.setBorder( null );
        }
        contentPane.add( messageScroll, new GridBagConstraints( 1, 4, 3, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, insets, 0, 0 ) );

        JPanel botPanel = new JPanel();
        botPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 8, 8 ) );
        contentPane.add( botPanel, new GridBagConstraints( 1, 5, 3, 1, 0.0d, 0.0d, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 0, 80, 0, 0 ), 0, 0 ) );

        okButton = new JButton( MessageLookup.getMessage( "ok" ) );
        okButton.addActionListener( this );
        okButton.setRequestFocusEnabled( true );
        okButton.setName( "lib.inet.ok" );
        botPanel.add( okButton );
        getRootPane().setDefaultButton( okButton );

        moreInfoButton = new JButton( MessageLookup.getMessage( "errordialog.more_info" ) );
        moreInfoButton.addActionListener( this );
        botPanel.add( moreInfoButton );

        detailsButton = new JButton( MessageLookup.getMessage( "errordialog.details" ) + " >>" );
        detailsButton.addActionListener( this );
        // Disabled when there are no details or only whitespace.
        detailsButton.setEnabled( displayDetails.trim().length() > 0 );
        botPanel.add( detailsButton );

        JTextArea stackTraceArea = new JTextArea();
        // Monospaced, two points smaller than the default text area font.
        stackTraceArea.setFont( new Font( "MONOSPACED", Font.PLAIN, stackTraceArea.getFont().getSize() - 2 ) );
        stackTraceArea.setText( displayDetails );
        stackTraceArea.setEditable( false );
        stackTraceArea.setBackground( null );
        stackTraceArea.setRows( 7 );
        stackTraceArea.setColumns( 45 );

        detailsScroll = new JScrollPane( stackTraceArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        // Hidden until the details button is pressed.
        detailsScroll.setVisible( false );
        contentPane.add( detailsScroll, new GridBagConstraints( 1, 6, 3, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 8, 8, 8 ), 0, 0 ) );

        pack();
        setLocationRelativeTo( parentComponent );

        // focus the OK button and scroll the texts to the top once the dialog is shown
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                okButton.requestFocusInWindow();
                messageScroll.getVerticalScrollBar().setValue( 0 );
                detailsScroll.getVerticalScrollBar().setValue( 0 );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            Object src = e.getSource();
            if( src == okButton ) {
                dispose();
            } else if( src == moreInfoButton ) {
                // The properties are sent only after the user confirms.
                int really = JOptionPane.showConfirmDialog( this, MessageLookup.getMessage( "errordialog.confirm" ),
                        MessageLookup.getMessage( "errordialog.error" ), JOptionPane.YES_NO_OPTION );
                if( really == JOptionPane.YES_OPTION ) {
                    // Client Java version, VM name and vendor, joined with "; ".
                    String cli_ver = System.getProperty( "java.version" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                            + System.getProperty( "java.vendor" );
                    errorProperties.setProperty( "client_java_version", cli_ver );
                    String cli_os = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
                    errorProperties.setProperty( "client_os", cli_os );
                    // The dialog is closed before the URL is opened.
                    dispose();
                    viewerContext.showUrl("http://www.viewer-vendor.example/external_services/cc_error/", errorProperties );
                }
            } else if( src == detailsButton ) {
                GridBagLayout gridBagLayout = (GridBagLayout)getContentPane().getLayout();
                GridBagConstraints constr = gridBagLayout.getConstraints( messageScroll );
                if( detailsScroll.isVisible() ) {
                    detailsButton.setText( MessageLookup.getMessage( "errordialog.details" ) + " >>" );
                    // With the details hidden, the message takes the extra height again.
                    constr.weighty = 1.0d;
                    detailsScroll.setVisible( false );
                } else {
                    detailsButton.setText( MessageLookup.getMessage( "errordialog.details" ) + " <<" );
                    // give the extra space to the details:
                    constr.weighty = 0.0d;
                    detailsScroll.setVisible( true );
                }
                // getConstraints returns a copy, so the changed weight only takes effect when set
                // back. pack() then resizes the dialog to the new layout.
                gridBagLayout.setConstraints( messageScroll, constr );
                pack();
            }
        } catch( Throwable t ) {
            // A failure in a button action opens a new error dialog for the same parent component.
            showError( parentComponent, t );
        }
    }

}
