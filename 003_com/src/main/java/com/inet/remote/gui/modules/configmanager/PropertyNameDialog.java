package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.InputDialog;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Opens an input dialog that asks for a property name. This instance is passed to
 * PropertyNameListener, which can reach the pane, button, grid and initial name through its
 * package-visible fields.
 */
class PropertyNameDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    InputDialog propertyDialog;
    final ConfigPane configPane;
    final Button button;
    final Grid grid;

    String initialName;

    /**
     * Constructor
     * 
     * @param configPane the container dialog
     * @param button the button
     * @param grid the grid
     */
    PropertyNameDialog( ConfigPane configPane, Button button, Grid grid ) {
        this.configPane = configPane;
        this.button = button;
        this.grid = grid;
        // Null means the input dialog starts with an empty name.
        initialName = null;
    }

    public void actionPerformed( ActionEvent e ) {
        // ask the user for a name for this property
        propertyDialog = new InputDialog( configPane.messages.getMsg( "property_naming.dialogtitle" ), configPane.messages
                .getMsg( "property_naming.subtitle" ), initialName, false, new PropertyNameListener( this ) );
    }

}
