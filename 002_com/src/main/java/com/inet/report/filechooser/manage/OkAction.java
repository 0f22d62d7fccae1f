/*
 * Commit action shared by the OK button and the Enter bindings of a NameInputDialog: it reads the
 * dialog's result, gives it and the JDialog to the edit task, then runs the task through
 * DialogCallback while AsyncUiUtils locks the dialog.
 */
package com.inet.report.filechooser.manage;

import com.inet.lib.core.LibBase;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * OK action of a name input dialog.
 */
class OkAction extends AbstractAction
{
    final NameEditTask editTask;

    final NameInputDialog dialog;

    OkAction( NameInputDialog dialog, NameEditTask editTask )
    {
        this.dialog = dialog;
        this.editTask = editTask;
        putValue( Action.NAME, LibBase.getInstance().msg( "inet.lib.ok" ) );
        putValue( Action.ACTION_COMMAND_KEY, "COMMIT" ); //$NON-NLS-1$
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object value = dialog.getResult();
        // Without a task, OK does nothing and leaves the dialog open.
        if( editTask != null )
        {
            editTask.setValue( value );
            editTask.setDialog( dialog.dialog );
            DialogCallback callback = new DialogCallback( this );
            AsyncUiUtils.executeWithLockPane( dialog.dialog, callback );
        }
    }
}
