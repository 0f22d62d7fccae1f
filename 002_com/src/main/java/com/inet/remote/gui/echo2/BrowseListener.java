/*
 * Lets the user pick a server directory for the URL pane of the permission editor. The
 * ServerFileChooser starts at the directory typed in the pane's URL field, or at "." when that
 * text is not an existing directory. When the chooser closes with result 1 on a directory, the
 * directory's absolute path is written into the field and loaded through pane.loadUrl.
 */
package com.inet.remote.gui.echo2;

import java.io.File;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import com.inet.remote.gui.dialogs.MessageDialog;

class BrowseListener implements ActionListener
{

    final PermissionEditor.UrlPermissionPane pane;

    final PermissionEditor editor;

    /**
     * Assigned only after the ServerFileChooser constructor returns, which is why the close
     * listener checks it for null.
     */
    private ServerFileChooser chooser;

    BrowseListener( PermissionEditor.UrlPermissionPane pane, PermissionEditor permissionEditor )
    {
        this.pane = pane;
        this.editor = permissionEditor;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        String startPath = pane.urlField.getText();
        File startDir = new File( startPath );
        String start;
        // Example: "/data/reports" naming an existing directory starts there; text that names a
        // file or nothing on disk starts at ".".
        if( startDir.exists() && startDir.isDirectory() )
        {
            start = startDir.getAbsolutePath();
        }
        else
        {
            start = ".";
        }
        try
        {
            chooser = new ServerFileChooser( 1, start,
                                             new WindowPaneListener()
                                             {

                                                 public void windowPaneClosing( WindowPaneEvent arg0 )
                                                 {
                                                        if( chooser != null && chooser.getResult() == 1 )
                                                     {
                                                         File current = chooser.getSelectedFile();
                                                         // A selection that is not a directory is ignored,
                                                         // and the field keeps its text.
                                                         if( current != null && current.isDirectory() )
                                                         {
                                                             pane.urlField.setText( current.getAbsolutePath() );
                                                                // Loading goes through the same loadUrl path used by
                                                                // the load button, so an invalid location shows that
                                                                // method's error dialog.
                                                                pane.loadUrl( pane.urlField.getText() );
                                                         }
                                                     }
                                                 }
                                             } );
        }
        catch( RuntimeException ex )
        {
            // A RuntimeException while building the chooser is reported in a message dialog, and
            // the URL field is left unchanged.
            new MessageDialog( "Access Error", "ServerFileChooser could not be opened: " + ex.getMessage(), 2 );
        }
    }
}
