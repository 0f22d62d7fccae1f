package com.inet.report.filechooser.actions;

import com.inet.guilib.LockPane;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.utils.FileChooserUtils;
import com.inet.report.filechooser.i18n.Messages;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Paste files from the clipboard into the selected folder.
 */
public class PasteAction extends AbstractAction {

    final FileClipboardPaste transferHandler;

    final SelectionModel selection;

    final FileStructure listener;

    /**
     * @param transferHandler the handler that performs the paste
     * @param selection the selected display elements
     * @param listener {@link FileStructure}
     */
    public PasteAction( FileClipboardPaste transferHandler, SelectionModel selection, FileStructure listener ) {
        this.transferHandler = transferHandler;
        this.selection = selection;
        this.listener = listener;
    }

    @Override
    public Object getValue( String key ) {
        if( Action.SHORT_DESCRIPTION.equals( key ) ) {
            return Messages.getMsg( "action.paste.tooltip" ); //$NON-NLS-1$
        } else if( Action.NAME.equals( key ) ) {
            return Messages.getMsg( "action.paste.name" ); //$NON-NLS-1$
        } else if( Action.SMALL_ICON.equals( key ) ) {
            return FileChooserUtils.getIcon( "paste_16.gif" );
        } else if( Action.ACCELERATOR_KEY.equals( key ) ) {
            // The platform menu shortcut modifier is used, so the key is Ctrl+V or Cmd+V depending
            // on the system.
            return KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        }
        return super.getValue( key );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            // The clipboard is read by the handler during the background call, not here. Checked
            // exceptions are passed on through sneakyThrow.
            LockPane.call( FileChooserUtils.getComponent( e.getSource() ), new PasteCallback( this, e ) );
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
