/*
 * Asks the user for a link's display text and URL in a modal dialog and reports which button
 * closed it. The constructor only stores the old values. showDialog builds a fresh JDialog owned
 * by the caller's window, then blocks in setVisible until one of three actions sets result and
 * disposes the dialog. Only the OK action copies the text fields back, so getUrl and
 * getDisplaytext return edited values after OK and the constructor values after cancel or remove.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

/**
 * Hyperlink creation/editing JDialog
 */
public class HyperlinkInputDialog {

    /** Result if the user aborted the dialog */
    public static final int   CANCEL_OPTION      = 0;

    /** Result if the user confirmed the dialog */
    public static final int   OK_OPTION          = 1;

    /** Result if the user selected the remove option */
    public static final int   REMOVE_LINK_OPTION = 2;

    private String            url;

    private String            displaytext;

    /**
     * No action runs when the window is closed through its frame, so result keeps its current
     * value, CANCEL_OPTION unless a previous showDialog set it.
     */
    private int               result             = CANCEL_OPTION;

    private JDialog           dialog;

    private JTextField        tfName;

    private JTextField        tfUrl;

    /**
     * Create a new dialog
     *
     * @param url the old url
     * @param displayedText the old name
     */
    public HyperlinkInputDialog( String url, String displayedText ) {
        this.url = url;
        this.displaytext = displayedText;
    }

    /**
     * <b>Modal</b> show the dialog
     *
     * @param comp the component to paint over
     * @return the result of the dialog
     * @see #CANCEL_OPTION
     * @see #OK_OPTION
     * @see #REMOVE_LINK_OPTION
     */
    public int showDialog( Component comp ) {
        // Parents the dialog to the component's frame or dialog when there is one, so it stays
        // above that window. Otherwise the dialog has no owner.
        Window window = SwingUtilities.getWindowAncestor( comp );
        dialog = null;
        if( window instanceof JFrame ) {
            dialog = new JDialog( (JFrame)window );
        } else if( window instanceof JDialog ) {
            dialog = new JDialog( (JDialog)window );

        } else {
            dialog = new JDialog();
        }
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        // Being modal makes setVisible(true) at the end of showDialog block until an action
        // disposes the dialog.
        dialog.setModal( true );

        dialog.setTitle( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Title" ) );

        AbstractAction okAction = new AbstractAction( "okAction" ) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                // The fields are read only here, so they must be filled before OK; cancel and
                // remove leave url and displaytext untouched.
                result = OK_OPTION;
                url = tfUrl.getText();
                displaytext = tfName.getText();
                dialog.dispose();
            }
        };
        AbstractAction cancelAction = new AbstractAction( "cancelAction" ) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                result = CANCEL_OPTION;
                dialog.dispose();
            }
        };
        AbstractAction removeLinkAction = new AbstractAction( "removeLinkAction" ) {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                result = REMOVE_LINK_OPTION;
                dialog.dispose();
            }
        };

        // create main panel with content and handle accept/cancel
        JPanel mainPanel = (JPanel)dialog.getContentPane();
        mainPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        mainPanel.setLayout( new BorderLayout() );
        // register keyboard actions for accept and close
        InputMap inputMap = mainPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        ActionMap actionMap = mainPanel.getActionMap();

        // WHEN_IN_FOCUSED_WINDOW lets these keys work while a text field has focus. Enter confirms
        // with or without the shortcut modifier, and Escape cancels. removeLinkAction gets no key
        // and is reached only through its button.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "okAction" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "okAction" );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancelAction" );
        actionMap.put( "okAction", okAction );
        actionMap.put( "cancelAction", cancelAction );
        actionMap.put( "removeLinkAction", removeLinkAction );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        mainPanel.add( buttonPanel, BorderLayout.SOUTH );

        // Icons come from the current look and feel. A missing entry gives null, and the button
        // then shows its text only.
        Icon image1 = (Icon)DefaultLookup.get( buttonPanel, buttonPanel.getUI(), "OptionPane.okIcon" );
        Icon image2 = (Icon)DefaultLookup.get( buttonPanel, buttonPanel.getUI(), "OptionPane.cancelIcon" );

        Locale l = buttonPanel.getLocale();

        JButton okButton = new JButton( UIManager.getString( "OptionPane.okButtonText", l ), image1 );
        okButton.addActionListener( okAction );
        JButton cancelButton = new JButton( UIManager.getString( "OptionPane.cancelButtonText", l ), image2 );
        cancelButton.addActionListener( cancelAction );
        JButton removeLinkButton = new JButton( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.remLink" ), new ImageIcon( getClass().getResource("/com/inet/editor/images/delete_16.gif")));
        removeLinkButton.addActionListener( removeLinkAction );
        // Combines the cancel button's minimum height with the remove button's own minimum width,
        // so the image icon does not make the remove button taller than its neighbours.
        int h = cancelButton.getMinimumSize().height;
        int w = removeLinkButton.getMinimumSize().width;
        Dimension size = new Dimension( w, h );
        removeLinkButton.setMinimumSize( size );
        removeLinkButton.setPreferredSize( size );
        if( url != null && !"".equals( url ) && !"http://".equalsIgnoreCase( url ) ) {
            buttonPanel.add( removeLinkButton );
        }
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );

        // the layout of the elements/form
        JPanel mainP = new JPanel( new GridBagLayout() );
        mainPanel.add( mainP, BorderLayout.CENTER );

        Icon image3 = (Icon)DefaultLookup.get( mainPanel, mainPanel.getUI(), "OptionPane.questionIcon" );
        // The question icon spans both rows in column 0, labels sit in column 1, and the text
        // fields in column 2. Only the fields have weightx 1, so they alone grow when the dialog
        // widens.
        mainP.add( new JLabel( image3 ), new GridBagConstraints( 0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        mainP.add( new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Name" ) ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0,
                0 ) );
        mainP.add( new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Link" ) ), new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 10, 5 ), 0,
                0 ) );

        // Both fields start with the constructor values, so cancelling returns exactly what was
        // passed in.
        tfName = new JTextField( displaytext, 20 );
        mainP.add( tfName, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
        tfUrl = new JTextField( url, 20 );
        mainP.add( tfUrl, new GridBagConstraints( 2, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 10, 5 ), 0, 0 ) );

        dialog.getRootPane().setDefaultButton( okButton );
        // pack must run before positioning, because the centering below uses the dialog's width
        // and height.
        dialog.pack();
        if( comp instanceof JComponent ) {
            // try to set the dialog position centered with the clicked component
            JComponent jc = (JComponent)comp;
            // getLocationOnScreen requires comp to be showing on screen.
            Point p = jc.getLocationOnScreen();
            Rectangle clipRect = jc.getBounds();
            Rectangle visibleRect = jc.getVisibleRect();
            // Centers the dialog over the visible part of the component. For example, with the
            // component at (100,200), visible rect (0,300,400,200) and a 300x150 dialog: x =
            // 100+200-150 = 150, y = 500+100-75 = 525. A zero visible width falls back to the full
            // bounds width.
            p.x += visibleRect.x;
            p.y += visibleRect.y;
            clipRect.width = visibleRect.width > 0 ? visibleRect.width : clipRect.width;
            clipRect.height = visibleRect.height;
            dialog.setLocation( p.x + clipRect.width / 2 - dialog.getWidth() / 2, p.y + clipRect.height / 2 - dialog.getHeight() / 2 );
        } else {
            // else just center the dialog over the component
            dialog.setLocationRelativeTo( comp );
        }
        // Queued rather than called directly because setVisible blocks. The runnable runs once the
        // modal dialog's event loop is active. It focuses the URL field when a name already
        // exists, otherwise the name field.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                if( tfName.getText().length() > 0 ) {
                    tfUrl.requestFocusInWindow();
                } else {
                    tfName.requestFocusInWindow();
                }
            }
        } );
        dialog.setVisible( true );
        // Reached only after one of the actions (or the window frame) has disposed the dialog.
        return result;
    }

    /**
     * The modified URL or the old one (depending on the result)
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * The modified name or the old one (depending on the result)
     *
     * @return the name
     */
    public String getDisplaytext() {
        return displaytext;
    }

}
