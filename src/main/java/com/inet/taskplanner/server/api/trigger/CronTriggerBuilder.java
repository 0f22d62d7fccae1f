package com.inet.taskplanner.server.api.trigger;

import javax.annotation.Nonnull;

/**
 * Builds a cron trigger. The expression has five fields: minute, hour, day of month, month and day of week (1 = Sunday
 * to 7 = Saturday). Besides "*", lists, ranges and steps ("a/n", "*&#47;n") it knows "?" for "any", "L" for the last day
 * of the month, "nL" for the last weekday n of the month and "n#k" for the k-th weekday n of the month.
 */
public class CronTriggerBuilder
{
    /** the extension name of the cron trigger */
    public static final String EXTENSION_NAME = "trigger.cron";

    /** the property with the expression */
    public static final String EXPRESSION     = "trigger.cron.expression";

    private CronTriggerBuilder()
    {
        // static only
    }

    /**
     * @param expression the cron expression
     * @return the definition
     */
    @Nonnull
    public static TriggerDefinition create( @Nonnull String expression )
    {
        TriggerDefinition definition = new TriggerDefinition( EXTENSION_NAME );
        definition.setProperty( EXPRESSION, expression );
        return definition;
    }
}
