package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Currency;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Abstract field definition for currency values.
 */
public abstract class CurrencyUserFieldDefinition extends DoubleUserFieldDefinition {

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param prio as order priority of a field
     */
    public CurrencyUserFieldDefinition(String groupKey, UserField<Double> userField, int prio) {
        super(groupKey, userField, "fieldtype_currency", prio);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CurrencyFieldValue getFieldValue(UserAccount userAccount) {

        Double value = null;

        if (userAccount != null) {
            UserField<Double> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            value = userAccount.getValue(field);
        } else {
            value = getDefaultValue();
        }

        // Language comes from the client thread, country from the server default, so the symbol
        // matches the currency picked by getCurrency.
        Locale loc =
            new Locale(ClientLocale.getThreadLocale().getLanguage(), Locale.getDefault().getCountry());

        // A null value is passed on as is; the preview flag below hides it.
        CurrencyFieldValue fieldValue = new CurrencyFieldValue(value, getCurrency().getSymbol(loc));
        fieldValue.setVisibleInPreview(value != null);
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }

    /**
     * Returns the currency from current default locale.
     * 
     * @return the in default locale set currency, never null
     */
    @Nonnull
    public static Currency getCurrency() {

        // Uses the server default locale, not the client's, so every client sees the same
        // currency.
        Locale defaultLocale = Locale.getDefault();
        Currency selectedCurrency = null;
        try {
            // Throws IllegalArgumentException for a locale without a supported country, for
            // example one with only a language.
            selectedCurrency = Currency.getInstance(defaultLocale);
        } catch (IllegalArgumentException ex) {
            LogManager.getApplicationLogger().debug("Cannot load correct currency for locale "+defaultLocale.toString());
        }
        // Falls back to US dollars, so the method never returns null.
        if (selectedCurrency == null) {
            return Currency.getInstance(Locale.US);
        }
        return selectedCurrency;
    }
}
