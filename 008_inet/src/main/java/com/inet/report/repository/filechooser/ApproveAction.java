/*
 * Swing action bound by DialogTask to the Enter keys; it calls fireApprove on the chooser state of
 * the task's owning chooser.
 */
package com.inet.report.repository.filechooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApproveAction extends AbstractAction
{
    final DialogTask owner;

    ApproveAction( DialogTask owner )
    {
        this.owner = owner;
    }

    public void actionPerformed( ActionEvent e )
    {
        owner.owner.chooserState.fireApprove();
    }
}
