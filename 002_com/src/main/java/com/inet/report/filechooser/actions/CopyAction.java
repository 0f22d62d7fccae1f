/*
 * Copies either the selected files or the selected folder through the transfer context, depending
 * on a flag fixed at construction. The copy runs through AsyncUiUtils with a lock pane over the
 * invoking component, and any failure is reported in an error dialog. Name, tooltip and icon are
 * computed per mode when asked for. The accelerator is read by ActionRegistry to bind the copy
 * key.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * The button for initiating a copy transaction.
 *
 */
class CopyAction extends AbstractAction {

    private final FileTransferContext transfer;
    private final FileSelection selection;
    /**
     * When true, the files from selection.getFiles() are copied. When false, the single folder
     * from selection.getFolder() is copied. The flag also picks the label, tooltip and icon.
     */
    private final boolean copyFiles;

    /**
     * Creates the copy action.
     *
     * @param transfer copy/paste transaction handler
     * @param selection the selection whose files or folder will be copied
     * @param copyFiles whether the copy action is belonging to files or folders
     */
    public CopyAction(FileTransferContext transfer, FileSelection selection, boolean copyFiles) {
        super();
        this.transfer = transfer;
        this.selection = selection;
        this.copyFiles = copyFiles;
    }

    /**
     * Values are computed on every lookup rather than stored with putValue. Any key not handled
     * here falls back to the values kept by AbstractAction.
     */
    @Override
    public Object getValue(String key){
        if( Action.SHORT_DESCRIPTION.equals( key ) ){
            if( copyFiles ){
                return Msg.getMsg( "action.copyfiles.tooltip" );
            }
            return Msg.getMsg( "action.copyfolder.tooltip" );
        } else if( Action.NAME.equals( key ) ){
            if( copyFiles ){
                return Msg.getMsg( "action.copyfiles.name" );
            }
            return Msg.getMsg( "action.copyfolder.name" );
        } else if( Action.SMALL_ICON.equals( key ) ){
            if( copyFiles ){
                return AsyncUiUtils.getIcon( "duplicate_16.gif" );
            }
            return AsyncUiUtils.getIcon( "duplicate_directory_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ){
            // Both modes share one keystroke: the platform menu shortcut modifier plus C.
            return KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        } else {
            return super.getValue( key );
        }
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // The resolved owner parents the lock pane and the error dialog, and it is passed on to
        // transfer.copy.
        final Component owner = AsyncUiUtils.resolveOwnerComponent( e.getSource() );
        AsyncUiUtils.executeWithLockPane( owner, new AsyncCallback<IElement[], Void>() {

            // Returns the elements that were copied. In folder mode the single folder is wrapped
            // in a one-element array so both branches return IElement[].
            public IElement[] performCopy() throws Exception {
                if( copyFiles ){
                    IFile[] files = selection.getFiles();
                    transfer.copy( owner, files );
                    return files;
                }
                IFolder folder = selection.getFolder();
                transfer.copy( owner, folder );
                return new IFolder[] { folder };
            }

            // Shows the exception's message under the localized error title, parented to the
            // owner.
            @Override
            public void onFailure( Throwable t ){
                JOptionPane.showMessageDialog( owner, t.getMessage(), Msg.getMsg( "gui.label.error" ),
                                               JOptionPane.ERROR_MESSAGE );
            }

            // Entry point run by the callback, which delegates to performCopy.
            @Override
            public Object call() throws Exception{
                return performCopy();
            }

        } );
    }
}
