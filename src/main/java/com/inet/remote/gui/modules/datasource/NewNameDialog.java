/*
 * Shows a modal dialog that asks for a configuration name and one of the writable scopes, and
 * records the answer for the caller to read afterwards. The constructor builds the window with the
 * caller's listener attached. show resets the answer and places the window into the active
 * application's default window. OK stores the typed name and the selected scope, Cancel stores
 * null and -1, and closing the window any other way counts as not confirmed. The caller then reads
 * isConfirmed, getName and getScope once the window has closed.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.config.ConfigurationManager;
import com.inet.remote.gui.i18n.MessageBundle;

import java.util.ArrayList;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ListDataListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListModel;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

/**
 * Dialog window for entering a name and a scope.
 * 
 */
public class NewNameDialog {

    private WindowPane dialog;

    /**
     * Holds the initial name, then the typed text after OK, or null after Cancel.
     */
    private String enteredName;

    /**
     * Holds the initial scope, then the chosen scope after OK, or -1 after Cancel.
     */
    private int scope;

    private SelectField scopeField;

    private MessageBundle messages;

    /**
     * Three states: null while open, TRUE after OK, FALSE after Cancel or any other close.
     */
    private Boolean result = null;

    private ScopeListModel scopeModel;

    private TextField nameField;

    /**
     * @param name initial name, or null
     * @param scope the scope
     * @param messages messages
     * @param listener window pane listener
     */
    public NewNameDialog( String name, int scope, MessageBundle messages, WindowPaneListener listener ) {
        this.messages = messages;
        // A null name is replaced by "new", so the text field never starts empty.
        this.enteredName = name == null ? "new" : name;
        this.scope = scope;

        dialog = new WindowPane( messages.getMsg( "create.EnterName" ), new Extent( 450 ), new Extent( 270 ) );
        dialog.addWindowPaneListener( listener );
        // The dialog is modal, so the rest of the application cannot be used until it is closed.
        dialog.setModal( true );

        buildLayout();

    }

    private void buildLayout() {
        dialog.setInsets( new Insets( 10 ) );

        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5 ) );
        grid.setWidth( new Extent( 100, 2 ) );
        grid.setHeight( new Extent( 100, 2 ) );

        GridLayoutData gld = new GridLayoutData();
        // The label and the button row share this column-spanning layout data, so both fill the
        // full width of the two-column grid.
        gld.setColumnSpan( 2 );
        Label label = new Label( messages.getMsg( "create.EnterName_msg" ) );
        label.setLayoutData( gld );
        grid.add( label );

        grid.add( new Label( messages.getMsg( "property_name" ) ) );
        nameField = new TextField();
        nameField.setWidth( new Extent( 100, 2 ) );
        grid.add( nameField );

        grid.add( new Label( messages.getMsg( "create.scope" ) ) );
        scopeModel = new ScopeListModel();
        scopeField = new SelectField( scopeModel );
        scopeField.setRenderId( "cmbScope" );
        grid.add( scopeField );

        Row buttonRow = new Row();
        buttonRow.setAlignment( Alignment.ALIGN_RIGHT );
        buttonRow.setLayoutData( gld );
        buttonRow.setCellSpacing( new Extent( 5 ) );
        grid.add( buttonRow );

        Button buttonOK = new Button( messages.getMsg( "ok" ) );
        buttonOK.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                result = Boolean.TRUE;
                enteredName = nameField.getText();
                int index = scopeField.getSelectedIndex();
                // If nothing is selected, the previous scope value is kept.
                if( index > -1 ) {
                    // The selected index is mapped to a scope key through the model's list,
                    // because the field shows only localized labels.
                    scope = scopeModel.getScopes().get( index );
                }
                // userClose notifies the window listeners, so the caller's listener can already
                // read the values stored just above.
                dialog.userClose();
            }
        } );
        Button buttonCancel = new Button( messages.getMsg( "cancel" ) );
        buttonCancel.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                result = Boolean.FALSE;
                enteredName = null;
                scope = -1;
                dialog.userClose();
            }
        } );

        // Adjust button order to environment
        final ContainerContext containerContext = (ContainerContext)ApplicationInstance.getActive().getContextProperty(
                ContainerContext.CONTEXT_PROPERTY_NAME );
        ClientProperties properties = containerContext.getClientProperties();
        // Platform strings starting with "win", in any case, get OK before Cancel; all others get
        // Cancel before OK.
        String p = properties.getString( "navigatorPlatform" ).toLowerCase();
        if( p.startsWith( "win" ) ) {
            buttonRow.add( buttonOK );
            buttonRow.add( buttonCancel );
        } else {
            buttonRow.add( buttonCancel );
            buttonRow.add( buttonOK );
        }

        dialog.add( grid );

        // set name and scope
        int i = scopeModel.getScopes().indexOf( scope );
        // If the given scope is not among the writable ones, the first offered scope is
        // preselected; for example, scope 4 with only 1 and 2 writable selects 1.
        if( i == -1 && scopeModel.size() > 0 ) {
            // set first available scope as default
            scopeField.getSelectionModel().setSelectedIndex( 0, true );
        } else {
            scopeField.getSelectionModel().setSelectedIndex( i, true );
        }
        // The field shows the initial name, or "new" if none was given.
        nameField.setText( enteredName );
    }

    /**
     * Shows this dialog.
     */
    public void show() {
        // Clearing the answer lets a reused dialog start out unanswered.
        result = null;
        dialog.addWindowPaneListener( new WindowPaneListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void windowPaneClosing( WindowPaneEvent e ) {
                // Closing by the window frame leaves result null, so it is set to FALSE here; OK
                // and Cancel have already set it.
                if( result == null ) {
                    result = Boolean.FALSE;
                }
            }
        } );
        // Needs an active ApplicationInstance, as buildLayout does.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( dialog );
        dialog.setVisible( true );
    }

    /**
     * @return scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * @return name
     */
    public String getName() {
        return enteredName;
    }

    /**
     * @return true if confirmed
     */
    public boolean isConfirmed() {
        // Null and FALSE both give false.
        return result != null && result.equals( Boolean.TRUE );
    }

    /**
     * Offers only the scopes that ConfigurationManager reports as writable, in the order 1, 2, 4.
     * The select field shows the names, while getScopes gives the keys at the same indices.
     */
    private class ScopeListModel implements ListModel {

        private static final long serialVersionUID = 1L;

        private ArrayList<Integer> scopes = new ArrayList<Integer>();

        public ScopeListModel() {
            // only offer the scopes that can be written
            if( ConfigurationManager.isWriteable( 1 ) ) {
                scopes.add( Integer.valueOf( 1 ) );
            }
            if( ConfigurationManager.isWriteable( 2 ) ) {
                scopes.add( Integer.valueOf( 2 ) );
            }
            if( ConfigurationManager.isWriteable( 4 ) ) {
                scopes.add( Integer.valueOf( 4 ) );
            }
        }

        @Override
        public void addListDataListener( ListDataListener arg0 ) {
        }

        @Override
        public Object get( int index ) {
            // Returns the localized label that the select field displays.
            return getScopeName( scopes.get( index ).intValue() );
        }

        /**
         * @return list of current scope keys
         */
        public ArrayList<Integer> getScopes() {
            // Returns the live list itself, used to map between selection indices and scope keys.
            return scopes;
        }

        @Override
        public void removeListDataListener( ListDataListener arg0 ) {
        }

        @Override
        public int size() {
            return scopes.size();
        }

        /**
         * Any scope key other than 1, 2 or 4 gives an empty label.
         */
        private String getScopeName( int scope ) {
            switch( scope ) {
                case 1:
                    return messages.getMsg( "dsm.systemtab" );
                case 2:
                    return messages.getMsg( "dsm.usertab" );
                case 4:
                    return messages.getMsg( "dsm.temptab" );
            }
            return "";
        }
    }
}
