/*
 * Asks for a target URL, prefilled with the pane's URL field, and writes the pane's current
 * permission object there with ReportPermissions.setPermission. The close listener resolves the
 * entered text through UrlHelper.getURL. A null result shows the invalid-URL message, and an
 * IOException shows the save error. The pane's url and changed flag are left as they were, so a
 * later plain save still targets the loaded URL.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.permissions.ReportPermissions;

import java.io.IOException;
import java.net.URL;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import com.inet.remote.gui.dialogs.MessageDialog;

class SaveAsListener implements ActionListener
{

    final PermissionEditor.UrlPermissionPane pane;

    /**
     * Read by the close listener, which is created inside the same constructor call that builds
     * this dialog.
     */
    private InputDialog dialog;

    SaveAsListener( PermissionEditor.UrlPermissionPane pane, PermissionEditor permissionEditor )
    {
        this.pane = pane;
        this.editor = permissionEditor;
    }

    final PermissionEditor editor;

    @Override
    public void actionPerformed( ActionEvent e )
    {
        dialog = new InputDialog( editor.messages.getMsg( "Permission.saveAs" ), editor.messages.getMsg( "Permission.urlInvalid" ),
                                  this.pane.urlField.getText(), false, new WindowPaneListener()
                                  {

            public void windowPaneClosing( WindowPaneEvent arg0 )
            {
                // Only result 1 writes; any other result closes without action.
                if( dialog.getResult() == 1 )
                {
                    URL u = UrlHelper.getURL( dialog.getValue() );
                    if( u != null )
                    {
                        // The pane is disabled during the write and re-enabled afterwards, whether
                        // or not the write failed.
                        pane.setEnabled( false );
                        try
                        {
                            ReportPermissions.setPermission( u, pane.tree.getPermissionObject() );
                        }
                        catch( IOException ex )
                        {
                            new MessageDialog( editor.messages.getMsg( "Permission.save" ), ex.getMessage(), 2 );
                        }
                        pane.setEnabled( true );
                        editor.updateButtons();
                    }
                    else
                    {
                        new MessageDialog( editor.messages.getMsg( "Permission.save" ), editor.messages.getMsg( "Permission.urlInvalid" ), 2 );
                    }
                }
            }

                                  } );
    }
}
