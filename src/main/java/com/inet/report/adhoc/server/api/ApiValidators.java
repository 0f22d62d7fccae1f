package com.inet.report.adhoc.server.api;

import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;

import javax.annotation.Nonnull;

/**
 * Validators of the models of the ad hoc API.
 */
public class ApiValidators {

    /**
     * Validates a component definition: the renderer factory that its extension name names must be there and accept
     * the definition.
     */
    public static final Validator<AdHocDefinition> DEFINITION_VALIDATOR = definition -> AdHocRenderService.instance.validate( definition );

    /**
     * Checks a model.
     *
     * @param <T> the type of the model
     */
    @FunctionalInterface
    public interface Validator<T> {

        /**
         * Checks the model.
         *
         * @param model the model
         * @throws ValidationException if the model is not valid
         */
        void validate( @Nonnull T model ) throws ValidationException;
    }
}
