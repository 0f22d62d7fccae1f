/*
 * Confirmation dialog whose dispose decides the chooser's result before it closes. With validator
 * error code 0 and owner mode 1, it creates a resource named by the name input in the current
 * folder, asking first when one already exists. In any other mode it takes the chooser's
 * selection, and a non-zero error code gives a null result. Each failure or refusal shows an error
 * or simply returns without calling super.dispose, so the dialog stays open. Only the paths that
 * finish stop the image loader and really dispose.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavUtils;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

class OverwriteConfirmDialog extends JDialog
{

    final WebDavConnector connector;

    final DialogOwner owner;

    OverwriteConfirmDialog( DialogOwner ownerDialog, Frame mainFrame, String title, WebDavConnector connector )
    {
        super( mainFrame, title );
        this.owner = ownerDialog;
        this.connector = connector;
    }

    @Override
    public void dispose()
    {
        // A non-zero error code skips all resource handling and clears the result.
        if( owner.outer.validator.getErrorCode() == 0 )
        {
            if( owner.mode == 1 )
            {
                DavResource targetResource = null;
                DavFolder currentFolder = owner.outer.chooser.getCurrentFolder();
                // This check runs before the progress dialog is shown, so an absent or deleted
                // folder aborts at once.
                if( currentFolder == null || !currentFolder.exists() )
                {
                    JOptionPane.showMessageDialog( owner.outer.parent, Msg.getMsg( "error.notcreate.resource" ), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }
                owner.outer.progressDialog.showProgress(); //we may have to create the resource, that may take a while depending on the server connection
                try
                {
                    String fname = owner.outer.nameInput.getFileName();
                    if( !owner.outer.isValidFileName( fname ) )
                    {
                        JOptionPane.showMessageDialog( owner.outer.parent, Msg.getMsg( "error.notcreate.resource" ), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                    // Looks the name up first, so overwriting is only asked about when the
                    // resource already exists.
                    WebdavResource res = WebDavUtils.getResource( currentFolder.getFolder(), fname );
                    if( res != null && res.exists() )
                    {
                        targetResource = new DavResource( res, currentFolder );
                        // Refuses when the bit with value 2 is clear in the permission mask; for
                        // example, permission 5 gives 5 & 2 = 0.
                        if( targetResource.exists() && ( targetResource.getPermission() & 2 ) <= 0 )// Sicherheitsberechtigung schreiben
                        {
                            //user has no right to overwrite the file 
                            JOptionPane.showMessageDialog( owner.outer.parent, Msg.getMsg( "error.notcreate.resource" ), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                            return;
                        }
                        // Any answer other than yes returns with the dialog open and the result
                        // unchanged.
                        if( JOptionPane.showConfirmDialog( owner.outer.parent, Msg.getMsg( "confirm.overwrite.msg" ), Msg.getMsg( "confirm.overwrite.title" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.OK_OPTION )
                            return;
                    }
                    // Reached both for a new name and for a confirmed overwrite.
                    targetResource = currentFolder.createResource( fname, null, connector );
                    // The result is set before the existence check, so after a failed creation it
                    // holds that resource or null while the dialog stays open.
                    owner.outer.result = new DavResource[] { targetResource };
                    if( targetResource == null || !targetResource.exists() )
                    {
                        JOptionPane.showMessageDialog( owner.outer.parent, Msg.getMsg( "error.notcreate.resource" ), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                }
                catch( HttpException e1 )
                {
                    // Network errors are only printed; the dialog stays open.
                    e1.printStackTrace();
                    return;
                }
                catch( IOException e1 )
                {
                    e1.printStackTrace();
                    return;
                }
            }
            else
                owner.outer.result = owner.outer.chooser.getSelectedResources();
        }
        else
            owner.outer.result = null;
        // If the loader thread has already ended, getImageLoader first starts a fresh loader,
        // which is then stopped.
        owner.outer.chooser.getImageLoader().stop();
        super.dispose();
    }
}
