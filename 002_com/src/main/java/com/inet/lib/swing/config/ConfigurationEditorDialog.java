package com.inet.lib.swing.config;

import com.inet.lib.swing.dialog.SimpleDialog;
import com.inet.lib.swing.event.ValidationEvent;
import com.inet.lib.swing.event.ValidationListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * A dialog which contains the GUI of a configuration editor.
 *
 */
public class ConfigurationEditorDialog extends SimpleDialog {

    /**
     * Enables the ok button depending on the validation state and updates the description.
     */
    class ConfigurationListener implements ValidationListener, PropertyChangeListener {

        /**
         * {@inheritDoc}
         */
        public final void validationChanged( ValidationEvent event ) {
            // Any non-null message counts as invalid and disables OK; a null message means the
            // input is valid.
            setOkEnabled( event.getMessage() == null );
        }

        /**
         * {@inheritDoc}
         */
        public final void propertyChange( PropertyChangeEvent evt ) {
            // Takes the header icon, name and description from the editor's current state, not
            // from the event.
            setDescription( editor.getLargeIcon(), editor.getEditorName(), editor.getDescription() );
        }
    }

    /**
     * Assigned by bindEditor in every constructor.
     */
    private CompositeConfigurationEditor editor;
    private ConfigurationListener listener;

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and not image
     * @param title the main title.
     * @param owner the parent frame<br>
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Frame owner, CompositeConfigurationEditor editor ) {
        super( title, owner, null );
        // initListener must run before bindEditor, which registers the listener; in the reverse
        // order a null listener would be added.
        initListener();
        bindEditor( editor );
    }

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and image
     * @param title the main title.
     * @param owner the parent frame<br>
     * @param image icon for the header area
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Frame owner, Icon image, CompositeConfigurationEditor editor ) {
        super( title, owner, image );
        initListener();
        bindEditor( editor );
    }

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and header details
     * @param title the main title.
     * @param owner the parent frame<br>
     * @param header title of the header
     * @param image icon for the header area
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Frame owner, String header, Icon image, CompositeConfigurationEditor editor ) {
        super( title, owner, header, image );
        initListener();
        bindEditor( editor );
    }

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and not image
     * @param title the main title.
     * @param owner the parent dialog<br>
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Dialog owner, CompositeConfigurationEditor editor ) {
        super( title, owner, null );
        initListener();
        bindEditor( editor );
    }

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and image
     * @param title the main title.
     * @param owner the parent dialog<br>
     * @param image icon for the header area
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Dialog owner, Icon image, CompositeConfigurationEditor editor ) {
        super( title, owner, image );
        initListener();
        bindEditor( editor );
    }

    /**
     * Create a dialog ({@link CompositeConfigurationEditor}) with the main title and header details
     * @param title the main title.
     * @param owner the parent dialog<br>
     * @param header title of the header
     * @param image icon for the header area
     * @param editor to be setup as user interface of this dialog
     */
    public ConfigurationEditorDialog( String title, Dialog owner, String header, Icon image, CompositeConfigurationEditor editor ) {
        super( title, owner, header, image );
        initListener();
        bindEditor( editor );
    }

    /**
     * Creates the single listener instance that bindEditor registers with the editor.
     */
    private void initListener() {
        listener = new ConfigurationListener();
    }

    private void bindEditor( CompositeConfigurationEditor editor ) {
        // bind components
        this.editor = editor;

        // The editor component fills the center of the controls panel, which assumes that panel
        // uses BorderLayout.
        getControlsPanel().add( this.editor.getComponent(), BorderLayout.CENTER );

        // initialize okButton
        setOkEnabled( editor.isValidInput() );

        // The help button is enabled only if the editor supplies help.
        setHelpEnabled( editor.getHelp() != null );

        // The initial OK state comes from isValidInput above; later changes arrive only through
        // validation events.
        this.editor.addValidationListener( listener );

        // The header follows the editor's name, icon and description when they change.
        this.editor.addPropertyChangeListener( listener );
    }

}
