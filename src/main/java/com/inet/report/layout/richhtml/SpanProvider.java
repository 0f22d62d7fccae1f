/*
 * Lets a view report a break limit; ClipInlineView gives a y position or Integer.MAX_VALUE.
 */
package com.inet.report.layout.richhtml;

public interface SpanProvider {
   int getBreakLimit();
}
