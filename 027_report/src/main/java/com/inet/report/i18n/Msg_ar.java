/*
 * Supplies the Arabic-locale message table, whose values repeat the English keys for boolean
 * words, page navigation, totals and field kinds.
 */
package com.inet.report.i18n;

/**
 * Arabic error messages for the Report classes.
 * 
 * @see Msg#Msg()
 * @see Excp
 */
public class Msg_ar  extends Msg{
public Msg_ar(){}

    private static final Object[][] messageTable2 = {{"True","True"},{"False","False"}, { "T", "T" }, { "F", "F" }, 
    												{"Yes","Yes"},{"No","No"},{ "Y", "Y" }, { "N", "N" },
    												{"Next Page", "Next Page"},
    												{"Last Page", "Last Page"},
    												{"Previous Page", "Previous Page"},
    												{"First Page", "First Page"},
    												{"Page", "Page"},
													{"CTTotalText", "Total"},
													{"LegendTotalText", "Total: "},
													{"PageOf", "Page {0} of {1}"},

													{"SpecifiedOrder", "specified order"},
													{"FormulaField", "formula field"},
													{"PromptField", "prompt field"},
													{"SQLField", "SQL field"},
													{"SummaryField", "summary field"},
													{"SortField", "sort field"},
    };

/**
 * Sets the inherited parent to a new Msg the first time it finds none, so keys absent here, such
 * as the error texts, are looked up there; every call returns the same static table.
 */
public Object[][] getContents(){
    if(parent==null)
    	parent=new Msg();
    
    return messageTable2;
}

}
