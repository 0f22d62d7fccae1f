/*
 * Copies either the selected files or the selection's current folder through a FileClipboardPaste;
 * the flag given at construction fixes which of the two. getValue computes a localized name,
 * tooltip and icon for the mode, plus a menu-shortcut-plus-C accelerator, instead of storing them
 * with putValue. actionPerformed hands the copy to LockPane.call as an AsyncCallback and shows any
 * failure's message in an error dialog.
 */
package com.inet.report.filechooser.actions;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.LockPane;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Action that is used to copy the selected files or the current folder.
 */
class CopyAction extends AbstractAction
{

    private static final long serialVersionUID = 1L;

    private final FileClipboardPaste transferHandler;

    private final SelectionModel selectionModel;

    /**
     * True copies the selected files and false the current folder. It also decides which texts and
     * icon getValue returns.
     */
    private final boolean filesMode;

    public CopyAction(FileClipboardPaste transferHandler, SelectionModel selectionModel, boolean files)
    {
        this.transferHandler = transferHandler;
        this.selectionModel = selectionModel;
        filesMode = files;
    }

    /**
     * Values are built on every lookup, so texts come from Messages at that moment. Keys not
     * handled here fall back to AbstractAction's stored values.
     */
    @Override
    public Object getValue(String key)
    {
        if ("ShortDescription".equals(key))
        {
            if (filesMode)
            {
                return Messages.getMsg("action.copyfiles.tooltip");
            }
            return Messages.getMsg("action.copyfolder.tooltip");
        }
        if ("Name".equals(key))
        {
            if (filesMode)
            {
                return Messages.getMsg("action.copyfiles.name");
            }
            return Messages.getMsg("action.copyfolder.name");
        }
        if ("SmallIcon".equals(key))
        {
            if (filesMode)
            {
                return FileChooserUtils.getIcon("duplicate_16.gif");
            }
            return FileChooserUtils.getIcon("duplicate_directory_16.gif");
        }
        if (Action.ACCELERATOR_KEY.equals(key))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_C,
                                          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
        return super.getValue(key);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The owner is used both as the parent of the error dialog and as the argument to the copy
        // calls.
        final Component owner = FileChooserUtils.resolveOwner(e.getSource());
        LockPane.call(owner, new AsyncCallback<IElement[], Void>()
        {
            @Override
            public void onFailure(Throwable caught)
            {
                // Only the exception's message is shown, under the localized error title.
                JOptionPane.showMessageDialog(owner, caught.getMessage(),
                                              Messages.getMsg("gui.label.error"), JOptionPane.ERROR_MESSAGE);
            }

            @Override
            public IElement[] call() throws Exception
            {
                // The files or folder are read from the selection when call runs, not when the
                // action fires.
                if (filesMode)
                {
                    IFile[] files = selectionModel.getFiles();
                    transferHandler.copyFiles(owner, files);
                    return files;
                }
                else
                {
                    IFolder folder = selectionModel.getFolder();
                    transferHandler.copyFolder(owner, folder);
                    // The single folder is wrapped so both branches return an IElement array.
                    return new IFolder[] {folder};
                }
            }
        });
    }

}
