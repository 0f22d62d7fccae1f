package com.inet.remote.gui.modules.configmanager;

import java.util.ArrayList;
import java.util.Iterator;

import com.inet.remote.gui.echo2.ConfirmDialog;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Node;

/**
 * Asks for confirmation and then removes a property: its keys, its configuration node and every
 * component registered under the id of the clicked component.
 */
class PropertyDeleteListener implements ActionListener {

    private static final long serialVersionUID = 1L;

    final ConfigPane configPane;
    final Grid grid;
    final Node node;

    private ConfirmDialog confirmDialog;

    /**
     * Constructor
     * 
     * @param configPane the container dialog
     * @param node the node to delete
     * @param grid the grid to remove the component for the node
     */
    PropertyDeleteListener( ConfigPane configPane, Node node, Grid grid ) {
        this.configPane = configPane;
        this.node = node;
        this.grid = grid;
    }

    public void actionPerformed( ActionEvent e ) {
        // The id of the clicked component is the key by which the validator finds all components
        // that belong to this property.
        final String id = ( (Component) e.getSource() ).getId();
        // confirm deletion
        confirmDialog = new ConfirmDialog( configPane.messages.getMsg( "property_naming.confirm.title" ),
                configPane.messages.getMsg( "property_naming.confirm.question" ), 2,
                new WindowPaneListener() {
                    private static final long serialVersionUID = 1L;

                    // Runs on every close of the dialog; only a result of 1 counts as agreement.
                    public void windowPaneClosing( WindowPaneEvent windowPaneEvent ) {
                        // user has agreed
                        if( confirmDialog.getResult() == 1 ) {
                            // retrieve all components
                            ArrayList components = configPane.manager.getValidator().findComponents( id, true );
                            // A null result means the validator knows no components for this id;
                            // then keys and node are left untouched as well.
                            if( components != null ) {
                                // remove key
                                configPane.allKeys.remove( id );
                                configPane.keys.remove( id );
                                // remove node
                                configPane.manager.getValidator().removeConfigNode( node );
                                // remove components from ConfigValidator and ConfigPane
                                for( Iterator it = components.iterator(); it.hasNext(); ) {
                                    Component nextComponent = (Component) it.next();
                                    // Each component is removed from the validator and from the
                                    // grid, so the validator never keeps entries for components
                                    // that are no longer shown.
                                    configPane.manager.getValidator().removeComponent( nextComponent );
                                    grid.remove( nextComponent );
                                }
                            }
                        }
                        // just in case do not create references
                        confirmDialog = null;
                    }
                } );
    }

}
