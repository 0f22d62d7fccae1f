/*
 * Scores a ScanTable: calculate evaluates it, and getScore returns the stored result.
 */
package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;

import javax.annotation.Nonnull;

public interface TableScorer
{
  @Nonnull
  TableScorer copy();

  double getScore();

  void calculate( @Nonnull ScanTable table );
}
