package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * A implementation of {@link NumberProperty} with an additional field for a unit. <br>
 * If you want that your number has an unit, then you should use this implementation instead of {@link NumberProperty}. This provides to the unit field the translation for
 * the unit label.
 * 
 */
public class UnitNumberProperty extends NumberProperty
{
    /** the unit was set to seconds */
    public static final String SECONDS = "config.unit.seconds";

    /** the unit was set to minute */
    public static final String MINUTES = "config.unit.minutes";

    /** the unit was set to MB (Megabyte) */
    public static final String MB = "config.unit.mb";

    /** The key of the unit label, for example {@link #SECONDS}. */
    // Do not store a translated string, because this object is written to the client, so that it should only contain the defaults or the key to get this value
    // whenever it is needed.
    private final transient String unitLabelKey;

    /** the unit that is set by the client */
    private String unitLabel;

    /**
     * This set the key to null. Only for serialization!
     */
    @SuppressWarnings("unused")
    public UnitNumberProperty()
    {
        // Leaves the key and unitLabelKey null; unitLabelKey is transient, so it is null after
        // deserialization anyway.
        super( null );
        this.unitLabelKey = null;
    }

    /**
     * A implementation of {@link NumberProperty} with an additional field for a unit. <br>
     * If you want that your number has an unit, then you should use this implementation instead of {@link NumberProperty}. This provides to the unit field the
     * translation for the unit label.
     * 
     * @param configKey the config key of the property
     * @param unitLabelKey the key of the unit label
     */
    public UnitNumberProperty( ConfigKey configKey, String unitLabelKey )
    {
        super( configKey );
        this.unitLabelKey = unitLabelKey;
    }

    /**
     * A implementation of {@link NumberProperty} with an additional field for a unit. <br>
     * If you want that your number has an unit, then you should use this implementation instead of {@link NumberProperty}. This provides to the unit field the
     * translation for the unit label.
     * 
     * @param configKey the config key of the property
     * @param unitLabelKey the key of the unit label
     * @param clientValidator the client validation
     */
    public UnitNumberProperty( ConfigKey configKey, String unitLabelKey, ClientValidator<Number> clientValidator )
    {
        super( configKey, clientValidator );
        this.unitLabelKey = unitLabelKey;
    }

    /**
     * Holds the label text given by setUnitLabel, apart from the key in unitLabelKey.
     */
    public String getUnitLabel()
    {
        return unitLabel;
    }

    public void setUnitLabel( String unitLabel )
    {
        this.unitLabel = unitLabel;
    }

    /**
     * @return the key of the unit label
     */
    public String getUnitLabelKey()
    {
        // Null on instances made by the no-argument constructor or restored by serialization,
        // because the field is transient.
        return unitLabelKey;
    }

}
