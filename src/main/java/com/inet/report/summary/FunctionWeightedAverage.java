/*
 * Averages Number values weighted by their Number weights as sum(value*weight)/sum(weight); a pair
 * with a non-number on either side is skipped.
 */
package com.inet.report.summary;

/**
 * The function to support the weightedAverageConstant.
 *
 *
 */
public class FunctionWeightedAverage extends Function {

   private double weightedSum = 0;

   private double weightSum = 0;

   private int count = 0;

   @Override
   void addValue(Object value, Object weight) {
      if (!(value instanceof Number) || !(weight instanceof Number)) {
         return;
      }
      double c = ((Number) value).doubleValue();
      double w = ((Number) weight).doubleValue();
      weightedSum += (c * w);
      weightSum += w;
      count++;
   }

   @Override
   Object getCurrentValue() {
      if (count == 0) {
         return Double.valueOf(0);
      }
      // No pair yet gives 0.0, while weights that sum to zero give null. Example: 10 with weight 1
      // and 20 with weight 3 give 70/4 = 17.5.
      return weightSum == 0 ? null : Double.valueOf(weightedSum / weightSum);
   }

   @Override
   void reset() {
      count = 0;
      weightedSum = weightSum = 0;
   }

   @Override
   Object getFormulaDefault() {
      return Long.valueOf(0);
   }
}
