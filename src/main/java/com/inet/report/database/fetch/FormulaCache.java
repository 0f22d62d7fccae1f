/*
 * Keeps one parsed formula tree with its source text so a formula field can get that tree back
 * instead of a fresh parse.
 */
package com.inet.report.database.fetch;

import com.inet.report.FormulaField;
import com.inet.report.formula.Evaluable;

import java.util.Objects;

public class FormulaCache {
    
    private Evaluable formulaTree;

    private String formulaText;

    public void saveFormula( FormulaField formula ) {
        // Only the first saved formula is kept until the cache is cleared.
        if ( formulaTree == null ) {
            formulaTree = formula.getFormulaTree();
            formulaText = formula.getFormula();
        }
    }
    
    public void restoreFormula( FormulaField formula ) {
        if ( formulaTree != null && formula != null ) {
            // The tree is reused only if the text is unchanged; otherwise both the cache and the
            // field's tree are cleared.
            if ( Objects.equals( formulaText, formula.getFormula() ) ) {
                formula.resetReferences();
                formula.setFormulaTree( formulaTree );
                formula.setReferences();
            } else {
                formulaTree = null;
                formula.setFormulaTree( null );
            }
        }
    }
    
    public boolean hasSavedFormula() {
        return formulaTree != null;
    }
}
