package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.Message;
import com.inet.lib.swing.control.SimpleControlManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Control manager for the permission settings that delegates commit, rollback and verification to the configuration dialog.
 */

public class PermissionControlManager extends SimpleControlManager {

    /** configuration dialog controller **/
    private ConfigurationDialog controller;

    /**
     * HelpProvider acts as PropertyChangeListener to call help in case of help button pressed
     */
    class HelpProvider implements PropertyChangeListener {

        HelpProvider() {
            super();
        }

        /** Show help for the requested topic. */

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only "HELP" events are handled; the new value carries the help topic.
            if (evt.getPropertyName().equals("HELP")) {
                String topic = (String)evt.getNewValue();
                // The help viewer is obtained from the controller through getProgress.
                HelpViewer helpViewer = controller.getProgress();
                helpViewer.setTopic(topic);
                helpViewer.show();
            }
        }
    }

    /**
     * Creates a new PermissionControlManager with the controller as parent and the controls as controls
     * @param controls controls for the settings
     * @param controller configuration dialog controller
     */
    public PermissionControlManager(Control[] controls, ConfigurationDialog controller) {
        super(controls);
        this.controller = controller;
        addPropertyChangeListener(new HelpProvider());
    }

    /**
     * Delegates the commit to the configuration dialog controller.
     */

    @Override
    public boolean commit() {
        // The result of the controller's finish and save is returned unchanged.
        return controller.finishAndSave();
    }

    /**
     * Delegates the rollback to the configuration dialog controller.
     */

    @Override
    public boolean rollback() {
        // Rollback is delegated to saveAndClose on the controller, and its result is returned.
        return controller.saveAndClose();
    }

    /**
     * Disables the commit button if the validator reports a message
     */

    @Override
    public Message verify(boolean finalTest) {
        // Any non-null message from the validator disables commit, and the same message is
        // returned to the caller.
        Message message = controller.getValidator().check();
        if (message != null) {
            super.firePropertyChange("COMMIT", "DISABLE");
        } else {
            super.firePropertyChange("COMMIT", "ENABLE");
        }

        return message;
    }

    /**
     * Requests verification of current values
     */
    public void triggerVerify() {
        // A "VERIFY" event is passed to the manager's own property change handling to start a new
        // verification.
        this.propertyChange(new PropertyChangeEvent(this, "VERIFY", null, null));
    }

}
