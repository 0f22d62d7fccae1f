package com.inet.report.i18n;

public class LanguageResources_ua extends LanguageResources {

    /**
     * Only PageOf has its own wording here; the boolean and yes/no rows repeat the Russian table.
     */
    private final static Object[][] contents = new Object[][] {
        {"True",                    "Истина"},
        {"False",                    "Ложь"},
        {"T",                        "И"},
        {"F",                        "Л"},
        {"Yes",                        "Да"},
        {"No",                        "Нет"},
        {"Y",                        "Д"},
        {"N",                        "Н"},
            {"PageOf",                    "Сторінка {0} з {1}" }
    };

/**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        // Keys absent here, including the navigation labels, fall back to the base LanguageResources parent.
        if( parent == null) {
            parent = new LanguageResources();
        }
        return contents;
    }

}
