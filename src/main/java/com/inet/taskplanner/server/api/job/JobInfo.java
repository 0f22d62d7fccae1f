package com.inet.taskplanner.server.api.job;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a job factory for the user interface.
 */
public class JobInfo extends AbstractInfo
{
    private final ConditionInfo conditionInfo;

    private final List<String>  placeholders;

    /**
     * @param extensionName the name of the factory
     * @param displayName the localized name
     * @param description the localized description
     * @param icon the icon or null
     * @param helpKey the key of the help page
     * @param conditionInfo the settings of the condition or null if the job has no condition
     * @param fields the fields of the settings
     * @param placeholders the names of the properties of the run that result actions can use, e.g. "report.title"
     */
    public JobInfo( @Nonnull String extensionName, String displayName, String description, @Nullable URL icon, String helpKey, @Nullable ConditionInfo conditionInfo, @Nullable List<? extends Field> fields, @Nullable List<String> placeholders )
    {
        super( extensionName, displayName, description, icon, helpKey, fields );
        this.conditionInfo = conditionInfo;
        this.placeholders = placeholders == null ? new ArrayList<>() : new ArrayList<>( placeholders );
    }

    /**
     * @return the settings of the condition or null
     */
    @Nullable
    public ConditionInfo getConditionInfo()
    {
        return conditionInfo;
    }

    /**
     * @return the names of the properties of the run
     */
    @Nonnull
    public List<String> getPlaceholders()
    {
        return placeholders;
    }
}
