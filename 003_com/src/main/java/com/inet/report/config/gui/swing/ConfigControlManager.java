package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.Message;
import com.inet.lib.swing.control.SimpleControlManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Handles control events for a configuration dialog.
 */
public class ConfigControlManager extends SimpleControlManager
{

    /**
     * Opens the help dialog on the category carried as the new value of a "HELP" property change.
     */
    class HelpPropertyListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent pce)
        {
            String name = pce.getPropertyName();
            if (name.equals("HELP"))
            {
                String category = (String)pce.getNewValue();
                PropertyHelpDialog phd = owner.getHelpDialog();
                phd.selectCategory(category);
                phd.showDialog();
            }
        }
    }

    private ConfigContext owner;

    /**
     * Creates a new ConfigControlManager with a given list of control instances.
     *
     * @param controls the controls to manage
     * @param gui the ConfigContext which uses this manager.
     */
    public ConfigControlManager(Control[] controls, ConfigContext gui)
    {
        super(controls);
        owner = gui;
        addPropertyChangeListener(new HelpPropertyListener());
    }

    @Override
    public boolean commit()
    {
        return owner.commitChanges();
    }

    @Override
    public boolean rollback()
    {
        return owner.rollbackChanges();
    }

    /**
     * The result comes from the active panel's own check. The comp argument is ignored. A non-null
     * message disables commit, and null enables it.
     */
    @Override
    public Message verify(boolean comp)
    {
        Message msg = owner.getActivePanel().verifyInput();
        if (msg != null)
        {
            super.firePropertyChange("COMMIT", "DISABLE");
        }
        else
        {
            super.firePropertyChange("COMMIT", "ENABLE");
        }
        return msg;
    }

    /**
     * Notifies the ControlManager that controls were changed by an external action.
     */
    public void changed()
    {
        // A "VERIFY" event is sent through the manager's own property handling.
        propertyChange(new PropertyChangeEvent(this, "VERIFY", null, null));
    }

}
