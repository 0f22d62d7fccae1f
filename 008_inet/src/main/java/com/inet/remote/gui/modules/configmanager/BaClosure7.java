/*
 * Opens an input dialog that asks for a property name, using a PropertyNamingListener built around
 * this instance as its listener; the button, grid, panel, dialog and initial name stay
 * package-visible.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.InputDialog;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

class BaClosure7 implements ActionListener {

    final Button button;
    final Grid grid;
    final ConfigPanel configPanel;

    BaClosure7(ConfigPanel configpanel, Button button, Grid grid) {
        configPanel = configpanel;
        this.button = button;
        this.grid = grid;
        initialName = null;
    }

    public void actionPerformed(ActionEvent ev) {
        nameDialog = new InputDialog(configPanel.strings.getText("property_naming.dialogtitle"), configPanel.strings.getText("property_naming.subtitle"),
            initialName, false, new PropertyNamingListener(this));
    }

    InputDialog nameDialog;
    /**
     * Set to null in the constructor, so unless it is changed the dialog opens with no preset
     * name.
     */
    String initialName;
}
