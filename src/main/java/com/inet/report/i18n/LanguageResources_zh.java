package com.inet.report.i18n;

/**
 * Chinese messages implementation.
 */
public class LanguageResources_zh extends LanguageResources {

    /**
     * Load the parent.
     * 
     * @see com.inet.report.i18n.LanguageResources#getContents()
     */
    @Override
    public Object[][] getContents() {
        // The parent is created lazily on the first lookup, so keys missing from this table fall
        // back to the base LanguageResources strings. It is only created once per instance.
        if( parent == null ) {
            parent = new LanguageResources();
        }
        // Only the entries listed here are overridden. Every other key resolves through the parent
        // set above.
        return contents;
    }

    /**
     * Here are the Chinese strings that need to be translated
     */
    private static final Object[][] contents = {
                                                                                           
                                                      { "True", "\u771F"             }, // Chinese for True
                                                      { "False", "\u4F2A"            }, // Chinese for False
                                                      { "T", "\u771F"                }, // lettre for True  (no necessary to translate)
                                                      { "F", "\u4F2A"                }, // lettre for False (no necessary to translate)
                                                      { "Yes", "\u662F"              }, // Chinese for Yes
                                                      { "No", "\u5426"               }, // Chinese for No
                                                      { "Y", "\u662F"                }, // lettre for Yes   (no necessary to translate)
                                                      { "N", "\u5426"                }, // lettre for No    (no necessary to translate)

                                                      { "PageOf", "\u7B2C {0} \u9875 \u5171 {1} \u9875" },

                                                      { "CTTotalText", "\u5408\u8BA1" }, // Chinese for Total
                                                      { "LegendTotalText", "\u603B\u8BA1: " }, // Chinese for Total:
                                                      { "Next Page", "\u4E0B\u4E00\u9875" },
                                                      { "Last Page", "\u6700\u540E\u4E00\u9875" },
                                                      { "Previous Page", "\u4E0A\u4E00\u9875" },
                                                      { "First Page", "\u7B2C\u4E00\u9875" },
                                                      { "Page", "\u9875" },                            // Chinese for Page

                                                      { "FormulaLang", new FormulaLang_zh() }, 
    };
}
