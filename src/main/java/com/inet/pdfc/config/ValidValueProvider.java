package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provides the list of valid values for a field
 */
@PublicApi
public class ValidValueProvider {
    private List<ValidValue> validValues =null;

    /**
     * An object for sending valid values
     *
     * @param validValues the allowed values of a field
     */
    public ValidValueProvider(@Nonnull List<ValidValue> validValues) {
        // The list is kept as given, not copied, so later changes by the caller show through
        // getValidValues().
        this.validValues = validValues;
    }

    /**
     * Creates the valid values from the string form of the given objects
     *
     * @param stringParameters the objects whose string form are the valid values
     */
    public ValidValueProvider(Object[] stringParameters) {
        // Each element becomes a value whose profile value and display string are both its
        // toString() result; a null element throws a NullPointerException here.
        this.validValues = Arrays.asList(stringParameters).stream().map(e -> new DefaultValidValue((e.toString()))).collect(Collectors.toList());
    }

    /**
     * @return the list of valid values
     */
    public List<ValidValue> getValidValues() {
        return validValues;
    }

    /**
     * A valid value for a field
     *
     */
    @PublicApi
    public interface ValidValue {

        /**
         * get the value identifier
         *
         * @return the value
         */
        String getProfileValue();

        /**
         * get the user presentable name of the field
         *
         * @return the name
         */
        String getDisplayString();

    }

    /**
     * Used only by the Object[] constructor, where the identifier and the shown name are the same
     * text.
     */
    private static class DefaultValidValue implements ValidValue {

        @Nonnull
        private String text;

        private DefaultValidValue(@Nonnull String text) {
            this.text = text;
        }

        @Override
        public String getProfileValue() {
            return text;
        }

        @Override
        public String getDisplayString() {
            return text;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull String toString() {
            return text;
        }
    }
}
