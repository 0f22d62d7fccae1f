/*
 * Swing action that, when fired, calls fireNavigateForward on the context reached through its
 * owner, which calls clickCancel on every registered DialogButtonListener.
 */
package com.inet.report.repository.filechooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    final RepositoryFilechooser$1 owner;
    CancelAction(RepositoryFilechooser$1 chooser) {
        super();
        this.owner = chooser;
    }

    public void actionPerformed(ActionEvent e) {
        this.owner.outer.context.fireNavigateForward();
    }
}
