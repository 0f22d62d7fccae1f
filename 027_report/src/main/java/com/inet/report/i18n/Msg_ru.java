/*
 * Supplies Russian translations for boolean words, yes/no letters, page navigation, the page
 * counter and one export message. Keys it lacks resolve through a base Msg parent that is set on
 * first access.
 */
package com.inet.report.i18n;

public class Msg_ru extends Msg {

    /**
     * The static table is shared by all instances. PageOf keeps positional placeholders, so page 2
     * of 5 puts 2 into {0} and 5 into {1}.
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
        {"Next Page",                "След.стр."},
        {"Last Page",                "Посл.стр."},
        {"Previous Page",            "Пред.стр."},
        {"First Page",                "Перв.стр."},
        {"Page",                    "Стр."},
            {"PageOf",                    "Страница {0} из {1}" },
            {"Unknown export format",            "НеиЗвестный формат экспорта" }
};

/**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        // Creates the parent only once, on the first call.
        if( parent == null) {
            parent = new Msg();
        }
        return contents;
    }

}
