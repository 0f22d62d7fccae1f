/*
 * French resource table: on first call getContents links a default LanguageResources parent, then
 * hands back a static key-to-value table. The table holds boolean words and their single letters,
 * page navigation, totals, form captions, quarter and week patterns, and a FormulaLang row. That
 * row's FormulaLang_fr object is created once with the static array, so every call shares the same
 * instance.
 */
package com.inet.report.i18n;

/**
 * French messages.
 * Especially formulaKeywords
 */

public class LanguageResources_fr extends LanguageResources {
   /**
    * French table. Keys not listed, such as error texts, are resolved by the default LanguageResources parent.
    */
   public Object[][] getContents() {
      // A parent set earlier is kept; only a missing one is created here.
      if(parent == null) {
         parent = new LanguageResources();
      }
      return frenchContents;
   }
   /**
    * Accented literals are stored directly, so the source encoding matters when compiling.
    * CalendarWeekOfYear takes two arguments: {0} and {1} with 12 and 7 give Semaine 12, 7. Each
    * quarter pattern takes one argument, in {0}.
    */
   @SuppressWarnings("java:S1192")
   private static final Object[][] frenchContents = {
      { "FormulaLang",            new FormulaLang_fr() },
      { "True",                     "Vrai"            },
      { "False",                    "Faux"            },
      { "T",                        "V"            },
      { "F",                        "F"            },
      { "Yes",                      "Oui"           },
      { "No",                       "Non"           },
      { "Y",                        "O"            },
      { "N",                        "N"            },
      { "Next Page",                "Page Suivante"},
      { "Last Page",                "Dernière page"},
      { "Previous Page",            "Page Précédente"},
      { "First Page",               "Première Page"  },
      { "Page",                     "Page"          },
      { "CTTotalText",              "Total" },
      { "LegendTotalText",          "Total: " },
      { "PageOf",                   "Page {0} de {1}" },
      { "submit", "Soumettre" },
      { "remove", "Supprimer" },
      { "insert", "Insérer" },
      { "date", "Date (YYYY.MM.DD)" },
      { "time", "Heure (HH:mm:ss)" },
      { "from", "De" },
      { "to", "À" },
      { "includeValue", "Inclure valeur" },
      { "1stQuarterOfYear", "1er trimestre {0}"},
      { "2ndQuarterOfYear", "2e trimestre {0}"},
      { "3rdQuarterOfYear", "3e trimestre {0}"},
      { "4thQuarterOfYear", "4e trimestre {0}"},
      { "CalendarWeekOfYear", "Semaine {0}, {1}" },
      { "FromDateToDate", "{0} à {1}" }
   };
}
