/*
 * PositionState that also holds an HtmlFieldView content and the offsets startOffset2 and
 * endOffset2.
 */
package com.inet.report.layout.richhtml;

import com.inet.report.PositionState;

final class StyleRunRecord extends PositionState {
   int startOffset2;
   HtmlFieldView content;
   int endOffset2;
}
