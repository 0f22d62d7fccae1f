/*
 * Connects the confirm button of the open/save bar to ConfirmTask. It holds the bar, the state
 * holder, the save targets, the filter model, the overwrite flag and the dialog, and the task
 * reads all of these fields.
 */
package com.inet.report.filechooser.buttonbar;

import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.state.StateInformation;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

    class ConfirmAction extends AbstractAction {

        final StateInformation stateInfo;

        final TreeSet targets;

        final FileFilterModel filterModel;

        final boolean confirmOverwrite;

        final JDialog dialog;

        final SaveDialogBar bar;

        ConfirmAction( SaveDialogBar bar, final StateInformation stateInfo, TreeSet targets, FileFilterModel filterModel,
                       final boolean confirmOverwrite, final JDialog dialog ) {
            this.bar = bar;
            this.stateInfo = stateInfo;
            this.targets = targets;
            this.filterModel = filterModel;
            this.confirmOverwrite = confirmOverwrite;
            this.dialog = dialog;
        }

        public void actionPerformed( ActionEvent e ) {
            Component source = AsyncUiUtils.resolveOwnerComponent( e.getSource() );
            // A new ConfirmTask is built on each click, so no result carries over between
            // attempts. Clicks from onApprove's doClick take this same path.
            AsyncUiUtils.executeWithLockPane( source, new ConfirmTask( this ) );
        }
    }
