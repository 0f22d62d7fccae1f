package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * ConfigProperty for a currency
 */
@JsonData
public class CurrencyConfigProperty extends ConfigProperty
{

    /**
     * Stored as given; the constructor does not check whether it is an ISO 4217 code or a plain
     * symbol.
     */
    private @Nonnull String symbol;

    /**
     * @param sortid              see ConfigProperty
     * @param key                see ConfigProperty
     * @param label       see ConfigProperty
     * @param value       see ConfigProperty
     * @param tooltip     see ConfigProperty
     * @param symbol      currency as ISO4217 three digits (USD,EUR,...) or  as simple symbol ($,€,...)
     * @param placeholder see ConfigProperty
     */
    public CurrencyConfigProperty( int sortid, @Nonnull String key, String label, Object value, String tooltip,
                                   @Nonnull String symbol, String placeholder )
    {
        // The type name passed up is fixed, so every currency property reports the type
        // "CurrencyFloatNumber"; the symbol is kept separately and only travels with the property.
        super( sortid, key, "CurrencyFloatNumber", label, value, tooltip, placeholder );
        this.symbol = symbol;
    }

    /**
     * Get currency as ISO4217 three digits (USD,EUR,...) or  as simple symbol ($,€,...)
     * @return symobl
     */
    public String getSymbol()
    {
        return symbol;
    }
}
