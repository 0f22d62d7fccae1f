package com.inet.report.formula.debug;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.userfunctions.UserFunction;

/**
 * You can use this class to set up an independent formula parser and runner independent from any report field. This class
 * will have all parameters to configure the new formula on hand.
 *
 */
public class FormulaContext
{

    private String formula;

    private int formulaType;

    private int nullType;

    private Object defaultAttribute;

    private Field currentField;

    private IFormulaData sourceObject;

    /**
     * Creates a context from the given field that you need to use when creating a new formula outside of a report. All
     * parameters of a formula field are required for correct formula evaluation. The created context uses the formula type
     * from the formula field.
     *
     * @param sourceObject the source field where to take the formula text and parameters from
     * @param defaultAttribute the default attribute for the formula
     * @param currentField the current field for the formula
     */
    public FormulaContext( FormulaField sourceObject, Object defaultAttribute, Field currentField )
    {
        this.formula = sourceObject.getFormula();
        if( this.formula != null ) {
            // Each CRLF becomes one LF, so parser positions refer to the normalized text. A null
            // formula text stays null.
            this.formula = this.formula.replace( "\r\n", "\n" );
        }
        this.formulaType = sourceObject.getFormulaType();
        this.nullType = sourceObject.getNullBehavior();
        this.defaultAttribute = defaultAttribute;
        this.currentField = currentField;
        this.sourceObject = sourceObject;
    }

    /**
     * Creates a context from the given function.
     *
     * @param function the function with the formula text and parameters
     */
    public FormulaContext( UserFunction function )
    {
        // Function text is used as stored, without CRLF normalization. Formula type and null
        // behavior are 0, with no default attribute or current field.
        this.formula = function.getFormula();
        this.formulaType = 0;
        this.nullType = 0;
        this.defaultAttribute = null;
        this.currentField = null;
        this.sourceObject = function;
    }

    /**
     * @return the formula
     */
    public String getFormula()
    {
        return formula;
    }

    /**
     * @return true if this is a basic syntax formula.
     */
    public boolean isBasic()
    {
        // Any syntax value other than 1002 gives false.
        return sourceObject.getSyntax() == 1002;
    }

    /**
     * @return the formulaType
     */
    public int getFormulaType()
    {
        return formulaType;
    }

    /**
     * @return the nullType
     */
    public int getNullType()
    {
        return nullType;
    }

    /**
     * @return the defaultAttribute
     */
    public Object getDefaultAttribute()
    {
        return defaultAttribute;
    }

    /**
     * @return the currentField
     */
    public Field getCurrentField()
    {
        return currentField;
    }

    /**
     * @return the formula source
     */
    public IFormulaData getSource()
    {
        return sourceObject;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return sourceObject.getName();
    }
}
