/*
 * Italian resource table returned by getContents after it ensures a default LanguageResources
 * parent exists. It pairs each key with an Italian String for boolean words, page labels, totals,
 * form captions and date patterns. No formula object appears among the rows, unlike the Spanish
 * and French tables.
 */
package com.inet.report.i18n;

/**
 * Italian messages.
 */

public class LanguageResources_it extends LanguageResources {
   /**
    * Italian table. It has no "FormulaLang" entry, so the formula language comes from the default
    * LanguageResources parent.
    */
   public Object[][] getContents() {
      // Only a null parent is replaced, so the check makes the assignment happen once per
      // instance.
      if(parent == null) {
         parent = new LanguageResources();
      }
      return italianContents;
   }
   /**
    * Quarter names are spelled out as words, and each keeps one {0} slot. FromDateToDate joins two
    * values, so {0} and {1} as A and B give A fino a B.
    */
   @SuppressWarnings("java:S1192")
   private static final Object[][] italianContents = {
      { "True",                     "Vero"    },
      { "False",                    "Falso"   },
      { "T",                        "V"    },
      { "F",                        "F"    },
      { "Yes",                      "Si"   },
      { "No",                       "No"   },
      { "Y",                        "S"    },
      { "N",                        "N"    },
      { "Next Page",                "Prossima Pagina" },
      { "Last Page",                "Ultima Pagina"   },
      { "Previous Page",            "Pagina Precedente" },
      { "First Page",               "Prima Pagina"    },
      { "Page",                     "Pagina"     },
      { "CTTotalText",              "Totale" },
      { "LegendTotalText",          "Totale: " },
      { "PageOf",                   "Pagina {0} di {1}" },
      { "submit", "Sottoporre" },
      { "remove", "Rimuovere" },
      { "insert", "Inserire" },
      { "date", "Data (YYYY.MM.DD)" },
      { "time", "Ora (HH:mm:ss)" },
      { "from", "Da" },
      { "to", "Fino a" },
      { "includeValue", "Includere valore" },
      { "1stQuarterOfYear", "Primo Trimestre {0}"},
      { "2ndQuarterOfYear", "Secondo Trimestre {0}"},
      { "3rdQuarterOfYear", "Terzo Trimestre {0}"},
      { "4thQuarterOfYear", "Quarto Trimestre {0}"},
      { "CalendarWeekOfYear", "Settimana {0}, {1}" },
      { "FromDateToDate", "{0} fino a {1}" }
   };
}
