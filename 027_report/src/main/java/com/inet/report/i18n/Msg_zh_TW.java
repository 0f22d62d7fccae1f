/*
 * Supplies translations for the zh_TW locale under the same keys as Msg_zh, including its own
 * formula-language object. Unlike the other tables, its parent is Msg_zh rather than Msg.
 */
package com.inet.report.i18n;

public class Msg_zh_TW extends Msg {

    private final static Object[][] contents = new Object[][] {
        {"True",                    "\u771F"},
        {"False",                    "\u507D"},
        {"T",                        "\u771F"},
        {"F",                        "\u507D"},
        {"Yes",                        "\u662F"},
        {"No",                        "\u5426"},
        {"Y",                        "\u662F"},
        {"N",                        "\u5426"},
        {"PageOf",                    "\u7B2C {0} \u9801 \u5171 {1} \u9801" },
        {"CTTotalText",                "\u5408\u8A08"},
        {"LegendTotalText",            "\u7E3D\u8A08: "},
        {"Next Page",                "\u4E0B\u4E00\u9801"},
        {"Last Page",                "\u6700\u5F8C\u4E00\u9801"},
        {"Previous Page",            "\u4E0A\u4E00\u9801"},
        {"First Page",                "\u7B2C\u4E00\u9801"},
        {"Page",                    "\u9801"},
        {"FormulaLang", new FormulaLang_zh_TW()}

};

/**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        // Keys missing here resolve through Msg_zh first. Msg_zh sets its own Msg parent when its
        // table is read, which gives a two-level fallback chain.
        if( parent == null) {
            parent = new Msg_zh();
        }
        return contents;
    }
    
}
