/*
 * Spanish resource table: getContents gives it a default LanguageResources parent on first use and
 * returns a static table of key and value rows. The values cover boolean words, page navigation
 * labels, totals, form captions and date-range patterns. Most values are Strings, but the
 * FormulaLang row holds a FormulaLang_es object that is built once, when the class is initialised.
 */
package com.inet.report.i18n;

/**
 * Spanish messages.
 * Especially formulaKeywords
 */

public class LanguageResources_es extends LanguageResources {
   /**
    * Spanish table. Keys missing here, such as the error messages, fall back to the default LanguageResources
    * parent.
    */
   public Object[][] getContents() {
      // The parent is assigned only while still null, so later calls keep the first parent instead
      // of replacing it.
      if(parent == null) {
         parent = new LanguageResources();
      }
      return spanishContents;
   }

   /**
    * Literals are written with accents directly in the source, so the file must be compiled with a
    * matching source encoding. The one-letter keys use the first letter of the long form, e.g. Y
    * gives S from Si. In PageOf, {0} and {1} are the current and total page, so 3 and 10 read as
    * Página 3 de 10.
    */
   @SuppressWarnings("java:S1192")
   private static final Object[][] spanishContents = {
      { "FormulaLang",            new FormulaLang_es() },
      { "True",                     "Verdad"       },
      { "False",                    "Falso"        },
      { "T",                        "V"         },
      { "F",                        "F"         },
      { "Yes",                      "Si"        },
      { "No",                       "No"        },
      { "Y",                        "S"         },
      { "N",                        "N"         },
      { "Next Page",                "Página Siguiente"},
      { "Last Page",                "Última Página" },
      { "Previous Page",            "Página Anterior" },
      { "First Page",               "Primera Página"  },
      { "Page",                     "Página"          },
      { "CTTotalText",              "Total" },
      { "LegendTotalText",          "Total: " },
      { "PageOf",                   "Página {0} de {1}" },

      { "submit", "Enviar" },
      { "remove", "Eliminar" },
      { "insert", "Insertar" },
      { "date", "Fecha (YYYY.MM.DD)" },
      { "time", "Hora (HH:mm:ss)" },
      { "from", "Desde" },
      { "to", "Hasta" },
      { "includeValue", "Incluir valor" },

      { "1stQuarterOfYear", "1er Trimestre {0}"},
      { "2ndQuarterOfYear", "2º Trimestre {0}"},
      { "3rdQuarterOfYear", "3er Trimestre {0}" },
      { "4thQuarterOfYear", "4º Trimestre {0}" },
      { "CalendarWeekOfYear", "Semana {0}, {1}" },
      { "FromDateToDate", "{0} hasta {1}" }
   };
}
