package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.ReportFileFilter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Simple panel with label, UrlField and Browse button.
 */
public class UrlChooserPanel extends JPanel implements ActionListener
{

    private JLabel urlLabel = new JLabel( Localizer.translate( "Permission.Url" ) );

    private JTextField urlField = new JTextField();

    private JButton browseButton = new JButton();

    private FileFilter fileFilter;

    /**
     * Constructor
     */
    public UrlChooserPanel()
    {
        buildUi();
    }

    private void buildUi()
    {
        setLayout( new BorderLayout() );
        add( urlLabel, BorderLayout.WEST );
        add( urlField, BorderLayout.CENTER );
        add( browseButton, BorderLayout.EAST );
        browseButton.setIcon( Main.getIcon( "folder_open_16.png" ) );
        browseButton.setToolTipText( Localizer.translate( "Permission.openFolder" ) );
        browseButton.addActionListener( this );
    }

    /**
     * Set FileFilter
     *
     * @param fileFilter {@link FileFilter}
     */
    public void setFileFilter( FileFilter fileFilter )
    {
        this.fileFilter = fileFilter;
    }

    public void actionPerformed( ActionEvent e )
    {
        File file = null;
        URL url = getSelectedUrl();
        JFileChooser chooser = new JFileChooser();
        if( fileFilter != null )
        {
            // Whenever any filter is set, a ReportFileFilter is installed here, whatever the
            // filter passed in was.
            chooser.setFileFilter( new ReportFileFilter() );
            chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        }
        else
        {
            chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        }
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        if( url != null && url.getProtocol().equalsIgnoreCase( "file" ) )
        {
            file = new File( url.getPath() );
            if( file != null )
            {
                chooser.setCurrentDirectory( file );
            }
        }
        chooser.setMultiSelectionEnabled( false );
        if( chooser.showOpenDialog( UrlChooserPanel.this ) == JFileChooser.APPROVE_OPTION )
        {
            file = chooser.getSelectedFile();
            // The field always receives a directory: a chosen file, or a name that does not exist
            // yet, is replaced by its parent.
            if( file.isFile() || !file.isDirectory() )
            {
                file = new File( file.getParent() );
            }
            urlField.setText( file.toString() );
            urlField.requestFocus();
        }
    }

    /**
     * Get the Url from the field if it is accessible, otherwise null
     *
     * @return {@link URL}
     */
    public URL getUrl()
    {
        return checkUrl( urlField.getText() );
    }

    /**
     * Get the Url of the field if it is accessible and not empty
     *
     * @param urlString not used, the text of the field is checked
     * @return {@link URL}
     */
    public URL checkUrl( String urlString )
    {
        URL url = getSelectedUrl();
        if( url != null )
        {
            // Non-file URLs without a host, for example a relative name parsed by a custom
            // handler, are rejected before any connection is tried.
            if( ( url.getHost() == null || url.getHost().equals( "" ) )
                && !url.getProtocol().equalsIgnoreCase( "file" ) )
            {
                return null;
            }
            try
            {
                // Reachability is tested by opening and closing the input stream; this can block,
                // so callers run it off the event thread.
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getInputStream().close();
            }
            catch( IOException ex )
            {
                return null;
            }
        }
        return url;
    }

    /**
     * Get selected url
     *
     * @return {@link URL}
     */
    public URL getSelectedUrl()
    {
        return parseUrl( urlField.getText() );
    }

    /**
     * @param text text to convert to a {@link URL}
     * @return {@link URL}
     */
    public URL parseUrl( String text )
    {
        URL url = null;
        if( text == null || text.length() == 0 )
        {
            return null;
        }
        String urlString = text.trim();
        // A trailing slash is added so the URL names a directory; "C:/reports" becomes
        // "C:/reports/".
        if( !urlString.endsWith( "/" ) )
        {
            urlString += '/';
        }
        try
        {
            url = new URL( urlString );
        }
        catch( MalformedURLException e )
        {
            // Text that is not a URL is tried as a local path, but only an existing directory is
            // accepted; anything else yields null.
            File f = new File( urlString );
            if( f.isDirectory() )
            {
                try
                {
                    url = f.toURL();
                }
                catch( MalformedURLException e1 )
                {
                    url = null;
                }
            }
        }
        return url;
    }

    /**
     * get Text from field
     *
     * @return string
     */
    public String getText()
    {
        return urlField.getText();
    }

    /**
     * set Text of field
     *
     * @param text the new text
     */
    public void setText( String text )
    {
        urlField.setText( text );
    }

    /**
     * add listener to field
     *
     * @param listener {@link DocumentListener}
     */
    public void addTextListener( DocumentListener listener )
    {
        urlField.getDocument().addDocumentListener( listener );
    }

    /**
     * remove listener from field
     *
     * @param listener {@link DocumentListener}
     */
    public void removeTextListener( DocumentListener listener )
    {
        urlField.getDocument().removeDocumentListener( listener );
    }

    /**
     * add focus listener to field
     *
     * @param listener {@link FocusListener}
     */
    @Override
    public void addFocusListener( FocusListener listener )
    {
        urlField.addFocusListener( listener );
    }

    /**
     * set all components enable or disable
     *
     * @param b enable == true
     */
    @Override
    public void setEnabled( boolean b )
    {
        super.setEnabled( b );
        browseButton.setEnabled( b );
        urlField.setEnabled( b );
        urlLabel.setEnabled( b );
    }

}
