/*
 * Swing action that, when fired, makes the owner's chooser call clickCancel on each registered
 * activity listener.
 */
package com.inet.report.repository.filechooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EndAction extends AbstractAction
{

    final DialogOwner owner;

    EndAction( DialogOwner owner )
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed( ActionEvent evt )
    {
        owner.outer.chooser.notifyStop();
    }
}
