/*
 * Holds mutable format positions; start and end indexes begin at -1.
 */
package com.inet.report;

public final class FormatState {
    int startIndex = -1;
    boolean enabled = true;
    int count;
    int rowIndex;
    int columnIndex;
    int pageIndex;
    int lastIndex;
    int endIndex = -1;
}
