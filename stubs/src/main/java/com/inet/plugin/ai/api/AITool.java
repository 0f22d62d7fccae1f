/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tool (function) that an AI model may call during a request.
 */
public interface AITool {

    /**
     * The type of a tool parameter.
     */
    enum ParameterType {
        string, integer, number, bool, object, objectarray
    }

    /**
     * The description of a tool parameter: name, text for the model, type, allowed values and, for objects, the
     * required and optional members.
     */
    class ParameterDescription {

        private final String name;

        private final String description;

        private final ParameterType type;

        private final Object[] enumValues;

        private final List<ParameterDescription> required;

        private final List<ParameterDescription> optional;

        /**
         * Creates a parameter of a simple type.
         * @param name the parameter name
         * @param description the description for the model
         * @param type the type
         */
        public ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type ) {
            this( name, description, type, null, List.of(), List.of() );
        }

        /**
         * Creates a parameter whose value is one of the given values.
         * @param name the parameter name
         * @param description the description for the model
         * @param type the type
         * @param enumValues the allowed values
         */
        public ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type, Object... enumValues ) {
            this( name, description, type, enumValues, List.of(), List.of() );
        }

        /**
         * Creates an object parameter with members.
         * @param name the parameter name
         * @param description the description for the model
         * @param type the type, object or objectarray
         * @param required the required members
         * @param optional the optional members
         */
        public ParameterDescription( @Nonnull String name, @Nonnull String description, @Nonnull ParameterType type, @Nonnull List<ParameterDescription> required, @Nonnull List<ParameterDescription> optional ) {
            this( name, description, type, null, required, optional );
        }

        private ParameterDescription( String name, String description, ParameterType type, Object[] enumValues, List<ParameterDescription> required, List<ParameterDescription> optional ) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.enumValues = enumValues;
            this.required = required;
            this.optional = optional;
        }

        /**
         * @return the parameter name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the description for the model
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return the type
         */
        public ParameterType getType() {
            return type;
        }

        /**
         * @return the allowed values or null
         */
        public Object[] getEnumValues() {
            return enumValues;
        }

        /**
         * @return the required members of an object parameter
         */
        public List<ParameterDescription> getRequired() {
            return required;
        }

        /**
         * @return the optional members of an object parameter
         */
        public List<ParameterDescription> getOptional() {
            return optional;
        }
    }

    /**
     * @return the name of the tool as the model sees it
     */
    @Nonnull
    String getName();

    /**
     * @return the description of the tool for the model
     */
    @Nonnull
    String getDescription();

    /**
     * @return the required parameters
     */
    @Nonnull
    List<ParameterDescription> getRequiredParameters();

    /**
     * @return the optional parameters
     */
    @Nonnull
    List<ParameterDescription> getOptionalParameters();

    /**
     * Runs the tool.
     * @param parameters the parameters the model sent
     * @return the result for the model or null
     * @throws AIToolException if the call fails; its message goes back to the model
     */
    @Nullable
    Object call( @Nonnull Map parameters ) throws AIToolException;
}
