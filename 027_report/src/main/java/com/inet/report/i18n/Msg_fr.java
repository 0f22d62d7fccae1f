/*
 * Supplies French texts for boolean words, page navigation, prompt form labels and quarter and
 * week captions. It also puts a FormulaLang_fr object under the FormulaLang key.
 */
package com.inet.report.i18n;

/**
 * French error messages for the Report classes.
 * 
 * @see Msg#Msg()
 * @see Excp
 */
public class Msg_fr extends Msg{
public Msg_fr(){}

private final static Object[][] messageTable7 = {

	{"FormulaLang",new FormulaLang_fr()},    														

	{"True", "Vrai"},{"False", "Faux"}, { "T", "V" }, { "F", "F" }, 
	{"Yes", "Oui"},{"No", "Non"}, { "Y", "O" }, { "N", "N" },
	{"Next Page", "Page Suivante"},
	{"Last Page", "Dernière page"},
	{"Previous Page", "Page Précédente"},
	{"First Page", "Première Page"},
	{"Page", "Page"},
	{"CTTotalText", "Total"},
	{"LegendTotalText", "Total: "},
	{"PageOf", "Page {0} de {1}"},

	{"submit", "Soumettre"},
	{"remove", "Supprimer"},
	{"insert", "Insérer"},
	{"date", "Date (YYYY.MM.DD)"},
	{"time", "Heure (HH:mm:ss)"},
	{"from", "De"},
	{"to", "À"},
	{"includeValue", "Inclure valeur"},

	{"1stQuarterOfYear", "1er trimestre {0}"},
	{"2ndQuarterOfYear", "2e trimestre {0}"},
	{"3rdQuarterOfYear", "3e trimestre {0}"},
	{"4thQuarterOfYear", "4e trimestre {0}"},
	{"CalendarWeekOfYear", "Semaine {0}, {1}"},
	{"FromDateToDate", "{0} à {1}"},

};

/**
 * Falls back to a plain Msg parent, set on the first call when none exists. The returned table is
 * the shared static array.
 */
public Object[][] getContents(){
    if(parent==null)
         parent=new Msg();
    
    return messageTable7;
}

}
