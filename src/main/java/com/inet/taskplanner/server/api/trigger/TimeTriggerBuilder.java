package com.inet.taskplanner.server.api.trigger;

import java.time.ZonedDateTime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

/**
 * Builds a time trigger: a start date that repeats in an interval. The builder can create several definitions, e.g.
 * one for each hour of a range.
 */
public class TimeTriggerBuilder
{
    /** the extension name of the time trigger */
    public static final String EXTENSION_NAME = "trigger.time";

    /** the property with the start date in milliseconds since 1970 */
    static final String        START          = "trigger.time.start";

    /** the property with the name of the {@link RepeatInterval} */
    static final String        REPEAT         = "trigger.time.repeat";

    /** the property with the name of the {@link MonthlyDay} */
    static final String        MONTHLY_DAY    = "trigger.time.monthlyday";

    private ZonedDateTime      startDate;

    private RepeatInterval     repeating      = RepeatInterval.NONE;

    private MonthlyDay         monthlyDay;

    /**
     * @param startDate the first time the trigger fires
     * @return this
     */
    @Nonnull
    public TimeTriggerBuilder withStartDate( @Nonnull ZonedDateTime startDate )
    {
        this.startDate = startDate;
        return this;
    }

    /**
     * @param repeating how the trigger repeats
     * @return this
     */
    @Nonnull
    public TimeTriggerBuilder withRepeating( @Nonnull RepeatInterval repeating )
    {
        this.repeating = repeating;
        return this;
    }

    /**
     * @param monthlyDay the day of the month for {@link RepeatInterval#MONTHLY}
     * @return this
     */
    @Nonnull
    public TimeTriggerBuilder withMonthlyDay( @Nullable MonthlyDay monthlyDay )
    {
        this.monthlyDay = monthlyDay;
        return this;
    }

    /**
     * @return a new definition with the current settings; without a start date the trigger starts now
     */
    @Nonnull
    public TriggerDefinition create()
    {
        TriggerDefinition definition = new TriggerDefinition( EXTENSION_NAME );
        ZonedDateTime start = startDate != null ? startDate : ZonedDateTime.now();
        definition.setProperty( START, Long.toString( start.toInstant().toEpochMilli() ) );
        definition.setProperty( REPEAT, repeating.name() );
        if( monthlyDay != null )
        {
            definition.setProperty( MONTHLY_DAY, monthlyDay.name() );
        }
        return definition;
    }
}
