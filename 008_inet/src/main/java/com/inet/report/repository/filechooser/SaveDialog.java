/*
 * Closes the file chooser dialog and, on close, turns the ButtonPanel result into
 * RepositoryFilechooser.selectedResources. For an approved save it checks the current folder, asks
 * before overwriting an existing resource of the entered name, and creates the resource. An
 * approved open copies the current selection, and any other result clears it. Every early return
 * skips super.dispose, so the dialog stays open for the user to correct the input or choose again.
 */
package com.inet.report.repository.filechooser;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavUtils;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * The file chooser dialog. On dispose it takes over the result and, in save mode, creates the target resource.
 */
class SaveDialog extends JDialog
{

    private final RepositoryFilechooser filechooser;
    private final int mode;

    SaveDialog( RepositoryFilechooser filechooser, int mode, Frame parent, String title )
    {
        super( parent, title );
        this.filechooser = filechooser;
        this.mode = mode;
    }

    @Override
    public void dispose()
    {
        // JOptionPane.OK_OPTION and JFileChooser.APPROVE_OPTION are both 0 in Swing, so this
        // matches the value the OK button stores.
        if( filechooser.buttonPanel.getResult() == JOptionPane.OK_OPTION )
        {
            if( mode == JFileChooser.SAVE_DIALOG )
            {
                DavFolder curFolder = filechooser.chooserState.getCurrentFolder();
                if( curFolder == null || !curFolder.exists() )
                {
                    // error
                    JOptionPane.showMessageDialog( filechooser.dialog, Messages.getText( "error.notcreate.resource" ),
                        Messages.getText( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }
                // Pending tag input is submitted before the resource is created.
                filechooser.tagPanel.submitInput();

                try
                {
                    String fileName = filechooser.saveAsPanel.getFileName();
                    // The name is looked up in the current folder only to decide whether
                    // overwriting must be confirmed; answering no keeps the dialog open.
                    WebdavResource existingResource = WebDavUtils.getResource( curFolder.getFolder(), fileName );
                    if( existingResource != null && existingResource.exists() )
                    {
                        // confirm overwrite
                        if( JOptionPane.showConfirmDialog( filechooser.dialog, Messages.getText( "confirm.overwrite.msg" ),
                            Messages.getText( "confirm.overwrite.title" ), JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                        {
                            return;
                        }
                    }

                    // save overwrite
                    DavResource resource = curFolder.createResource( fileName, null );
                    filechooser.selectedResources = new DavResource[]{resource};
                    // A null or non-existing result counts as a failed creation and keeps the
                    // dialog open behind an error message.
                    if( resource == null || !resource.exists() )
                    {
                        // error
                        JOptionPane.showMessageDialog( filechooser.dialog, Messages.getText( "error.notcreate.resource" ),
                            Messages.getText( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                }
                catch( HttpException e )
                {
                    // Server and I/O errors are only printed; returning keeps the dialog open
                    // without any message to the user.
                    e.printStackTrace();
                    return;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                    return;
                }
            }
            else
            {
                filechooser.selectedResources = filechooser.chooserState.getCurrentResources();
            }
        }
        else
        {
            filechooser.selectedResources = null;
        }
        // release the resource view
        filechooser.chooserState.getFileView().release();
        // Reached only after the resource view was released; the early returns above leave both
        // the view and the window in place.
        super.dispose();
    }
}
