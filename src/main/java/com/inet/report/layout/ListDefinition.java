/*
 * Plain data for one list: offset range, text, spacing, font and first/last runs.
 */
package com.inet.report.layout;

public class ListDefinition {
  int startOffset;
  int endOffset;
  String text;
  int lineSpacing = 240;
  ElementContainer firstRun;
  ElementContainer lastRun;

  boolean wrapped = false;
  String fontName;
  int fontSize;
}
