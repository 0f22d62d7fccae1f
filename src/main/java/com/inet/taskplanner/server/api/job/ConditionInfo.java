package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes the settings of the condition of a job.
 */
public class ConditionInfo
{
    private final List<Field> fields;

    /**
     * @param fields the fields of the condition
     */
    public ConditionInfo( @Nullable List<? extends Field> fields )
    {
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>( fields );
    }

    /**
     * @return the fields of the condition
     */
    @Nonnull
    public List<Field> getFields()
    {
        return fields;
    }
}
