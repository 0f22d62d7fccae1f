/*
 * Handles a remove button for a configuration property: it asks for confirmation and, on approval,
 * drops the property's key, its config node and every component registered under the button's id.
 * The close callback reads the dialog's result through the confirmDialog field, which it clears
 * afterwards whatever the answer.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;

import java.util.ArrayList;
import java.util.Iterator;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Node;

class BaClosure implements ActionListener {

    final Node node;
    final Grid grid;
    final ConfigPanel configPanel;

    BaClosure(ConfigPanel configpanel, Node node, Grid grid) {
        configPanel = configpanel;
        this.node = node;
        this.grid = grid;
    }

    public void actionPerformed(ActionEvent ev) {
        // The clicked component's id is both the key removed from the panel's keys and keyList and
        // the id used to look up the property's components, so it is captured as final for the
        // callback.
        final String id = ((Component)ev.getSource()).getId();
        confirmDialog = new MessageDialog(configPanel.strings.getText("property_naming.confirm.title"),
            configPanel.strings.getText("property_naming.confirm.question"),
            2, new WindowPaneListener() {

            @Override
            public void windowPaneClosing(WindowPaneEvent arg0) {
                // Only result 1 removes anything; any other result just clears the field.
                if (confirmDialog.getResult() == 1) {
                    ArrayList components = configPanel.controller.getValidator().findComponents(id, true);
                    if (components != null) {
                        configPanel.keys.remove(id);
                        configPanel.keyList.remove(id);

                        configPanel.controller.getValidator().removeConfigNode(node);
                        Iterator it = components.iterator();
                        while (it.hasNext()) {
                            Component current = (Component)it.next();
                            configPanel.controller.getValidator().removeComponent(current);
                            grid.remove(current);
                        }
                    }
                }
                confirmDialog = null;
            }
        });
    }

    private MessageDialog confirmDialog;
}
