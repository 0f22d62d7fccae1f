package com.inet.jfree.chart.imagemap;

import org.jfree.chart.imagemap.URLTagFragmentGenerator;

/**
 * A URL tag fragment generator that constructs a basic <code>href</code> reference.
 */
public class StandardURLTagFragmentGenerator implements URLTagFragmentGenerator {
    @Override
    public String generateURLFragment(String urlText) {
        // The text is inserted between the quotes as given, with no escaping, so a quote in
        // urlText ends the attribute early.
        return " href=\"" + urlText + "\"";
    }
}
