/*
 * Guards loading the URL field's location in the URL pane when the pane's changed flag is set. The
 * ConfirmDialog's close listener reads the dialog from a field. Only result 1 saves first; any
 * other answer loads straight away, which replaces the tree and drops the unsaved edits.
 */
package com.inet.remote.gui.echo2;

import java.io.IOException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class SaveListener implements ActionListener
{
    final PermissionEditor.UrlPermissionPane pane;

    /**
     * Read by the close listener once the confirmation closes; replaced on each click that finds
     * changes.
     */
    private ConfirmDialog dialog;

    SaveListener( PermissionEditor.UrlPermissionPane pane, PermissionEditor permissionEditor )
    {
        this.pane = pane;
        this.editor = permissionEditor;
    }
    
    final PermissionEditor editor;

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Unsaved changes lead to a confirmation dialog first; unless saving fails, the URL in the
        // field is then loaded.
        if( pane.changed )
        {
            dialog = new ConfirmDialog( editor.messages.getMsg( "Permission.save" ),
                                        editor.messages.getMsg( "Permission.SaveChanges" ),
                                        2,
                                        new WindowPaneListener()
                                        {

                                            public void windowPaneClosing( WindowPaneEvent arg0 )
                                            {
                                                if( dialog.getResult() == 1 )
                                                {
                                                    try
                                                    {
                                                        // With true, a failed save throws, so the URL is not
                                                        // loaded and the changes stay in the editor.
                                                        pane.saveUrl( true );
                                                    }
                                                    catch( IOException e )
                                                    {
                                                        // The error is shown here, because saveUrl with true
                                                        // rethrows instead of showing its own dialog.
                                                        new com.inet.remote.gui.dialogs.MessageDialog( editor.messages.getMsg( "Permission.save" ), e.getMessage(), 2 ); //$NON-NLS-1$
                                                        return;
                                                    }
                                                }
                                                // Reads the field when the dialog closes, so text
                                                // edited meanwhile is what gets loaded. A save that
                                                // wrote nothing, because no URL was set or the pane
                                                // was not loaded, also reaches this line.
                                                pane.loadUrl( pane.urlField.getText() );
                                            }

                                        } );
        }
        else
        {
            // Without pending changes, the URL is loaded straight away.
            pane.loadUrl( pane.urlField.getText() );
        }
    }
}
