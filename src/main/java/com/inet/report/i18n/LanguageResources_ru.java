/*
 * Russian resource table: getContents ensures a default LanguageResources parent and returns a
 * smaller static table. It has a FormulaLang_ru formula object, boolean words, abbreviated page
 * labels and a PageOf pattern. It is the only table shown with an Unknown export format key, and
 * it lacks the form caption and date-range keys found in the Spanish table.
 */
package com.inet.report.i18n;

/**
 * Russian messages, diff from default
 *
 */

public class LanguageResources_ru extends LanguageResources {
   /**
    * Russian table. It holds only the texts that differ from the default; the rest comes from the
    * LanguageResources parent.
    */
   public Object[][] getContents() {
      // The default parent is created only when none has been assigned yet.
      if(parent == null) {
         parent = new LanguageResources();
      }
      return russianContents;
   }
   /**
    * Cyrillic values are written as literal characters rather than Unicode escapes, so compiling
    * needs a matching source encoding. In PageOf, {0} and {1} are the page and page count.
    */
   private static final Object[][] russianContents = {
      { "FormulaLang",            new FormulaLang_ru() },

      { "True",                     "Истина"          },
      { "False",                    "Ложь"           },
      { "T",                        "И"             },
      { "F",                        "Л"             },
      { "Yes",                      "Да"             },
      { "No",                       "Нет"            },
      { "Y",                        "Д"             },
      { "N",                        "Н"             },

      { "Next Page",                "След.стр."},
      { "Last Page",                "Посл.стр." },
      { "Previous Page",            "Пред.стр."},
      { "First Page",               "Перв.стр."},
      { "Page",                     "Стр."},
      { "PageOf",                   "Страница {0} из {1}" },

      { "Unknown export format", "НеиЗвестный формат экспорта"}
   };
}
