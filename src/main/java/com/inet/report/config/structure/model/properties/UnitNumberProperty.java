package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * A number property with a UI unit
 * 
 */
public class UnitNumberProperty extends NumberProperty
{
    /**
     * value to display seconds
     */
    public static final String SECONDS = "config.unit.seconds";

    /**
     * value to display minutes
     */
    public static final String MINUTES = "config.unit.minutes";

    /**
     * MegaBytes unit displayed in the client
     */
    public static final String MB = "config.unit.mb";

    /**
     * Transient and final, so it is lost when serialized; after deserialization it reads back as
     * null, while the resolved unitLabel is kept.
     */
    private final transient String unitLabelKey;

    private String unitLabel;

    public UnitNumberProperty()
    {
        // No key and no unit are given, so getDefaultValue must not be called on an instance built
        // this way.
        super( null );
        unitLabelKey = null;
    }

    /**
     * @see NumberProperty#NumberProperty(ConfigKey)
     * 
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     * @param unit
     *            The unit of the Value
     */
    public UnitNumberProperty( ConfigKey configKey, String unit )
    {
        super( configKey );
        // The unit is stored as a label key such as SECONDS, MINUTES or MB; the resolved text is
        // set separately through setUnitLabel.
        unitLabelKey = unit;
    }

    /**
     * @see NumberProperty#NumberProperty(ConfigKey, ClientValidator)
     * 
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     * @param unit
     *            The unit of the Value
     * @param clientValidator
     *            A client validator.
     */
    public UnitNumberProperty( ConfigKey configKey, String unit, ClientValidator<Number> clientValidator )
    {
        // A null validator is allowed; the parent constructor only adds one when it is not null.
        super( configKey, clientValidator );
        unitLabelKey = unit;
    }

    /**
     * @return the unitLabel
     */
    public String getUnitLabel()
    {
        return unitLabel;
    }

    /**
     * @param unitLabel
     *            the unitLabel to set
     */
    public void setUnitLabel( String unitLabel )
    {
        this.unitLabel = unitLabel;
    }

    /**
     * @return the unitLabelKey
     */
    public String getUnitLabelKey()
    {
        return unitLabelKey;
    }

}
