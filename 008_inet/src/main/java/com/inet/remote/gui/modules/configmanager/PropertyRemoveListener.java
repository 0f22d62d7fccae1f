/*
 * Removes one property after a confirmation dialog. On approval it drops the clicked component's
 * id from the panel's keys and keyList, removes propertyElement from the validator, and removes
 * every component registered under that id from both the validator and the grid. The panel and
 * grid are reached through owner.owner. The dialog is kept in confirmDialog so the close callback
 * can read its result, and the field is reset afterwards.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Element;

class PropertyRemoveListener implements ActionListener {

    final Element propertyElement;
    final PropertyNamingListener owner;

    PropertyRemoveListener(PropertyNamingListener propertynaminglistener, Element element) {
        owner = propertynaminglistener;
        propertyElement = element;
    }

    public void actionPerformed(ActionEvent ev) {
        // Captured as final because the anonymous close listener reads it later.
        final String id = ((Component)ev.getSource()).getId();
        confirmDialog = new MessageDialog(owner.owner.configPanel.strings.getText("property_naming.confirm.title"), owner.owner.configPanel.strings
            .getText("property_naming.confirm.question"), 2, new WindowPaneListener() {

            @Override
            public void windowPaneClosing(WindowPaneEvent arg0) {
                if (confirmDialog.getResult() == 1) {
                    ArrayList components = owner.owner.configPanel.controller.getValidator().findComponents(id, true);
                    // A null lookup skips all removal, leaving the keys, the node and the grid
                    // untouched.
                    if (components != null) {
                        owner.owner.configPanel.keys.remove(id);
                        owner.owner.configPanel.keyList.remove(id);

                        owner.owner.configPanel.controller.getValidator().removeConfigNode(propertyElement);
                        Iterator it = components.iterator();
                        while (it.hasNext()) {
                            Component current = (Component)it.next();
                            owner.owner.configPanel.controller.getValidator().removeComponent(current);
                            owner.owner.grid.remove(current);
                        }
                    }
                }
                confirmDialog = null;
            }
        });
    }

    private MessageDialog confirmDialog;
}
