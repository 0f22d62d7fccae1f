/*
 * Pastes the data of a given Transferable into a folder fixed at construction, on a background
 * worker, then refreshes that folder. First, on the calling thread, actionPerformed collects every
 * value the transferable yields for the flavors listed by FileTransferable.getFlavors. It then
 * runs a callback whose call passes those values to pasteData of the FileTransferContext. Success
 * refreshes the target folder and failure refreshes the current folder. Success, failure and
 * cancel all call directoryTree.stopLoading. With no getValue override, name, icon and shortcut
 * come only from the values stored in AbstractAction.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.directorytree.DirectoryTreeView;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * {@link Action} to paste data.
 *
 */
public class PasteDataAction
    extends AbstractAction
{

    final FileTransferContext pasteHandler;

    final FileSelection selectionModel;

    final FileStructureNavigator structureModel;

    /**
     * Fixed target; unlike PasteAction, the current selection is not consulted for it.
     */
    final IFolder targetFolder;

    /**
     * Source of the data, read only in actionPerformed before the worker starts.
     */
    private final Transferable transferable;

    /**
     * Its stopLoading is called on each way the paste ends.
     */
    final DirectoryTreeView directoryTree;

    /**
     * Creates a new instance.
     * 
     * @param pasteHandler the handler to execute the paste
     * @param selectionModel the current selection
     * @param structureModel the current directory tree structure
     * @param targetFolder the target folder
     * @param transferable the data to paste
     * @param directoryTree the directory tree
     */
    public PasteDataAction( FileTransferContext pasteHandler, FileSelection selectionModel,
                            FileStructureNavigator structureModel, IFolder targetFolder, Transferable transferable,
                            DirectoryTreeView directoryTree )
    {
        this.pasteHandler = pasteHandler;
        this.selectionModel = selectionModel;
        this.structureModel = structureModel;
        this.targetFolder = targetFolder;
        this.transferable = transferable;
        this.directoryTree = directoryTree;
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( final ActionEvent e )
    {
        // Maps each data object to the flavor that produced it, in flavor order. Flavors that are
        // rejected or fail with IOException are skipped, and so is null data. If two flavors
        // return equal objects, the later flavor replaces the value but the entry keeps its first
        // position. If no flavor yields data, the map is empty and pasteData still runs with it.
        final LinkedHashMap<Object, DataFlavor> map = new LinkedHashMap<>();
        for( DataFlavor flavor : FileTransferable.getFlavors() )
        {
            try
            {
                Object data = transferable.getTransferData( flavor );
                if( data != null )
                {
                    map.put( data, flavor );
                }
            }
            catch( UnsupportedFlavorException | IOException ignore )
            {
            }
        }

        AsyncUiUtils.execute( AsyncUiUtils.toComponent( e.getSource() ), new AsyncCallback<IFolder, Integer>()
        {

            public IFolder pasteInBackground() throws Exception
            {
                addPropertyChangeListener( new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        // Besides cancelling the paste, a cancel ends the directory tree's loading
                        // state.
                        if( AsyncWorker.State.CANCEL == evt.getOldValue() )
                        {
                            pasteHandler.cancel();
                            directoryTree.stopLoading();
                        }
                    }

                } );
                // With a null target, nothing is pasted and null is returned.
                IFolder targetFolder2 = targetFolder;
                if( targetFolder2 != null )
                {
                    pasteHandler.pasteData( SwingUtilities.getWindowAncestor( AsyncUiUtils.toComponent( e.getSource() ) ),
                                            targetFolder2, this, map );
                    return targetFolder2;
                }
                return null;
            }

            @Override
            public void onFailure( Throwable t )
            {
                t.printStackTrace();
                JOptionPane.showMessageDialog( AsyncUiUtils.toComponent( e.getSource() ), t.getMessage(),
                                               Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );

                // A failure refreshes the folder of the current selection, which need not be the
                // target folder.
                structureModel.updateFolder( this, selectionModel.getCurrentFolder() );
                structureModel.updateFolderContents( this, selectionModel.getCurrentFolder(),
                                                     selectionModel.getCurrentFolder().getFiles().toArray( new IFile[0] ) );
                directoryTree.stopLoading();
            }

            public void handleResult( IFolder resultValue )
            {
                if( resultValue != null )
                {
                    structureModel.updateFolder( this, resultValue );
                    structureModel.updateFolderContents( this, resultValue,
                                                         resultValue.getFiles().toArray( new IFile[0] ) );
                }
                // This also runs when resultValue is null, so loading ends on every successful
                // finish.
                directoryTree.stopLoading();
            }

            @Override
            public void onSuccess( Object result )
            {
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
