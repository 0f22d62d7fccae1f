package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A setting of a job, result action, series or condition as shown in the user interface. The key of a field is the
 * key of the property in the definition that holds its value.
 */
public abstract class Field
{
    private static final Pattern  PLACEHOLDER = Pattern.compile( "\\{([^{}]+)\\}" );

    private final String          type;

    private final String          key;

    private final String          label;

    private final String          description;

    private final boolean         placeholderSupported;

    private String                value;

    private List<FieldCondition>  conditions;

    private boolean               updateValuesOnChange;

    /**
     * Create a field.
     * @param type the type of the field for the client, e.g. "TEXT"
     * @param key the key of the property
     * @param label the localized label
     * @param placeholderSupported true if placeholders of a series such as {name} are replaced in the value
     */
    protected Field( @Nonnull String type, @Nonnull String key, String label, boolean placeholderSupported )
    {
        this( type, key, label, null, placeholderSupported );
    }

    /**
     * Create a field.
     * @param type the type of the field for the client, e.g. "TEXT"
     * @param key the key of the property
     * @param label the localized label
     * @param description the localized description or null
     * @param placeholderSupported true if placeholders of a series such as {name} are replaced in the value
     */
    protected Field( @Nonnull String type, @Nonnull String key, String label, @Nullable String description, boolean placeholderSupported )
    {
        this.type = type;
        this.key = key;
        this.label = label;
        this.description = description;
        this.placeholderSupported = placeholderSupported;
    }

    /**
     * @return the type of the field
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * @return the key of the property
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the localized label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the localized description or null
     */
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the default value
     */
    @Nullable
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the default value
     */
    public void setValue( @Nullable String value )
    {
        this.value = value;
    }

    /**
     * @return the conditions under which the field is shown, or null if it is always shown
     */
    @Nullable
    public List<FieldCondition> getConditions()
    {
        return conditions;
    }

    /**
     * @param conditions the conditions under which the field is shown; the field is shown if one of them is met
     */
    public void setConditions( @Nullable List<FieldCondition> conditions )
    {
        this.conditions = conditions == null ? null : new ArrayList<>( conditions );
    }

    /**
     * @return true if a change of the value asks the factory to update the other values
     */
    public boolean isUpdateValuesOnChange()
    {
        return updateValuesOnChange;
    }

    /**
     * @param updateValuesOnChange true if a change of the value asks the factory to update the other values
     */
    public void setUpdateValuesOnChange( boolean updateValuesOnChange )
    {
        this.updateValuesOnChange = updateValuesOnChange;
    }

    /**
     * @return true if placeholders of a series are replaced in the value
     */
    public boolean isPlaceholderSupported()
    {
        return placeholderSupported;
    }

    /**
     * Replace the placeholders of a series entry in a value of this field before the job runs.
     * @param value the stored value
     * @param seriesProperties the properties of the current series entry
     * @return the value to use
     */
    @Nullable
    public String patchSeriesPlaceholderInValue( @Nullable String value, @Nonnull Map<String, String> seriesProperties )
    {
        return placeholderSupported ? replaceSeriesPlaceholders( value, seriesProperties ) : value;
    }

    /**
     * Replace the placeholders of the results of earlier jobs of the task in a value of this field.
     * @param value the stored value
     * @param results the results of the jobs that ran before
     * @return the value to use
     */
    @Nullable
    public String patchResultPlaceholderInValue( @Nullable String value, @Nonnull List<JobResultContainer> results )
    {
        return placeholderSupported ? new PlaceholderResolver( value ).addMetaData( results ).resolve() : value;
    }

    /**
     * @param value a value of a field
     * @return true if the value contains a placeholder such as "{name}"
     */
    public static boolean containsPlaceholder( @Nullable String value )
    {
        return value != null && PLACEHOLDER.matcher( value ).find();
    }

    /**
     * Replace each "{key}" for which the map has a value; other text stays as it is.
     * @param value the value with placeholders
     * @param seriesProperties the values of the placeholders
     * @return the value with the placeholders replaced
     */
    @Nullable
    public static String replaceSeriesPlaceholders( @Nullable String value, @Nonnull Map<String, String> seriesProperties )
    {
        if( value == null || value.indexOf( '{' ) < 0 )
        {
            return value;
        }
        Matcher matcher = PLACEHOLDER.matcher( value );
        StringBuilder result = new StringBuilder();
        while( matcher.find() )
        {
            String replacement = seriesProperties.get( matcher.group( 1 ) );
            matcher.appendReplacement( result, Matcher.quoteReplacement( replacement != null ? replacement : matcher.group() ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }
}
