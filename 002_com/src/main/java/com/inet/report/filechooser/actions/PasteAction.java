/*
 * Pastes the chooser's transfer contents into the current folder on a background worker, then
 * refreshes that folder. actionPerformed gives AsyncUiUtils.execute a callback whose call runs
 * pasteInBackground. pasteInBackground reads the current folder at run time and hands it to the
 * FileTransferContext, together with the window of the source component and the callback itself. A
 * cancel of the worker is forwarded to the context's cancel. After success or failure, the
 * structure and file list of a folder are refreshed, and a failure is also shown in an error
 * dialog.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * {@link Action} to paste into the current folder.
 * 
 */
public class PasteAction
    extends AbstractAction
{
    /**
     * Performs the paste and receives cancel when the worker is cancelled.
     */
    final FileTransferContext pasteHandler;

    final FileSelection selectionModel;

    final FileStructureNavigator structureModel;

    /**
     * @param pasteHandler the handler to execute the paste
     * @param selectionModel the current selection
     * @param structureModel the folder structure model
     */
    public PasteAction( FileTransferContext pasteHandler, FileSelection selectionModel,
                        FileStructureNavigator structureModel )
    {
        this.pasteHandler = pasteHandler;
        this.selectionModel = selectionModel;
        this.structureModel = structureModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Msg.getMsg( "action.paste.tooltip" );
        }
        if( Action.NAME.equals( key ) )
        {
            return Msg.getMsg( "action.paste.name" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return AsyncUiUtils.getIcon( "paste_16.gif" );
        }
        if( Action.ACCELERATOR_KEY.equals( key ) )
        {
            // Menu shortcut key plus V, which is Ctrl+V on most systems and Command+V on macOS.
            return KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        }
        return super.getValue( key );
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        AsyncUiUtils.execute( AsyncUiUtils.toComponent( e.getSource() ), new AsyncCallback<IFolder, Integer>()
        {

            public IFolder pasteInBackground() throws Exception
            {
                // The listener is registered before the paste starts, so a cancel during the paste
                // reaches the context.
                addPropertyChangeListener( new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        if( AsyncWorker.State.CANCEL == evt.getOldValue() )
                        {
                            pasteHandler.cancel();
                        }
                    }
                } );
                // The target is the selection at the time the worker runs, not at the time of the
                // action event. With no current folder, nothing is pasted and null is returned.
                IFolder targetFolder = selectionModel.getCurrentFolder();
                if( targetFolder != null )
                {
                    pasteHandler.paste( SwingUtilities.getWindowAncestor( AsyncUiUtils.toComponent( e.getSource() ) ),
                                        targetFolder, this );
                    return targetFolder;
                }
                return null;
            }

            @Override
            public void onFailure( Throwable t )
            {
                t.printStackTrace();
                JOptionPane.showMessageDialog( AsyncUiUtils.toComponent( e.getSource() ), t.getMessage(),
                                               Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );

                // After a failure, the structure and file list of the current folder are reloaded
                // just as on success, after the error dialog closes.
                structureModel.updateFolder( this, selectionModel.getCurrentFolder() );
                structureModel.updateFolderContents( this, selectionModel.getCurrentFolder(),
                                                     selectionModel.getCurrentFolder().getFiles().toArray( new IFile[0] ) );
            }

            // Refreshes both the subfolder structure and the file list of the target. A null
            // result, meaning no target, refreshes nothing.
            public void handleResult( IFolder resultValue )
            {
                if( resultValue != null )
                {
                    structureModel.updateFolder( this, resultValue );
                    structureModel.updateFolderContents( this, resultValue,
                                                         resultValue.getFiles().toArray( new IFile[0] ) );
                }
            }

            @Override
            public void onSuccess( Object result )
            {
                // The cast holds because call returns the IFolder or null from pasteInBackground.
                handleResult( (IFolder)result );
            }

            @Override
            public Object call() throws Exception
            {
                return pasteInBackground();
            }
        } );
    }
}
