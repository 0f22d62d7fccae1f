package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.http.ClientMessageException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An input of a whole or floating point number, optionally with units to show it in. The value of the server model is
 * always in the base unit (factor 1); the client shows it multiplied with the factor of the chosen unit.
 */
@JsonData
public class UINumberProperty extends UIProperty {

    /** The type of an input of whole numbers. */
    public static final String TYPE_FIXED = "ui-fixed-number";
    /** The type of an input of floating point numbers. */
    public static final String TYPE_FLOAT = "ui-float-number";
    /** The type of an input of whole numbers with units. */
    public static final String TYPE_UNIT = "ui-unit-number";

    private boolean fixed;
    @Nullable
    private List<Unit> units;
    @Nullable
    private Unit unit;

    /**
     * Creates a number input.
     *
     * @param type the type of the control
     * @param key the key of the edited value
     * @param label the label
     * @param tooltip the tooltip
     * @param fixed true for whole numbers
     * @param units the units to choose from, null for a plain number
     * @param unit the unit that is chosen first, null for none
     */
    public UINumberProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                            boolean fixed, @Nullable List<Unit> units, @Nullable Unit unit) {
        super(type, key, label, tooltip);
        this.fixed = fixed;
        this.units = units;
        this.unit = unit;
    }

    /**
     * Returns the units to choose from.
     *
     * @return the units, null for a plain number
     */
    public @Nullable List<Unit> getUnits() {
        return units;
    }

    /**
     * Takes a number or its text form, whole numbers rounded; no value keeps the value the input started with.
     */
    @Override
    public @Nullable Object toServerValue(@Nullable Object uiValue, @Nullable Object defaultValue) {
        Number number;
        if (uiValue instanceof Number n) {
            number = n;
        } else if (uiValue == null || uiValue.toString().trim().isEmpty()) {
            return defaultValue;
        } else {
            try {
                number = Double.valueOf(uiValue.toString().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                // left to validate, which names the property
                return uiValue;
            }
        }
        return fixed ? (Object)Integer.valueOf((int)Math.round(number.doubleValue())) : (Object)Double.valueOf(number.doubleValue());
    }

    @Override
    public void validate(@Nullable Object value) throws ClientMessageException {
        if (value != null && !(value instanceof Number)) {
            throw new ClientMessageException("Not a number for " + getKey() + ": " + value);
        }
    }
}
