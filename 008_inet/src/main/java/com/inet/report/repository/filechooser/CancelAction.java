/*
 * Swing action bound by DialogTask to Escape; it calls fireCancel on the chooser state of the
 * task's owning chooser.
 */
package com.inet.report.repository.filechooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction
{
    final DialogTask owner;

    CancelAction( DialogTask owner )
    {
        this.owner = owner;
    }

    public void actionPerformed( ActionEvent e )
    {
        owner.owner.chooserState.fireCancel();
    }
}
