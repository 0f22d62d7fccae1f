/*
 * Sums Number values as a FormulaNumber instead of a double, starting from the first value and
 * returning null until one arrives. In that case SummaryEvaluator falls back to
 * RuntimeConstant.NUMBER0 from getFormulaDefault.
 */
package com.inet.report.summary;

import com.inet.report.formula.ast.RuntimeConstant;
import com.inet.report.formula.number.FormulaNumber;

/**
 * The function to support the sum constant.
 *
 *
 */
public class FunctionSumFixPoint extends Function {

   private FormulaNumber sum;

   private final boolean singleResult;

   /**
    * Constructor.
    * 
    * @param singleResult
    *           avoids unnecessary creation of new instances, the caller must not change the FormulaNumber instances
    */
   public FunctionSumFixPoint(boolean singleResult) {
      this.singleResult = singleResult;
   }

   @Override
   void addValue(Object value, Object weight) {
      if (!(value instanceof Number)) {
         return;
      }
      if (sum == null) {
         if (singleResult) {
            // With singleResult the first FormulaNumber is cloned, so the running sum starts as
            // its own copy rather than the caller's instance before addEqual is applied to it.
            if (value instanceof FormulaNumber) {
               sum = ((FormulaNumber) value).clone();
            } else {
               sum = FormulaNumber.get((Number) value);
            }
         } else {
            sum = FormulaNumber.get((Number) value);
         }
      } else {
         if (singleResult) {
            sum = sum.addEqual((Number) value);
         } else {
            sum = sum.add((Number) value);
         }
      }
   }

   @Override
   Object getCurrentValue() {
      // Returns the live sum object itself, or null before any number was added.
      return sum;
   }

   @Override
   void reset() {
      sum = null;
   }

   @Override
   Object getFormulaDefault() {
      return RuntimeConstant.NUMBER0;
   }
}
