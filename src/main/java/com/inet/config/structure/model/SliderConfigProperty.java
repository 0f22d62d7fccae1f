package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * ConfigProperty that defines a slider
 *
 */
@JsonData
public class SliderConfigProperty extends ConfigProperty
{

    @JsonData
    public static class SliderBound
    {
        private final Number value;
        private final String label;

        public SliderBound( Number value, String label )
        {
            this.value = value;
            this.label = label;
        }

        /**
         * Label for this slider position in the users language, that can be used instead of the value
         *
         * @return label
         */
        public String getLabel()
        {
            return label;
        }

        /**
         * Value to define the slider position
         *
         * @return value
         */
        public Number getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            // Returns only the label, which may be null even when a value is set.
            return label;
        }
    }

    @JsonData
    public static class RangeValue
    {
        private final String firstValue;
        private final String secondValue;

        /**
         * @param firstValue {@see #getFirstValue()}
         * @param secondValue {@see #getSecondValue()}
         */
        public RangeValue( String firstValue, String secondValue )
        {
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        /**
         * Value to define the lower slider position
         *
         * @return value
         */
        public String getFirstValue()
        {
            return firstValue;
        }

        /**
         * Value to define the higher slider position
         *
         * @return value
         */
        public String getSecondValue()
        {
            return secondValue;
        }
    }

    @Nonnull
    private SliderBound lowerBound;

    @Nonnull
    private SliderBound upperBound;

    /**
     * Defaults to true, but both constructors overwrite it with the given flag.
     */
    private boolean showValue = true;

    /**
     * @param sortid  see ConfigProperty
     * @param key    see ConfigProperty
     * @param label      see ConfigProperty
     * @param value      see ConfigProperty
     * @param tooltip    see ConfigProperty
     * @param lowerBound the lower bound
     * @param upperBound the upper bound
     * @param showValue  true if the value should displayed
     */
    public SliderConfigProperty( int sortid, @Nonnull String key, String label, String value, String tooltip,
                                 @Nonnull SliderBound lowerBound, @Nonnull SliderBound upperBound, boolean showValue )
    {
        // This form stores the plain string value and reports the type "SimpleSlider".
        super( sortid, key, "SimpleSlider", label, value, tooltip, null );
        // The bounds are not checked; a lower bound above the upper bound is accepted.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.showValue = showValue;
    }

    /**
     * @param sortid  see ConfigProperty
     * @param key    see ConfigProperty
     * @param label      see ConfigProperty
     * @param firstvalue see RangeValue#getFirstValue()
     * @param secondvalue see RangeValue#getSecondValue()
     * @param tooltip    see ConfigProperty
     * @param lowerBound the lower bound
     * @param upperBound the upper bound
     * @param showValue  true if the value should displayed
     */
    public SliderConfigProperty( int sortid, @Nonnull String key, String label, String firstvalue, String secondvalue, String tooltip,
                                 @Nonnull SliderBound lowerBound, @Nonnull SliderBound upperBound, boolean showValue )
    {
        // This form wraps both values in a RangeValue and reports the type "RangeSlider"; the
        // ordering of first and second is not checked against each other or the bounds.
        super( sortid, key, "RangeSlider", label, new RangeValue( firstvalue, secondvalue ), tooltip, null );
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.showValue = showValue;
    }

    public SliderBound getLowerBound()
    {
        return lowerBound;
    }

    public SliderBound getUpperBound()
    {
        return upperBound;
    }

    public boolean isShowValue()
    {
        return showValue;
    }
}
