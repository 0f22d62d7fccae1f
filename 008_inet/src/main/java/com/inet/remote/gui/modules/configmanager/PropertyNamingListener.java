/*
 * Validates a property name typed into a naming dialog and, when it passes, adds it as a new
 * String property to a configuration panel. On confirmation the name must be non-blank, at most 80
 * characters, not already a key, and made of Java identifier characters, with dots allowed after
 * the first. A failed check shows an error dialog whose closing presses the owner's action button
 * again. A valid name goes into the panel's XML node and key lists and gets a label, a text field
 * and a delete button in the owner's grid.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.report.config.util.XmlConfigReader;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

import org.w3c.dom.Element;

/**
 * Class that implements WindowPaneListener. For the property name input context.
 * 
 */
class PropertyNamingListener implements WindowPaneListener {

    /**
     * The naming context whose dialog, grid, action button and panel this listener reads and
     * changes.
     */
    final NameInputContext owner;

    PropertyNamingListener( NameInputContext owner ) {
        this.owner = owner;
    }

    public void windowPaneClosing( WindowPaneEvent closingEvent ) {
        // Only result 1 goes on; any other result closes the dialog without changes.
        if( owner.nameDialog.getResult() == 1 ) {

            String newName = owner.nameDialog.getInputText();
            // Stored on the owner before the checks and cleared only once the property has been
            // added.
            owner.initialName = newName;

            // Every error dialog below gets this listener, so closing it simulates pressing the
            // owner's action button.
            WindowPaneListener listener = new WindowPaneListener() {

                public void windowPaneClosing( WindowPaneEvent event ) {
                    //simulate add button press
                    owner.actionButton.doAction();
                }
            };

            // Blank means empty after trimming, so "  " is refused here.
            if( newName == null || newName.trim().length() == 0 ) {
                new MessageDialog( owner.panel.strings.getText( "property_naming.error.noname.title" ), //$NON-NLS-1$
                        owner.panel.strings.getText( "property_naming.error.noname.msg" ), //$NON-NLS-1$
                        0, listener );
                return;
            }
            // The limit counts untrimmed characters, so 79 letters plus a space pass.
            if( newName.length() > 80 ) {
                new MessageDialog( owner.panel.strings.getText( "property_naming.error.toolong.title" ), //$NON-NLS-1$
                        owner.panel.strings.getText( "property_naming.error.toolong.msg" ), //$NON-NLS-1$
                        0, listener );
                return;
            }
            // Exact, case-sensitive match against the panel's existing keys.
            if( owner.panel.keys.contains( newName ) ) {
                new MessageDialog( owner.panel.strings.getText( "property_naming.error.duplicate.title" ), //$NON-NLS-1$
                        owner.panel.strings.getText( "property_naming.error.duplicate.msg" ), //$NON-NLS-1$
                        0, listener );
                return;
            }
            {
                boolean valid = true;
                int errorPos = -1;
                // The first character must be an identifier start and the rest identifier parts or
                // '.'; "mail.host" passes, while "1abc" fails at position 1 and "a-b" at 2.
                // errorPos is 1-based, so charAt(errorPos - 1) shows the offending character.
                int pos = 0;
                char[] chars = newName.toCharArray();
                for( char c: chars ) {
                    if( pos == 0 ) {
                        if( !Character.isJavaIdentifierStart( c ) ) {
                            errorPos = pos + 1;
                            valid = false;
                            break;
                        }
                    } else if( !Character.isJavaIdentifierPart( c ) && c != '.' ) {
                        errorPos = pos + 1;
                        valid = false;
                        break;
                    }
                    pos++;
                }
                if( !valid ) {
                    new MessageDialog( owner.panel.strings.getText( "property_naming.error.nameNotAllowed.title" ), //$NON-NLS-1$ 
                            owner.panel.strings.getText( "property_naming.error.nameNotAllowed.msg" ) + ' ' + errorPos + ' ' + '\'' //$NON-NLS-1$
                                    + newName.charAt( errorPos - 1 ) + '\'', 0, listener );
                    return;
                }
            }
            String labelKey = newName;
            Label label = null;
            // A bundle entry "<panel labelKey>.<name>" gives the label text with ':' added by
            // getLabel; otherwise the raw name plus ':', e.g. "mail.host:".
            if( owner.panel.strings.hasKey( owner.panel.labelKey + '.' + newName ) ) {
                labelKey = owner.panel.strings.getLabel( owner.panel.labelKey + '.' + newName );
            } else {
                labelKey += ':';
            }
            label = new Label( labelKey );
            label.setId( newName );

            XmlConfigReader config = owner.panel.reader;
            Element newElement = config.getDocument().createElement( "property" ); //$NON-NLS-1$
            newElement.setAttribute( "key", newName ); //$NON-NLS-1$
            newElement.setAttribute( "label", newName ); //$NON-NLS-1$
            newElement.setAttribute( "type", "String" ); //$NON-NLS-1$ //$NON-NLS-2$
            // The new element, with the name as key and label and type String, goes under the
            // panel's XML node.
            owner.panel.node.appendChild( newElement );

            // Added to keys, which later duplicate checks read, and to keyList.
            owner.panel.keys.add( newName );
            owner.panel.keyList.add( newName );
            // Insertion starts two before the end of the grid, and rowIndex is incremented after
            // the label and after the text field, e.g. 10 children give 8, then 9, and the button
            // goes in at 10.
            int rowIndex = owner.grid.getComponentCount() - 2;

            //Label
            Label l = owner.panel.createLabel( owner.grid, labelKey, newName, rowIndex++ );
            owner.panel.configureComponent( l, newElement, false, false, false );

            //Text Field
            Component textField = owner.panel.createTextField( owner.grid, newName, false, rowIndex++ );
            owner.panel.configureComponent( textField, newElement, false, false, false );

            // The button's id is also the property name; its PropertyDeleteListener gets this
            // listener and the new XML element.
            Button newRemoveButton = new Button( CategorySelectPane.getIcon( "delete_16.gif" ) );
            newRemoveButton.setId( newName );

            PropertyDeleteListener pl = new PropertyDeleteListener( this, newElement );
            newRemoveButton.addActionListener( pl );
            owner.grid.add( newRemoveButton, rowIndex );
            owner.panel.configureComponent( newRemoveButton, newElement, false, false, false );
            // Cleared only here, after the property was added.
            owner.initialName = null;

        }
    }
}
