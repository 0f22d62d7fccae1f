/*
 * Checks the name entered in the property-naming dialog and, when it passes, adds a new String
 * property. That means a configuration element under the pane's root node, the name in both key
 * sets, and a label, text field and delete button inserted into the grid. Each rejected name shows
 * an error dialog whose closing runs the dialog's button action again. The entered name is kept in
 * initialName until a name succeeds.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.dialogs.MessageDialog;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Element;

class PropertyNameListener implements WindowPaneListener {

    /** serialVersionUID */
    private static final long serialVersionUID = 1;

    /**
     * The naming dialog whose result, grid, button and config pane this listener works with.
     */
    final PropertyNameDialog syntax;

    PropertyNameListener( PropertyNameDialog pnd ) {
        syntax = pnd;
    }

    @SuppressWarnings("synthetic-access")
    public void windowPaneClosing( WindowPaneEvent e ) {
        // Any other result leaves everything untouched, including initialName.
        if( syntax.propertyDialog.getResult() == 1 ) {
            String name = syntax.propertyDialog.getValue();
            // Stored before the checks so a rejected name can be offered again when the dialog
            // reopens; reset to null only after success.
            syntax.initialName = name;

            // Shared by all four error dialogs: closing any of them triggers the naming dialog's
            // button action again.
            WindowPaneListener done = new WindowPaneListener() {
                private static final long serialVersionUID = 1;

                @Override
                public void windowPaneClosing( WindowPaneEvent e ) {
                    syntax.button.doAction();
                }
            };
            // Checks run in this order: blank, longer than 80 characters, already in allKeys, then
            // the character rules; only the first failing one is reported, and the name itself is
            // not trimmed.
            if( name == null || name.trim().length() == 0 ) {
                new MessageDialog(syntax.configPane.messages.getMsg("property_naming.error.noname.title"), syntax.configPane.messages.getMsg("property_naming.error.noname.msg"), 2) //$NON-NLS-1$ //$NON-NLS-2$
                        .addWindowPaneListener(done);
                return;
            } else if( name.length() > 80 ) {
                new MessageDialog(syntax.configPane.messages.getMsg("property_naming.error.toolong.title"), //$NON-NLS-1$
                        syntax.configPane.messages.getMsg("property_naming.error.toolong.msg"), 2).addWindowPaneListener(done); //$NON-NLS-1$
                return;
            } else if( syntax.configPane.allKeys.contains(name) ) {
                new MessageDialog(syntax.configPane.messages.getMsg("property_naming.error.duplicate.title"), //$NON-NLS-1$
                        syntax.configPane.messages.getMsg("property_naming.error.duplicate.msg"), 2).addWindowPaneListener(done); //$NON-NLS-1$
                return;
            } else {
                // the name must be a Java identifier, dots are allowed after the first character
                boolean valid = true;
                int position = -1;
                int pos = 0;
                // position is 1-based: "1abc" fails at 1 with '1', "a-b" fails at 2 with '-', ".x"
                // fails at 1, while "my.prop" passes.
                for( char c : name.toCharArray() ) {
                    if( pos == 0 ) {
                        if( !Character.isJavaIdentifierStart( c ) ) {
                            position = pos + 1;
                            valid = false;
                            break;
                        }
                    } else if( !Character.isJavaIdentifierPart( c ) && c != '.' ) {
                        position = pos + 1;
                        valid = false;
                        break;
                    }
                    pos++;
                }
                if( !valid ) {
                    new MessageDialog(syntax.configPane.messages.getMsg("property_naming.error.nameNotAllowed.title"), //$NON-NLS-1$
                            syntax.configPane.messages.getMsg("property_naming.error.nameNotAllowed.msg") + " " //$NON-NLS-1$ //$NON-NLS-2$
                                    + position + " '" + name.charAt( position - 1 ) + "'", 2).addWindowPaneListener(done); //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                } else {
                    Label label = new Label(syntax.configPane.messages.existsMsg(syntax.configPane.labelKey + '.' + name)
                            ? syntax.configPane.messages.getMsgWithColon(syntax.configPane.labelKey + '.' + name) : name + ':');
                    label.setId( name );
                    Element node = syntax.configPane.configReader.getDocument().createElement( "property" ); //$NON-NLS-1$
                    node.setAttribute( "key", name ); //$NON-NLS-1$
                    node.setAttribute( "label", name ); //$NON-NLS-1$
                    node.setAttribute( "type", "String" ); //$NON-NLS-1$ //$NON-NLS-2$
                    syntax.configPane.rootNode.appendChild( node );
                    syntax.configPane.allKeys.add( name );
                    syntax.configPane.keys.add( name );
                    // The new cells go before the last two grid components; with 10 components the
                    // label lands at 8, the text field at 9 and the button at 10, pushing the
                    // former last two to 11 and 12.
                    int index = syntax.grid.getComponentCount() - 2;
                    syntax.configPane.registerField(
                            syntax.configPane.addLabel( syntax.grid, syntax.configPane.messages.existsMsg(syntax.configPane.labelKey + '.' + name)
                                    ? syntax.configPane.messages.getMsgWithColon(syntax.configPane.labelKey + '.' + name) : name + ':', name, index++ ), node, false,
                            false, false );
                    syntax.configPane.registerField( syntax.configPane.addTextField( syntax.grid, name, false, index++ ), node, false, false, false );
                    // The button id is the property name, which the delete listener uses to find
                    // the key and the components to remove.
                    Button b = new Button( CategorySelectPane.createIconReference( "delete_16.gif" ) ); //$NON-NLS-1$
                    b.setId( name );
                    b.addActionListener( new PropertyDeleteListener( this, node ) );

                    syntax.grid.add( b, index );
                    syntax.configPane.registerField( b, node, false, false, false );
                    syntax.initialName = null;
                }
            }
        }
    }
}
