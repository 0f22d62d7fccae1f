/*
 * Sets up a formula engine whose row and group data comes from a GroupedRowAccess supplied by the
 * caller, which getReportInfo returns. Both constructors pass the report's formula context, its
 * error collector and a new function parser to the base engine.
 */
package com.inet.report;

import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.ReportFormulaEngine;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.parser.FunctionParser;

/**
 * A formula engine to evaluate free formulas. These formulas do not belong to a predefined place in the report.
 */
public class FormulaEvaluation extends ReportFormulaEngine implements FormulaContext
{
   private GroupedRowAccess context;

   public FormulaEvaluation( GroupedRowAccess context, ReportContext<?> report, FormulaField field )
   {
      // The default attribute and current field come from the given formula field.
      super( report.getFormulaContext(), report, (AstErrors)report.getFormulaContext().getAstErrors(),
             new FunctionParser( report.getFormulaContext() ), field.getDefaultAttribute(), field.getCurrentField() );

      this.context = context;
   }

   public FormulaEvaluation( GroupedRowAccess context, ReportContext<?> report, Field f, Object defaultAttr )
   {
      // The caller passes the default attribute and current field directly.
      super( report.getFormulaContext(), report, (AstErrors)report.getFormulaContext().getAstErrors(),
             new FunctionParser( report.getFormulaContext() ), defaultAttr, f );

      this.context = context;
   }

   @Override
   public GroupedRowAccess getReportInfo()
   {
      return context;
   }
}
