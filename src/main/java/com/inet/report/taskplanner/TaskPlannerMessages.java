package com.inet.report.taskplanner;

import com.inet.classloader.I18nMessages;

/**
 * The translations of the report jobs of the task planner and of the migration of the old scheduler.
 */
public class TaskPlannerMessages
{
    /** the translations */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.taskplanner.structure.i18n.ConfigStructure", TaskPlannerMessages.class );
}
