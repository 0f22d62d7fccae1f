package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * ConfigProperty for the stored value.
 */
@JsonData
public class UnitConfigProperty extends ConfigProperty
{

    @JsonData
    public static class Unit
    {
        /**
         * Multiply a value by this factor to get the base unit, e.g. 2.5 with a factor of 1000
         * gives 2500.
         */
        private final double factor;
        private final String label;

        /**
         * @param factor {@see #getFactor()}
         * @param label {@see #getLabel()}
         */
        public Unit( double factor, String label )
        {
            this.factor = factor;
            this.label = label;
        }

        /**
         * Label for this unit in the users language
         *
         * @return label
         */
        public String getLabel()
        {
            return label;
        }

        /**
         * the factor with which you have to multiply the value to get the value in the base unit
         *
         * @return the factor
         */
        public double getFactor()
        {
            return factor;
        }

        @Override
        public String toString()
        {
            // Returns only the label, so the factor is not part of the text form.
            return label;
        }
    }


    @Nonnull
    private List<Unit> units;

    /**
     * @param sortid   see ConfigProperty
     * @param key    see ConfigProperty
     * @param type     {@link #getType()}
     * @param label        see ConfigProperty
     * @param value        see ConfigProperty
     * @param tooltip      see ConfigProperty
     * @param units        list of possible units
     * @param placeholder      see ConfigProperty
     */
    public UnitConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, Object value,
                               String tooltip, @Nonnull List<Unit> units, String placeholder )
    {
        // The type name gets the "Unit" prefix, so "Number" becomes "UnitNumber".
        super( sortid, key, "Unit" + type, label, value, tooltip, placeholder );
        // The list is kept by reference; the constructor does not check that it is non-empty.
        this.units = units;
    }

    /**
     * @return the units
     */
    public List<Unit> getUnits()
    {
        return units;
    }

}
