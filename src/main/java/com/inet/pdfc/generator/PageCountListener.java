/*
 * A data listener that is also told the page counts of the left and right documents.
 */
package com.inet.pdfc.generator;

public interface PageCountListener extends DataGeneratorListener {
  void onPagesCounted( int left, int right );
}
