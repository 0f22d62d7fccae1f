/*
 * Edits two Properties objects in place through a two-column grid. Each key of the first gets a
 * fixed label and a value field. Each key of the second gets an editable key field, plus a value
 * field with a delete button. All rows are sorted by key together. One shared document listener
 * refills both Properties from every field after any edit, so the caller's objects follow the UI.
 * The add and delete buttons change the second Properties and then call rebuild, which throws away
 * and recreates all components and both field maps.
 */
package com.inet.remote.gui.modules.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.DocumentEvent;
import nextapp.echo2.app.event.DocumentListener;
import nextapp.echo2.app.layout.GridLayoutData;

class DriverPropertiesPanel extends Grid {

    /**
     * Base name for added keys: the add button tries "key", then "key2", "key3" and so on until
     * one is free.
     */
    private static final String KEY = "key";

    /**
     * Value fields of the fixed rows, by property name; the listener reads these back into
     * valueProperties.
     */
    private Map<String, TextField> textFields = new HashMap<String, TextField>();
    /**
     * Maps the key field of each user-added row to its value field, so both the key text and the
     * value are read back into keyProperties.
     */
    private Map<TextField, TextField> keyFields = new HashMap<TextField, TextField>();

    private final Properties valueProperties;
    private final Properties keyProperties;

    private DocumentListener documentListener = new DocumentListener() {

        @Override
        public void documentUpdate( DocumentEvent documentEvent ) {
            // Both Properties are cleared and refilled from the field maps, so a renamed key does
            // not leave its old entry behind; renaming "key" to "timeout" with value "30" leaves
            // only timeout=30.
            valueProperties.clear();
            keyProperties.clear();

            Iterator<String> it = textFields.keySet().iterator();
            while( it.hasNext() ) {
                String key = it.next();
                valueProperties.put( key, textFields.get( key ).getText() );
            }
            Iterator<TextField> it2 = keyFields.keySet().iterator();
            while( it2.hasNext() ) {
                TextField keyField = it2.next();
                keyProperties.put( keyField.getText(), keyFields.get( keyField ).getText() );
            }
        }
    };

    /**
     * Creates panel for driver properties
     *
     * @param defaultProperties the property values for properties
     * @param additionalProperties the property key-value-pairs for new properties
     */
    public DriverPropertiesPanel( final Properties defaultProperties, final Properties additionalProperties ) {
        // The given objects are kept, not copied, so every edit lands directly in the caller's
        // Properties.
        this.valueProperties = defaultProperties;
        this.keyProperties = additionalProperties;
        rebuild();
    }

    /**
     * Build the UI
     */
    private void rebuild() {
        // Emptying the components and both maps first keeps the maps matched to the fields on
        // screen; otherwise the listener would also read back fields from the previous build.
        removeAll();
        textFields.clear();
        keyFields.clear();

        // Unit 2 is Echo2's percent unit, giving a 20/80 split between the name column and the
        // value column.
        setColumnWidth( 0, new Extent( 20, 2 ) );
        setColumnWidth( 1, new Extent( 80, 2 ) );
        setInsets( new Insets( new Extent( 0 ), new Extent( 5 ), new Extent( 0 ), new Extent( 5 ) ) );

        Set keySet = valueProperties.keySet();
        Set keyPropertiesKeySet = keyProperties.keySet();
        List<String> list = new ArrayList<String>();
        for( String s : (Set<String>)keyPropertiesKeySet ) {
            list.add( s );
        }
        for( String s : (Set<String>)keySet ) {
            list.add( s );
        }
        // Sorting the merged names places fixed rows and added rows together in alphabetical
        // order.
        Collections.sort( list );

        for( final String keyName : list ) {
            TextField text = new TextField();

            if( keyProperties.containsKey( keyName ) ) {
                final Grid keyGrid = new Grid( 2 );
                keyGrid.setWidth( new Extent( 100, 2 ) );
                text.setText( keyProperties.getProperty( keyName ) );

                Button button = new Button( CategorySelectPane.createIconReference( "delete_16.png" ) );
                button.addActionListener( new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // Removes the row's key and rebuilds, so the row is gone from the next
                        // render.
                        keyProperties.remove( keyName );
                        rebuild();
                    }
                } );

                keyGrid.add( text );
                keyGrid.add( button );
                GridLayoutData gld = new GridLayoutData();
                gld.setInsets( new Insets( new Extent( 0 ), new Extent( 0 ), new Extent( 5 ), new Extent( 0 ) ) );
                text.setLayoutData( gld );
                text.setWidth( new Extent( 99, 2 ) );
                keyGrid.setColumnWidth( 1, new Extent( 1, 2 ) );

                final TextField keyField = new TextField();
                keyField.setText( keyName );

                add( keyField );
                add( keyGrid );

                // The key field needs its own listener so that renaming a key is written back, not
                // only changes to the value.
                keyField.getDocument().addDocumentListener( documentListener );

                keyFields.put( keyField, text );

            } else {
                add( new Label( keyName ) );
                text.setText( valueProperties.getProperty( keyName ) );
                text.setWidth( new Extent( 99, 2 ) );
                add( text );

                textFields.put( keyName, text );
            }
            // Both kinds of value field share the one listener.
            text.getDocument().addDocumentListener( documentListener );
        }
        ResourceImageReference addIcon = CategorySelectPane.createIconReference( "neu.gif" );
        Button addButton = new Button( addIcon );
        addButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // get unique key-name
                Properties keyProps = keyProperties;
                String name = KEY;
                // Loops until a free name is found: with "key" and "key2" present, counter 2 gives
                // "key2", which is taken, then counter 3 gives "key3".
                for( int counter = 2; keyProps.containsKey( name ); counter++ ) {
                    name = KEY + counter;
                }
                // The new key starts with an empty value, and rebuild then shows it as an editable
                // row.
                keyProps.put( name, "" );
                rebuild();
            }
        } );

        // An empty label fills the first column, so the add button lands in the value column.
        add( new Label( "" ) );
        addButton.setAlignment( Alignment.ALIGN_RIGHT );
        Row row = new Row();
        row.add( addButton );
        row.setAlignment( Alignment.ALIGN_RIGHT );
        add( row );
    }
}
