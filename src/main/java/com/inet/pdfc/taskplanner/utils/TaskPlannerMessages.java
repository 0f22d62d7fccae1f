/*
 * Gives localized task planner strings from one shared message bundle, resolved relative to the
 * SingleComparisonJobFactory class.
 */
package com.inet.pdfc.taskplanner.utils;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.taskplanner.job.SingleComparisonJobFactory;

import javax.annotation.Nonnull;

/**
 * Shortcut to get the localized messages for task planner.
 */
public class TaskPlannerMessages {
    private final static I18nMessages messages =
            new I18nMessages("com.inet.pdfc.taskplanner.structure.i18n.ConfigStructure", SingleComparisonJobFactory.class);

    @Nonnull
    public static String getMessage(String key, Object... args) {
        return messages.getMsg(key, args);
    }

    public static String toYesNo(String value){
        // Only the exact string "true" maps to the "yes" message; null, "TRUE" or any other value
        // gives "no".
        return getMessage("true".equals(value)?"yes":"no");
    }
}
