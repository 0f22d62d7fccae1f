/*
 * Shows a packaged HTML help page in a modal dialog. The static showHelp picks a constructor from
 * the parent window type, finds the best locale-matched resource and hands it to loadPage.
 * loadPage sets the page and only then shows the dialog, and the "page" property listener retitles
 * the window from the loaded HTML. The Close button, the window close box and the Escape key each
 * dispose the dialog.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;

/**
 * Class which load a html file and display it as a modal dialog.
 */
public class HelpUtils extends JDialog implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    private JEditorPane helpPane = new JEditorPane();

    private JButton closeButton = new JButton( Messages.getMsg( "global.close" ) );

    /**
     * Create the modal dialog.
     *
     * @param parent the parent frame
     */
    public HelpUtils( JFrame parent )
    {
        super( parent );
        // Modality makes the setVisible call in loadPage block the caller until the help window is
        // disposed.
        setModal( true );
        setupGUI();
    }

    /**
     * Create the modal dialog.
     *
     * @param parent the parent dialog
     */
    public HelpUtils( JDialog parent )
    {
        super( parent );
        setModal( true );
        setupGUI();
    }

    /**
     * Static method to create the dialog and load the page from file
     *
     * @param parent the parent
     * @param file the filename
     */
    public static void showHelp( Window parent, String file )
    {
        HelpUtils help = null;
        if( parent instanceof JFrame )
        {
            help = new HelpUtils( (JFrame)parent );
        }
        if( parent instanceof JDialog )
        {
            help = new HelpUtils( (JDialog)parent );
        }
        // Resource names are tried from most to least specific, e.g. file "help/x" under German in
        // Germany tries "help/x_de_DE.html", then "help/x_de.html", then "help/x.html"; relative
        // names resolve against this class's package.
        Locale l = Locale.getDefault();
        Class clazz = help.getClass();
        URL url = clazz.getResource( file + "_" + l.getLanguage() + "_" + l.getCountry() + ".html" );
        if( url == null )
        {
            url = clazz.getResource( file + "_" + l.getLanguage() + ".html" );
        }
        if( url == null )
        {
            url = clazz.getResource( file + ".html" );
        }
        if( url == null )
        {
            // No variant exists, so the error is reported against the parent and the dialog, never
            // shown, is released.
            JOptionPane.showMessageDialog( parent, Messages.getMsg( "help.error.loading" ), file,
                                           JOptionPane.ERROR_MESSAGE );
            help.dispose();
            return;
        }
        help.loadPage( url );
    }

    /**
     * Initialize and build the gui
     */
    private void setupGUI()
    {
        helpPane.setEditable( false );
        getContentPane().add( new JScrollPane( helpPane ), BorderLayout.CENTER );
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.this.dispose();
            }
        };
        closeButton.addActionListener( listener );

        buttonPanel.add( closeButton );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        helpPane.setPreferredSize( new Dimension( 600, 500 ) );
        LaF.center( this );

        // Registered for "page" only, so propertyChange fires once setPage has installed a new
        // document and its title can be read.
        helpPane.addPropertyChangeListener( "page", this );

        KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        ( (JComponent)getContentPane() ).getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, "escape" );
        ( (JComponent)getContentPane() ).getActionMap().put( "escape", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.this.dispose();
            }
        } );
    }

    /**
     * Load the given page and display the dialog
     *
     * @param page the page url
     */
    private void loadPage( URL page )
    {
        try
        {
            // The page is set before the dialog becomes visible; on failure the stack trace is
            // printed, the message is shown with the URL as title, and the dialog is disposed
            // without appearing.
            helpPane.setPage( page );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog( getOwner(), e.getMessage(), String.valueOf( page ),
                                           JOptionPane.ERROR_MESSAGE );
            dispose();
            return;
        }
        // Reached only after a successful setPage; for this modal dialog the call returns once the
        // user closes it.
        setVisible( true );
    }

    /**
     * Set the title for this window
     *
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange( PropertyChangeEvent propertyName )
    {
        if( "page".equals( propertyName.getPropertyName() ) )
        {
            // The HTML document keeps its title element under the "title" property, which becomes
            // the window title after the localized help prefix.
            AbstractDocument doc = (AbstractDocument)helpPane.getDocument();
            Object title = doc.getProperty( "title" );
            setTitle( Messages.getMsg( "global.help" ) + ": " + title );
        }
    }
}
