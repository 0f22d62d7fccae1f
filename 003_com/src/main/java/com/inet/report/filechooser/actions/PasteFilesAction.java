package com.inet.report.filechooser.actions;

import com.inet.guilib.LockPane;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.directorytree.DirectoryTree;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;

/**
 * Paste a file or more files
 */
public class PasteFilesAction extends AbstractAction {

    final FileClipboardPaste transferHandler;

    final SelectionModel selection;

    final FileStructure listener;

    final IFolder folder;

    private final Transferable transferable;

    final DirectoryTree directoryTree;

    /**
     * Paste a file or more files
     * 
     * @param transferHandler the handler that performs the paste
     * @param selection the selected display elements
     * @param listener {@link FileStructure}
     * @param folder Target to paste the file
     * @param transferable the data to paste
     * @param tree the {@link DirectoryTree}
     */
    public PasteFilesAction( FileClipboardPaste transferHandler, SelectionModel selection, FileStructure listener,
            IFolder folder, Transferable transferable, DirectoryTree tree ) {
        this.transferHandler = transferHandler;
        this.selection = selection;
        this.listener = listener;
        this.folder = folder;
        this.transferable = transferable;
        this.directoryTree = tree;
    }

    @Override
    public void actionPerformed( final ActionEvent e ) {
        // Any throwable, including a checked IOException from the callback constructor, is
        // rethrown unchanged without being declared.
        try {
            // resolve the transfer data for each flavor before starting the background task
            LinkedHashMap<Object, DataFlavor> map = new LinkedHashMap<Object, DataFlavor>();
            for( DataFlavor flavor : FileTransferable.getFlavors() ) {
                try {
                    Object object = transferable.getTransferData( flavor );
                    // Flavors that fail or give null are dropped; an empty map is still passed on
                    // to the callback.
                    if( object != null ) {
                        map.put( object, flavor );
                    }
                } catch( UnsupportedFlavorException | IOException e1 ) {
                    // ignore, try next flavor
                }
            }
            LockPane.call( FileChooserUtils.getComponent( e.getSource() ), new PasteFilesCallback( this, e, map ) );
        } catch( Throwable thrown ) {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     * @param thrown the throwable
     * @return never returns
     * @throws T always
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T)thrown;
    }
}
