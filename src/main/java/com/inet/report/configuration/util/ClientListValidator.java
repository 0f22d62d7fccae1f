package com.inet.report.configuration.util;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.InvalidTypeException;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.model.validator.client.ValidationResult;

import java.io.Serializable;
import java.util.List;

/**
 * Validator that checks a value against a list of client validators of a property.
 *
 * @param <T> the attribute type
 */
public class ClientListValidator<T extends Serializable> implements Validator {

    private final List<ClientValidator<T>> clientValidators;

    private final ConfigProperty<T> property;

    /**
     * Constructor.
     *
     * @param clientValidators List of validator to check
     * @param property The property to check with the validators
     */
    public ClientListValidator(List<ClientValidator<T>> clientValidators, ConfigProperty<T> property) {
        this.clientValidators = clientValidators;
        this.property = property;
    }

    /**
     * Checks if the value is valid for the specified property
     *
     * @param text the value to check
     * @return the message to display, or null if the value is valid
     */
    @Override
    public String isValid(String text) {
        // Without a validator list every text passes, and the property value is left untouched.
        if (clientValidators == null) {
            return null;
        }
        try {
            // The text is stored in the shared property before checking, so a later validator sees
            // it; a type error returns its message without running any validator.
            property.setStringValue(text);
        } catch (InvalidTypeException e) {
            return MsgAdmin.getInstance().getMsg(e.getErrorMessageKey());
        }
        // Validators run in list order and the first non-null result wins, so only one message is
        // ever shown.
        for (ClientValidator<T> validator : clientValidators) {
            ValidationResult result = validator.check(property);
            if (result != null) {
                return MsgAdmin.getInstance().getMsg(result.getMessageKey(), result.getParams());
            }
        }
        return null;
    }
}
