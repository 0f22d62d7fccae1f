/*
 * Supplies Czech texts for boolean words, page navigation, prompt form labels, and quarter and
 * week captions, with {0} and {1} as placeholders for the values filled in.
 */
package com.inet.report.i18n;

/**
 * Czech error messages for the Report classes.
 * 
 * @see Msg#Msg()
 * @see Excp
 */
public class Msg_cs extends Msg {
public Msg_cs(){}

    private static final Object[][] messageTable3 = {

                {"True", "Správně"},
                {"False", "Špatně"},
                { "T", "S" },
                { "F", "Š" },
                {"Yes", "Ano"},
                {"No", "Ne"},
                { "Y", "A" },
                { "N", "N" },
                {"Next Page", "Následující strana"},
                {"Last Page", "Poslední strana"},
                {"Previous Page", "Předchozí První strana"},
                {"First Page", "První strana"},
                {"Page", "Strana"},
                {"CTTotalText", "Total"},
                {"LegendTotalText", "Total: "},
                {"PageOf", "Strana {0} z {1}"},

				{"submit", "Předat"},
				{"remove", "Odstranit"},
				{"insert", "Vložit"},
				{"date", "Datum (YYYY.MM.DD)"},
				{"time", "Čas (HH:mm:ss)"},
				{"from", "Od"},
				{"to", "Do"},
				{"includeValue", "P\r9idat hodnotu"},

				{"1stQuarterOfYear", "1. čtvrtletí {0}"},
				{"2ndQuarterOfYear", "2. čtvrtletí {0}"},
				{"3rdQuarterOfYear", "3. čtvrtletí {0}"},
				{"4thQuarterOfYear", "4. čtvrtletí {0}"},
				{"CalendarWeekOfYear", "Týden {0}, {1}"},
				{"FromDateToDate", "{0} do  {1}"},

    };

/**
 * Links a plain Msg as parent on the first call, so keys missing from this table, such as the
 * error texts and FormulaLang, resolve there. Later calls return the same static table.
 */
public Object[][] getContents(){
    if(parent==null)
    	parent=new Msg();
    
    return messageTable3;
}

}
