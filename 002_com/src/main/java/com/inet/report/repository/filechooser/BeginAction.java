/*
 * Swing action that, when fired, makes the owner's chooser call clickOk on each registered
 * activity listener.
 */
package com.inet.report.repository.filechooser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BeginAction extends AbstractAction
{

    final DialogOwner owner;

    BeginAction( DialogOwner owner )
    {
        this.owner = owner;
    }

    @Override
    public void actionPerformed( ActionEvent evt )
    {
        owner.outer.chooser.notifyStart();
    }
}
