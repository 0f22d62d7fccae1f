package com.inet.report.i18n;

/**
 * Chinese messages implementation.
 */
public class LanguageResources_zh_TW extends LanguageResources {

    /**
     * Load the parent.
     * 
     * @see com.inet.report.i18n.LanguageResources#getContents()
     */
    @Override
    public Object[][] getContents() {
        // The parent is LanguageResources_zh, not LanguageResources, so the lookup chain is LanguageResources_zh_TW, then LanguageResources_zh, then LanguageResources.
        // Keys missing from both Chinese tables still reach the base strings.
        if( parent == null ) {
            parent = new LanguageResources_zh();
        }
        // This table only overrides entries whose traditional form differs or that need their own
        // FormulaLang. The rest is inherited from LanguageResources_zh.
        return contents;
    }

    /**
     * Here are the Chinese strings that need to be translated
     */
    private static final Object[][] contents = {
                                                                                           
                                                      { "True", "\u771F"             }, // Chinese for True
                                                      { "False", "\u507D"            }, // Chinese for False
                                                      { "T", "\u771F"                }, // lettre for True  (no necessary to translate)
                                                      { "F", "\u507D"                }, // lettre for False (no necessary to translate)
                                                      { "Yes", "\u662F"              }, // Chinese for Yes
                                                      { "No", "\u5426"               }, // Chinese for No
                                                      { "Y", "\u662F"                }, // lettre for Yes   (no necessary to translate)
                                                      { "N", "\u5426"                }, // lettre for No    (no necessary to translate)

                                                      { "PageOf", "\u7B2C {0} \u9801 \u5171 {1} \u9801" },

                                                      { "CTTotalText", "\u5408\u8A08" }, // Chinese for Total
                                                      { "LegendTotalText", "\u7E3D\u8A08: " }, // Chinese for Total:
                                                      { "Next Page", "\u4E0B\u4E00\u9801" },
                                                      { "Last Page", "\u6700\u5F8C\u4E00\u9801" },
                                                      { "Previous Page", "\u4E0A\u4E00\u9801" },
                                                      { "First Page", "\u7B2C\u4E00\u9801" },
                                                      { "Page", "\u9801" },                            // Chinese for Page

                                                      { "FormulaLang", new FormulaLang_zh_TW() }, 
    };
}
