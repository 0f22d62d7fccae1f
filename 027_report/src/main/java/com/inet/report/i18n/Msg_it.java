/*
 * Supplies Italian translations as key/value pairs for boolean words, page navigation, prompt
 * fields and quarter, week and date-range labels. getContents returns the static table and makes
 * sure a base Msg parent exists for any key the table lacks.
 */
package com.inet.report.i18n;

/**
 * This object contains the Italian messages.
 *
 */
public class Msg_it extends Msg {

    /**
     * Built once when the class loads and shared by every instance. Placeholders such as {0} and
     * {1} are filled by position, so PageOf with 3 and 10 reads Pagina 3 di 10.
     */
    private final static Object[][] contents = new Object[][] {
        {"True", "Vero"},
        {"False", "Falso"},
        {"T", "V"},
        {"F", "F"},
        {"Yes", "Si"},
        {"No", "No"},
        {"Y", "S"},
        {"N", "N"},
        {"Next Page", "Prossima Pagina"},
        {"Last Page", "Ultima Pagina"},
        {"Previous Page", "Pagina Precedente"},
        {"First Page", "Prima Pagina"},
        {"Page", "Pagina"},
        {"CTTotalText", "Totale"},
        {"LegendTotalText", "Totale: "},
        {"PageOf", "Pagina {0} di {1}"},

        {"submit", "Sottoporre"},
        {"remove", "Rimuovere"},
        {"insert", "Inserire"},
        {"date", "Data (YYYY.MM.DD)"},
        {"time", "Ora (HH:mm:ss)"},
        {"from", "Da"},
        {"to", "Fino a"},
        {"includeValue", "Includere valore"},

        {"1stQuarterOfYear", "Primo Trimestre {0}"},
        {"2ndQuarterOfYear", "Secondo Trimestre {0}"},
        {"3rdQuarterOfYear", "Terzo Trimestre {0}"},
        {"4thQuarterOfYear", "Quarto Trimestre {0}"},
        {"CalendarWeekOfYear", "Settimana {0}, {1}"},
        {"FromDateToDate", "{0} fino a {1}"},
};

    /**
     * Returns the language values.
     *
     * @return the language values.
     */
    public Object[][] getContents() {
        // The parent is created lazily on the first read, so later calls reuse the same Msg
        // instance.
        if( parent == null) {
            parent = new Msg();
        }
        return contents;
    }
}
