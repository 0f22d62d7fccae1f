/*
 * A formula leaf that stands for a fixed default value of one type code: it evaluates to a zero or
 * empty value of that type, reports the code as its value type, has no children or references, and
 * renders as a marker token in SQL.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.ReportException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ConstantFormula2 extends FormulaNode {

      /**
       * Type code given at construction; it selects the value eval returns and the name used in
       * toSql.
       */
      private final int valueType;
      
      public ConstantFormula2(int valueType) {
        super( null );
        this.valueType =  valueType;
    }

    /**
     * Returns a zero value of the configured type: false, 0, zero currency, or epoch time, date or
     * timestamp, or an empty string; any other type code gets null.
     */
    public Object eval(EvalContext context) throws ReportException {               
        switch(valueType){
        case 8: return Boolean.FALSE;
        case 6: return new Double(0);
        case 7: return new FormulaCurrency(0.0);
        case 10: return new Time(0);
        case 15: return new Timestamp(0);
        case 9: return new Date(0);
        case 11: return "";        
        }        
        return null;
    }

    /**
     * Reports the stored code without looking at the context.
     */
    public int getValueType(EvalContext context) throws ReportException {        
        return valueType;
    }

    public void checkContext(EvalContext context, int valueType) throws ReportException {}

    /**
     * Always 0, as the value depends on no data.
     */
    public int getEvaluateTime(EvalContext context) throws ReportException {
        return 0;
    }

    /**
     * Already a constant, so optimizing returns the same node.
     */
    public Formula optimize(EvalContext context) throws ReportException {
        return this;
    }
    
    public String toSql(EvalContext context, Database dbSupport, boolean simpleToSQL, boolean keepFieldCodes)
            throws ReportException {        
        // Produces a marker of the form "#NAME CONSTANT#", with the upper-cased type name from
        // FormulaTypeNames, instead of real SQL.
        return "#" + FormulaTypeNames.getTypeName(valueType).toUpperCase() + " CONSTANT#";
    }
    
    public void setReferencing(EvalContext context) throws ReportException {}

    /**
     * null, not an empty array, signals that no references exist.
     */
    public FormulaReference[] getReferences() {
        return null;
    }

}
