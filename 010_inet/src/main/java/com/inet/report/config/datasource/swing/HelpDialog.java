package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * This class implements a simple help dialog.
 */
public class HelpDialog extends JDialog implements PropertyChangeListener
{

    private DialogUtils messages = DialogUtils.getInstance( Locale.getDefault() );

    private JEditorPane editorPane = new JEditorPane();

    private JButton closeButton = new JButton( messages.getMsg( "close" ) );

    /**
     * Display a topic in this dialog. The topic will be loaded from an html in this class's package, named topic plus
     * the optional language and country suffix plus ".html". If there is no file, a message will be displayed.
     */
    public static void showTopic( JDialog dialog, String topic )
    {
        HelpDialog hd = new HelpDialog( dialog );
        Locale loc = Locale.getDefault();
        Class cls = hd.getClass();
        // Lookup goes from most specific to least: topic_language_country.html, then
        // topic_language.html, then topic.html, next to this class.
        URL url = cls.getResource( topic + "_" + loc.getLanguage() + "_" + loc.getCountry() + ".html" );
        if( url == null )
        {
            url = cls.getResource( topic + "_" + loc.getLanguage() + ".html" );
        }
        if( url == null )
        {
            url = cls.getResource( topic + ".html" );
        }
        if( url == null )
        {
            // Missing topic: an info message is shown and the unused dialog is disposed without
            // being displayed.
            DialogUtils.getInstance( Locale.getDefault() ).showInfo( dialog, "Topic '" + topic + "' not found." );
            hd.dispose();
        }
        else
        {
            hd.setUrl( url );
        }
    }

    /**
     * Create a new HelpDialog with parent being its parent.
     *
     * @param parent The parent of this dialog.
     */
    public HelpDialog( JDialog parent )
    {
        // Modal, so the help must be closed before returning to the parent.
        super( parent, true );

        setupGUI();
    }

    /**
     * Create and setup the dialog's GUI.
     */
    private void setupGUI()
    {
        editorPane.setEditable( false );
        getContentPane().add( new JScrollPane( editorPane ), BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        ActionListener al = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent ae )
            {
                dispose();
            }
        };
        closeButton.addActionListener( al );
        buttonPanel.add( closeButton );
        getContentPane().add( buttonPanel, BorderLayout.SOUTH );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        editorPane.setPreferredSize( new Dimension( 600, 500 ) );
        LaF.center( this );
        // Registered last so the title is updated whenever a page is loaded.
        editorPane.addPropertyChangeListener( "page", this );
    }

    /**
     * Set the page to show.
     *
     * @param url The location of the html page to show.
     */
    private void setUrl( URL url )
    {
        try
        {
            // On failure the error is logged and shown to the owner, and the dialog is disposed
            // instead of shown.
            editorPane.setPage( url );
        }
        catch( IOException ioex )
        {
            BaseUtils.printStackTrace( ioex );
            JOptionPane.showMessageDialog( this.getOwner(), ioex.getMessage(), String.valueOf( url ),
                                           JOptionPane.ERROR_MESSAGE );
            this.dispose();
            return;
        }
        // Blocks here since the dialog is modal.
        setVisible( true );
    }

    /**
     * Get notified when the page changes to display.
     *
     * @param pce The PropertyChangeEvent.
     */
    @Override
    public void propertyChange( PropertyChangeEvent pce )
    {
        if( "page".equals( pce.getPropertyName() ) )
        {
            // The title comes from the loaded HTML document; without a title element it shows as
            // "null".
            Object title = ((AbstractDocument)editorPane.getDocument()).getProperty( Document.TitleProperty );
            setTitle( messages.getMsg( "help" ) + ": " + title );
        }
    }
}
