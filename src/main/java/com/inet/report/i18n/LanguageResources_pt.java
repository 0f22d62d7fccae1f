/*
 * Portuguese resource table: getContents sets up a default LanguageResources parent once and
 * returns a static array of key and String value rows. The rows hold boolean words, page
 * navigation, totals, form captions, and quarter, week and range patterns.
 */
package com.inet.report.i18n;

/**
 * Portuguese table. It has no "FormulaLang" entry, so formulas use the default LanguageResources parent's
 * language.
 */
public class LanguageResources_pt extends LanguageResources {
   /**
    * Returns the same static array on every call; only the first call with no parent creates one.
    */
   public Object[][] getContents()
   {
      if(parent == null) {
         parent = new LanguageResources();
      }
      return portugueseContents;
   }
   /**
    * Some rows are split across lines, but each is still one key followed by one value. Values
    * with accents such as Não are written directly, so the source encoding must match.
    * FromDateToDate with A and B reads A para B.
    */
   @SuppressWarnings("java:S1192")
   private static final Object[][] portugueseContents = {
      { "True", "Verdadeiro" },
      { "False", "Falso" },
      { "T", "V" },
      { "F", "F" },
      { "Yes", "Sim" },
      { "No", "Não" },
      { "Y", "S" },
      { "N", "N" },

      { "Next Page", "Próxima Página" },
      { "Last Page", "Última Página" },
      { "Previous Page", "Página Anterior" },
      { "First Page", "Primeira Página" },
      { "Page", "Página" },
      { "CTTotalText", "Total" },
      { "LegendTotalText", "Total: " },
      { "PageOf", "Página {0} de {1}" },

      {"submit", "Submeter"
      },
      {"remove", "Remover"
      },
      {"insert", "Inserir"
      },
      {"date", "Data (YYYY.MM.DD)"
      },
      {"time", "Hora (HH:mm:ss)"
      },
      {"from", "De"
      },
      {"to", "Para"
      },
      {
         "includeValue", "Incluir valor"
      },
      {
         "1stQuarterOfYear", "1º Trimestre {0}"},
      {"2ndQuarterOfYear", "2º Trimestre {0}"},
      {"3rdQuarterOfYear", "3º Trimestre {0}"},
      {"4thQuarterOfYear", "4º Trimestre {0}"},
      {"CalendarWeekOfYear", "Semana {0}, {1}"
      },
      {"FromDateToDate", "{0} para {1}"
      }
};
}
