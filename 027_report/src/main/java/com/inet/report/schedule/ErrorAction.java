package com.inet.report.schedule;

import java.util.Properties;

/**
 * Placeholder for an scheduler action whose class could not be found.
 */
public class ErrorAction extends ScheduleAction {

    private String originalActionClassName;
    private String classPathEntry;
    private ScheduleTask scheduleTask;
    private boolean actionAdded = false;
    private boolean invalidStructure = false;
    private Properties actionProperties;

    /**
     * Created by the scheduler in place of an action whose class could not be loaded; the task is
     * kept so the real action can later be swapped in.
     */
    ErrorAction(ScheduleTask task) {
        this.scheduleTask = task;
    }
    
    /**
     * Gets the location jar or directory where the class of the original action
     *  is located.
     *
     * @return the class path entry
     */
    public String getClassPathEntry() {
        return this.classPathEntry;
    }

    /**
     * Sets the location jar or directory where the class of the original action
     *  is located.
     *
     * @param classPathEntry the class path entry
     */
    public void setClassPathEntry(String classPathEntry) {
        // Setting the path re-registers the custom action and, on success, replaces this
        // placeholder in the task; originalActionClassName and actionProperties must already be
        // set.
        this.classPathEntry = classPathEntry;
        boolean registered = true;
        Scheduler.CustomActionDefinition actionDef = null;
        // Searches for an existing definition with the same class name; actionDef stays null if
        // none matches.
        for (int i = 0;
             i < Scheduler.getInstance().getCustomActionCount();
             i++) {
             actionDef = Scheduler.getInstance().getCustomAction(i);
             if (actionDef.getClassName().equals(originalActionClassName)) {
                 break;
             }
             actionDef = null;
        }
        // An existing definition is updated in place; otherwise a new one is added, using the
        // class name as its name as well.
        if (actionDef != null) {
            try {
                actionDef.setClassAndPath(originalActionClassName,
                                          classPathEntry);
            } catch (ScheduleException e) {
                registered = false;
            }
        } else {
            try {
                Scheduler.getInstance().addCustomAction(originalActionClassName,
                                                        originalActionClassName,
                                                        classPathEntry);
            } catch (ScheduleException e1) {
                registered = false;
            }
        }
        
        if (registered) {
            ScheduleAction customAction = null;
            try {
                customAction = ScheduleUtil.createAction(originalActionClassName);
            } catch (ScheduleException e4) {
                // If the action still cannot be created, this placeholder stays in the task and
                // getErrorMessages reports the class as not found.
                actionAdded = false;
                return;
            }
            
            if (customAction != null) {
                try {
                    // The saved properties are applied before the swap, so the new action starts
                    // with the configuration of the original.
                    ScheduleUtil.applyProperties(customAction, actionProperties);
                    // The new action is added before this placeholder is removed, so the task
                    // never lacks both.
                    scheduleTask.addAction(customAction);
                    scheduleTask.removeAction(this);
                    actionAdded = true;
                } catch (ScheduleException e2) {
                    // A failure here means the class was found but the properties or task change
                    // did not succeed.
                    this.invalidStructure  = true;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void action(ExecutedTask task) {
        // Running a placeholder only records an error on the task; no report work is done.
        if (ScheduleUtil.isLogging()) {
            ScheduleUtil.logError((Object)
                ScheduleUtil.getText("erroraction.action", originalActionClassName));
        }
        task.getTask().addExecutionError("ErrorAction/" + originalActionClassName,
                                         ScheduleUtil.getText(
                                             "erroraction.action"));
    }

    /**
     * Gets the properties of the original action.
     *
     * @return the properties
     */
    public Properties getActionProperties() {
        // A copy is returned so callers cannot change the stored properties.
        Properties p = new Properties();
        p.putAll(actionProperties);
        return p;
    }

    /**
     * Sets the properties of the original action.
     *
     * @param properties properties
     */
    final void setActionProperties(Properties properties) {
        // The given properties are copied, so later changes by the caller do not affect this
        // action.
        actionProperties = new Properties();
        actionProperties.putAll(properties);
    }

    /**
     * Gets the class name of the original action.
     *
     * @return the class name
     */
    public String getOriginalActionClassName() {
        return originalActionClassName;
    }

    /**
     * Sets the class name of the original action.
     *
     * @param originalActionClassName the class name
     */
    final void setOriginalActionClassName(String originalActionClassName) {
        this.originalActionClassName = originalActionClassName;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getErrorMessages() {
        // Once replaced by the real action, this placeholder reports no errors.
        if (this.actionAdded) {
            // action added successfully
            return new String[0];
        }
        String reason;
        if (this.invalidStructure) {
            reason = ScheduleUtil.getText("erroraction.invalid_structure");
        } else {
            reason = ScheduleUtil.getText("erroraction.not_found", classPathEntry);
        }
        return new String[]{ScheduleUtil.getText("erroraction.message",
                                                 originalActionClassName,
                                                 reason)};
    }
}
