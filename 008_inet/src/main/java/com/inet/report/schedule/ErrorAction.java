package com.inet.report.schedule;

import java.util.Properties;

/**
 * This action may replace a custom action if it is not accessible (classpath missing).<br>
 * It is used only if a defined action can't be loaded while the task is read.
 * 
 */
public class ErrorAction extends ScheduleAction {

	/** classpath of the "lost" action */
	private String classPathEntry;

	/** property set for the "lost" action */
	private Properties actionProperties;

	/** name of the "lost" action */
	private String originalActionClassName;

	/** is true if the error could be resolved */
	private boolean resolved = false;

	/** the task where the error action is defined */
	private ScheduleTask scheduleTask;

	/** is true if the action structure is invalid */
	private boolean structureInvalid = false;

	/**
	 * Constructor
	 * 
	 * @param task
	 *            task which is "owner" of the ErrorAction
	 */
	ErrorAction(ScheduleTask task) {
		scheduleTask = task;
	}

	/**
	 * @return "lost" classpath
	 */
	public String getClassPathEntry() {
		return classPathEntry;
	}

	/**
	 * sets a classpath for the original action. If the original action is
	 * already defined as custom class, then this definition will be overwritten
	 * 
	 * @param path
	 *            to set
	 */
	public void setClassPathEntry(String path) {
		classPathEntry = path;
		// Searches for an existing custom action definition with the lost class name; definition
		// stays null if none matches.
		Scheduler.CustomActionDefinition definition = null;
		for (int i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++) {
			definition = Scheduler.getInstance().getCustomAction(i);
			// originalActionClassName must be set before this call.
			if (definition.getClassName().equals(originalActionClassName)) {
				break;
			} else {
				definition = null;
			}
		}
		boolean ok = true;
		if (definition != null) {
			try {
				// An existing definition is updated in place; otherwise a new one is registered
				// with the class name used as its name too.
				definition.setClassAndPath(originalActionClassName, classPathEntry);
			} catch (ScheduleException e) {
				ok = false;
			}
		} else {
			try {
				Scheduler.getInstance().addCustomAction(originalActionClassName, originalActionClassName,
						classPathEntry);
			} catch (ScheduleException e) {
				ok = false;
			}
		}
		if (ok) {
			ScheduleAction action;
			try {
				// After the class path is registered, the action is loaded again and this
				// placeholder is swapped out for it in the owning task.
				action = ScheduleUtils.createAction(originalActionClassName);
			} catch (ScheduleException e) {
				resolved = false;
				return;
			}
			// A null action leaves resolved unchanged, and the placeholder stays in the task.
			if (action == null) {
				return;
			}
			try {
				ScheduleUtils.setBeanProperties(action, actionProperties);
				scheduleTask.addAction(action);
				// The real action is added before this placeholder is removed.
				scheduleTask.removeAction(this);
				resolved = true;
			} catch (ScheduleException e) {
				// The class was loaded but the stored properties did not apply, which is reported
				// as an invalid structure rather than a missing class.
				structureInvalid = true;
			}
		}
	}

	/**
	 *
	 * @see com.inet.report.schedule.ScheduleAction#action(ExecutedTask)
	 */
	@Override
	public void action(ExecutedTask evt) {
		if (ScheduleUtils.isError()) {
			ScheduleUtils.error(ScheduleUtils.localizeWithArg("erroraction.action", originalActionClassName));
		}
		// Each run of an unresolved placeholder records an error on the task instead of doing
		// work.
		evt.getTask().addExecutionError("ErrorAction/" + originalActionClassName,
				ScheduleUtils.localize("erroraction.action"));
	}

	/**
	 * @return the property set for the original action
	 */
	public Properties getActionProperties() {
		Properties result = new Properties();
		// Returns a copy so callers cannot change the stored properties.
		result.putAll(actionProperties);
		return result;
	}

	/**
	 * sets the property set of this "lost" action
	 * 
	 * @param properties
	 *            to set
	 */
	void setActionProperties(Properties properties) {
		actionProperties = new Properties();
		actionProperties.putAll(properties);
	}

	/**
	 * @return the original classname of the "lost" action
	 */
	public String getOriginalActionClassName() {
		return originalActionClassName;
	}

	/**
	 * sets the original classname of the "lost" action
	 * 
	 * @param name
	 *            to set
	 */
	void setOriginalActionClassName(String name) {
		originalActionClassName = name;
	}

	/**
	 * @return array of errors
	 */
	@Override
	public String[] getErrorMessages() {
		// A resolved placeholder reports no errors; otherwise the cause is either invalid
		// properties or the class not being found on the class path.
		if (resolved) {
			return new String[0];
		} else {
			String cause;
			if (structureInvalid) {
				cause = ScheduleUtils.localize("erroraction.invalid_structure");
			} else {
				cause = ScheduleUtils.localizeWithArg("erroraction.not_found", classPathEntry);
			}
			return new String[] { ScheduleUtils.localizeWithTwoArgs("erroraction.message", originalActionClassName,
					cause) };
		}

	}
}
