package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.PermissionFileFilter;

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
 * Represents a URL by a label named "URL", a text field with input for the
 * directory, and a button to change the value in the text field
 */
public class UrlPathPanel extends JPanel implements ActionListener
{
    private JLabel urlLabel;

    private JTextField pathField;

    private JButton browseButton;

    private FileFilter fileFilter;

    /**
     * Creates a panel which represents a URL
     */
    public UrlPathPanel()
    {
        this.urlLabel = new JLabel( Messages.getMsg( "Permission.Url" ) );
        this.pathField = new JTextField();
        this.browseButton = new JButton();
        initComponents();
    }

    private void initComponents()
    {
        setLayout( new BorderLayout() );
        add( urlLabel, BorderLayout.WEST );
        add( pathField, BorderLayout.CENTER );
        add( browseButton, BorderLayout.EAST );
        browseButton.setIcon( Main.getIcon( "folder_open_16.png" ) );
        browseButton.setToolTipText( Messages.getMsg( "Permission.openFolder" ) );
        browseButton.addActionListener( this );

    }

    /**
     * Sets the file filter which will be shown in the browser dialog
     * 
     * @param fileFilter the file filter which will be shown in the browser
     *            dialog
     */
    public void setFileFilter( FileFilter fileFilter )
    {
        this.fileFilter = fileFilter;
    }

    /**
     * Shows the file browser dialog if the "browse button" was pressed
     * 
     * @param e the action event
     */
    public void actionPerformed( ActionEvent e )
    {
        File file = null;
        // The URL is read before the dialog opens, only to choose its start directory.
        URL url = getURL();

        JFileChooser jfc = new JFileChooser();
        // With a filter set, files may be chosen as well as directories; without one, only
        // directories can be picked.
        if( fileFilter != null )
        {
            jfc.setFileFilter( new PermissionFileFilter() );
            jfc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        }
        else
        {
            jfc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        }
        jfc.setDialogType( JFileChooser.OPEN_DIALOG );
        // Only file URLs can seed the chooser's start directory; other protocols leave the
        // chooser's default.
        if( url != null && url.getProtocol().equalsIgnoreCase( "file" ) )
            jfc.setCurrentDirectory( new File( url.getPath() ) );
        jfc.setMultiSelectionEnabled( false );

        int returnVal = jfc.showOpenDialog( this );
        if( returnVal == JFileChooser.APPROVE_OPTION )
        {
            // A chosen file, or a name that is not an existing directory, is replaced by its
            // parent, so the field receives the containing directory.
            file = jfc.getSelectedFile();
            // use the parent directory if no directory was selected
            if( file.isFile() || ( !file.isDirectory() ) )
            {
                file = new File( file.getParent() );
            }
            pathField.setText( file.toString() );
            // Focus moves to the text field, which is where listeners added through
            // addFocusListener are attached.
            pathField.requestFocus();
        }

    }

    /**
     * Checks if the URL set in the text field is correct
     * 
     * @return a <code>URL</code> if is valid, <code>null</code> if not.
     */
    public URL getVerifiedURL()
    {
        return verifyURL( pathField.getText() );
    }

    /**
     * Checks the given URL so settings are valid
     * 
     * @param urlStr String with an absolute URL
     * @return a <code>URL</code> if is valid, <code>null</code> if not.
     */
    public URL verifyURL( String urlStr )
    {
        // Empty or unparseable text gives null here, and that null is returned without a
        // connection attempt.
        URL url = getURL( urlStr );
        if( url != null )
        {
            // A URL without a host is accepted only for the file protocol. Other protocols fail
            // here before a connection is tried.
            if( url.getHost() == null && !url.getProtocol().equalsIgnoreCase( "file" ) )
                return null;

            // repo urls can not be connected here
            if( "repo".equals( url.getProtocol() ) )
            {
                // repo URLs are returned without any connection check, unlike every other
                // protocol.
                return url;
            }

            try
            {
                // This opens a real connection only to prove the target is reachable, and nothing
                // is read. It may block on network URLs, and any IOException makes the URL count
                // as invalid.
                URLConnection con = url.openConnection();
                con.connect();
                con.getInputStream().close();
            }
            catch( IOException e )
            {
                return null;
            }
        }
        return url;
    }

    /**
     * Gets the a URL form the file path which is written in the text field
     * 
     * @return the URL or null if the text is not a valid URL
     */
    public URL getURL()
    {
        return getURL( pathField.getText() );
    }

    /**
     * Gets the a URL form the file path which is <code>inpStr</code>
     * 
     * @param inpStr String with an absolute URL
     * @return the URL or null if the text is not a valid URL
     */
    public URL getURL( String inpStr )
    {
        URL url = null;
        if( inpStr == null || inpStr.length() == 0 )
        {
            return null;
        }
        // Trimming happens before the slash is appended, so trailing blanks never end up in front
        // of it.
        inpStr = inpStr.trim();
        // url needs to end with a '/'
        if( !inpStr.endsWith( "/" ) )
            inpStr = inpStr + "/";
        // Because of the appended slash, "file:/tmp/reports" is parsed as "file:/tmp/reports/", so
        // relative URLs resolve inside that directory rather than beside it.
        try
        {
            url = new URL( inpStr );
        }
        catch( MalformedURLException e )
        {
            // create url from directory
            File file = new File( inpStr );
            // This fallback handles plain paths without a scheme. It yields a URL only when the
            // path names an existing directory; any other path gives null.
            if( file.isDirectory() )
            {
                try
                {
                    url = file.toURL();
                }
                catch( MalformedURLException e1 )
                {
                }
            }
        }
        return url;

    }

    /**
     * Gets the directory which is written in the text field
     * 
     * @return String that represents the path to the directory
     */
    public String getText()
    {
        return pathField.getText();
    }

    /**
     * Sets the text which will be shown in the text field
     * 
     * @param text the text (path)
     */
    public void setText( String text )
    {
        pathField.setText( text );
    }

    /**
     * Adds a document listener to the text field. This listener is notified the
     * any changes in the text field
     * 
     * @param listener a document listener
     */
    public void addDocumentListener( DocumentListener listener )
    {
        pathField.getDocument().addDocumentListener( listener );
    }

    /**
     * Removes a document listener to the text field.
     * 
     * @param listener a document listener
     * @see #addDocumentListener(DocumentListener)
     */
    public void removeDocumentListener( DocumentListener listener )
    {
        pathField.getDocument().removeDocumentListener( listener );
    }

    /**
     * Adds a focus listener to the text field
     * 
     * @param listener a focus listener
     */
    @Override
    public void addFocusListener( FocusListener listener )
    {
        // Focus listeners are registered on the text field, not on this panel, so events come from
        // the edited text.
        pathField.addFocusListener( listener );
    }

    /**
     * Sets the enable flag of all the UI components.
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // The panel's own enabled flag is kept in step with its child components.
        super.setEnabled( enabled );

        browseButton.setEnabled( enabled );
        pathField.setEnabled( enabled );
        urlLabel.setEnabled( enabled );
    }

}
