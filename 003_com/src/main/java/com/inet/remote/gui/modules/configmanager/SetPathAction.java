/*
 * Lets the user pick a file or directory on the server and writes its absolute path into one
 * configuration component, replacing the old value. A click opens a ServerFileChooser. When it
 * closes with result 1, the listener finds the component by id through the ConfigValidator of the
 * ConfigPane's manager, sets the path and refreshes the manager.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ServerFileChooser;

import java.io.File;
import java.util.ArrayList;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

class SetPathAction implements ActionListener {

    private static final long serialVersionUID = 1L;

    final ConfigPane configPane;
    final int scope;
    final String componentId;

    /**
     * Set only once the chooser constructor returns; the closing listener reads it at close time
     * and skips all work while it is null.
     */
    private ServerFileChooser fileChooser;

    /**
     * Constructor
     * 
     * @param configPane the ConfigPane to include the FileChooser in
     * @param scope the scope to choose resources from
     * @param component the id of the component to set the path in
     */
    SetPathAction( ConfigPane configPane, int scope, String component ) {
        this.configPane = configPane;
        this.scope = scope;
        this.componentId = component;
    }

    public void actionPerformed( ActionEvent e ) {
        try {
            fileChooser = new ServerFileChooser( scope, new WindowPaneListener() {
                private static final long serialVersionUID = 1L;

                public void windowPaneClosing( WindowPaneEvent windowPaneEvent ) {
                    if( fileChooser != null && fileChooser.getResult() == 1 ) {
                        File f = fileChooser.getSelectedFile();
                        if( f != null ) {
                            // retrieve ConfigValidator as the current selections are saved here
                            ConfigValidator validator = configPane.manager.getValidator();
                            // find components
                            ArrayList comps = validator.findComponents( componentId, false );
                            // Nothing is written when the id matches no component or several.
                            if( comps.size() == 1 ) { // verifies that this id is really unique
                                Component comp = (Component) comps.get( 0 );
                                String path = f.getAbsolutePath();
                                // A directory gets File.separator appended unless its path already
                                // ends with one, e.g. the directory /opt/lib is stored as
                                // '/opt/lib/'. A file path is stored unchanged.
                                validator.setComponentValue( comp, path
                                        + ( ( !f.isDirectory() || path.endsWith( File.separator ) ) ? "" : File.separator ) );

                                configPane.manager.refresh();
                            }
                        }
                    }
                }
            } );
        } catch( Throwable t ) {
            // Any Throwable from building the chooser becomes a dialog of type 2 with the
            // exception message.
            new MessageDialog( "Access Error", "ServerFileChooser could not be opened: " + t.getMessage(), 2 );
        }
    }

}
