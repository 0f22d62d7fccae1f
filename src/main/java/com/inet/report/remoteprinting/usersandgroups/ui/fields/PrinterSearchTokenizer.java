/*
 * Turns a printer field value into search tokens, so that the printer field's search tag can find
 * groups by the printers they enable.
 */
package com.inet.report.remoteprinting.usersandgroups.ui.fields;

import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Search tokenizer for the enabled printers of a printer field value
 *
 */
public class PrinterSearchTokenizer implements SearchTokenizer {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Set<String> tokens(@Nullable Object value, int tokenizerPreference) {
        if (value instanceof PrinterFieldValueData) {
            Set<String> tokens = new HashSet<String>();
            PrinterFieldValueData privileges = (PrinterFieldValueData)value;
            // Unrestricted values give no tokens, even if their list holds names.
            if (privileges.isRestrictPrinter()) {
                for (String printer : privileges.getEnabledPrinter()) {
                    tokens.add(printer);
                    // The full name is kept as one token next to the text tokenizer's pieces of
                    // it, and the set drops any duplicates.
                    tokens.addAll(TextSearchTokenizer.DEFAULT.tokens(printer, tokenizerPreference));
                }
            }
            return tokens;
        }
        // Null or any other type gives an empty set rather than null, keeping the @Nonnull
        // contract.
        return Collections.emptySet();
    }
}
