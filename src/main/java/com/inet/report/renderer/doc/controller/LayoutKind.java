package com.inet.report.renderer.doc.controller;

/**
 * Defines the type of {@link Operation Operations}. The type corresponds to a specific Sink.
 */
enum LayoutKind {

  /**
   * Each constant selects the sink the executor casts the layout to; PaintedLayout and Marker have
   * no case there.
   */
  DocumentWriter,

  Layout,

  FixedLayout,

  StyledLayout,

  PaintedLayout,

  EditableLayout,

  ValueLayout,

  HtmlLayout,

  TableLayout,

  Marker;
}
