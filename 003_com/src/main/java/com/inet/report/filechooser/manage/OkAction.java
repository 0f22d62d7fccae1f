/*
 * Commits an InputDialog by reading its input value and giving that value and the dialog to the
 * result handler. It then runs the handler through a CommitCallback, passed to LockPane with the
 * dialog.
 */
package com.inet.report.filechooser.manage;

import com.inet.guilib.LockPane;
import com.inet.lib.core.LibBase;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
class OkAction extends AbstractAction {

    final InputDialog owner;

    final ResultHandler handler;

    /**
     * @param owner the dialog of this action
     * @param handler the handler for the value, can be null
     */
    OkAction( final InputDialog owner, final ResultHandler handler ) {
        this.owner = owner;
        this.handler = handler;
        putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.ok" ) );
        putValue( Action.ACTION_COMMAND_KEY, "COMMIT" );
    }

    public void actionPerformed( ActionEvent ev ) {
        // May be null, for example when a plain InputDialog's field holds only whitespace.
        final Object value = owner.getInputValue();
        // With no handler, the click does nothing and the dialog stays open.
        if( handler != null ) {
            handler.setValue(value);
            handler.setDialog(owner.dialog);
            CommitCallback asyncCallback = new CommitCallback(this);
            LockPane.call( owner.dialog, asyncCallback );
        }
    }
}
