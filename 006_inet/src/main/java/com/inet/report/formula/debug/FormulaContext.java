package com.inet.report.formula.debug;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.userfunctions.UserFunction;

/**
 * Wrapper for formula content from different source.
 *
 */
public class FormulaContext {
    private String formula;

    private int formulaType;

    private int nullType;

    private Object defaultAttribute;

    private Field currentField;

    private IFormulaData source;

    /**
     * Initialize the context for the source
     * 
     * @param fm the formula field
     * @param defaultAttribute the default attribute
     * @param currentField the current field
     */
    public FormulaContext( FormulaField fm, Object defaultAttribute, Field currentField ) {
        formula = fm.getFormula();
        // normalize formula text
        if( formula != null ) {
            formula = formula.replace( "\r\n", "\n" );
        }
        formulaType = fm.getFormulaType();
        nullType = fm.getNullBehavior();
        this.defaultAttribute = defaultAttribute;
        this.currentField = currentField;
        this.source = fm;
    }

    /**
     * @param userfunction the user function
     */
    public FormulaContext( UserFunction userfunction ) {
        formula = userfunction.getFormula();
        // User functions have no formula type, null behaviour or field context; 0 is used for both
        // numbers.
        formulaType = 0;
        nullType = 0;
        defaultAttribute = null;
        currentField = null;
        this.source = userfunction;
    }

    /**
     * @return the formula
     */
    public String getFormula() {
        return formula;
    }

    /**
     * @return whether the source uses basic syntax
     */
    public boolean isBasic() {
        // 1002 is compared as the syntax value for basic syntax.
        return source.getSyntax() == 1002;
    }

    /**
     * @return the formulaType
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * @return the nullType
     */
    public int getNullType() {
        return nullType;
    }

    /**
     * @return the defaultAttribute
     */
    public Object getDefaultAttribute() {
        return defaultAttribute;
    }

    /**
     * @return the currentField
     */
    public Field getCurrentField() {
        return currentField;
    }

    /**
     * @return the source
     */
    public IFormulaData getSource() {
        return source;
    }

    /**
     * getName
     * 
     * @return the name of the source element.
     */
    public String getName() {
        return source.getName();
    }

}
