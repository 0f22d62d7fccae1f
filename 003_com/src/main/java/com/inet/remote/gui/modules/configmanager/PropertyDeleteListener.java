/*
 * Handles the delete button beside a user-added property. It asks for confirmation in a message
 * dialog; when the dialog result is 1, it removes the property's key, its configuration node and
 * every component sharing the button's id, from both the settings model and the grid. The dialog
 * is held in a field so the closing listener can read its result, and the listener clears it
 * afterwards.
 */
package com.inet.remote.gui.modules.configmanager;

import java.util.ArrayList;

import com.inet.remote.gui.echo2.MessageDialog;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Element;
import com.inet.remote.gui.echo2.ConfirmDialog;
import nextapp.echo2.app.Grid;
import org.w3c.dom.Node;

class PropertyDeleteListener implements ActionListener {

    private static final long serialVersionUID = 1;

    /**
     * The property element removed from the settings model when deletion is confirmed.
     */
    final Element element;
    /**
     * The naming listener through which actionPerformed reaches the config pane and the grid; only
     * the first constructor sets it.
     */
    final PropertyNameListener syntax;
    private MessageDialog pane;

    PropertyDeleteListener( PropertyNameListener pnl, Element e ) {
        syntax = pnl;
        element = e;
        configPane = null;
        grid = null;
        node = null;
    }

    @Override
    @SuppressWarnings( "synthetic-access" )
    public void actionPerformed( ActionEvent e ) {
        // The button's id is the property name, set where the button is created, so it selects
        // both the key and the components to remove.
        final String id = ( (Component)e.getSource() ).getId();
        pane = new MessageDialog(syntax.syntax.configPane.messages.getMsg( "property_naming.confirm.title" ), //$NON-NLS-1$
                syntax.syntax.configPane.messages.getMsg( "property_naming.confirm.question" ), 2, //$NON-NLS-1$
                new WindowPaneListener() {
                    private static final long serialVersionUID = 1;

                    @Override
                    public void windowPaneClosing( WindowPaneEvent e ) {
                        if( pane.getResult() == 1 ) {
                            ArrayList<Component> components = syntax.syntax.configPane.manager.getSettingsModel().findComponents( id, true );
                            // All removals happen inside this check; the key sets are cleaned
                            // before the components are taken out of the model and the grid.
                            if( components != null ) {
                                syntax.syntax.configPane.allKeys.remove( id );
                                syntax.syntax.configPane.keys.remove( id );
                                syntax.syntax.configPane.manager.getSettingsModel().removeConfigNode( element );
                                for( Component component : components ) {
                                    syntax.syntax.configPane.manager.getSettingsModel().removeComponent( component );
                                    syntax.syntax.grid.remove( component );
                                }
                            }
                        }
                        // Cleared on every close, confirmed or not.
                        pane = null;
                    }
                } );
    }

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
        element = null;
        syntax = null;
    }
}
