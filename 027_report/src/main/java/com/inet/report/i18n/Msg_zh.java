/*
 * Supplies Chinese translations, written as Unicode escapes, for boolean words, totals and page
 * navigation, plus a formula-language object. getContents hands out the static table and sets a
 * base Msg parent on the first call.
 */
package com.inet.report.i18n;

public class Msg_zh extends Msg {

    /**
     * Values are typed as Object, so the FormulaLang entry can hold an instance instead of a
     * string. That instance is built once when the class loads and is shared by all lookups.
     */
    private final static Object[][] contents = new Object[][] {
        {"True",                    "\u771F"},
        {"False",                    "\u4F2A"},
        {"T",                        "\u771F"},
        {"F",                        "\u4F2A"},
        {"Yes",                        "\u662F"},
        {"No",                        "\u5426"},
        {"Y",                        "\u662F"},
        {"N",                        "\u5426"},
        {"PageOf",                    "\u7B2C {0} \u9875 \u5171 {1} \u9875" },
        {"CTTotalText",                "\u5408\u8BA1"},
        {"LegendTotalText",            "\u603B\u8BA1: "},
        {"Next Page",                "\u4E0B\u4E00\u9875"},
        {"Last Page",                "\u6700\u540E\u4E00\u9875"},
        {"Previous Page",            "\u4E0A\u4E00\u9875"},
        {"First Page",                "\u7B2C\u4E00\u9875"},
        {"Page",                    "\u9875"},

        {"FormulaLang", new FormulaLang_zh()}
};

/**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        if( parent == null) {
            parent = new Msg();
        }
        return contents;
    }

}
