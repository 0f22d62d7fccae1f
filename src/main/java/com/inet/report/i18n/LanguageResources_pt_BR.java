package com.inet.report.i18n;

public class LanguageResources_pt_BR extends LanguageResources {

    /**
     * Only the formula language object is supplied here; it is stored as an object rather than a
     * string.
     */
    private final static Object[][] contents = new Object[][] {
        {"FormulaLang", new FormulaLang_pt_BR()}
};

/**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        // Every other key falls back to the base LanguageResources parent, created on first access.
        if( parent == null) {
            parent = new LanguageResources();
        }
        return contents;
    }

}
