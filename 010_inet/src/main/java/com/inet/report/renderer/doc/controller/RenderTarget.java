/*
 * Declares, with no implementation, the calls a renderer makes to hand laid-out report content to
 * an output: cells, rows, spans, lines, charts, images, graphics parts, text and subreports. It
 * also declares begin/finish pairs for layouts and pages and a push/pop pair for operation stacks.
 * Subclasses decide how each call is turned into output.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.layout.LayoutElement;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.RenderItem;
import com.inet.report.renderer.doc.DocStyle;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Abstract target that receives the rendered content.
 */
abstract class RenderTarget {

  /**
   * Receives an OperationStack, whose searches run backwards from the end and skip closed groups;
   * the argument must not be null.
   */
  abstract void pushOperation( @Nonnull OperationStack operations );

  abstract void popOperation();

  abstract void addElement( RenderElementRef ref );

  abstract void appendElement( RenderElementRef ref );

  abstract void finishPage();

  abstract void finishLayout();

  abstract void drawCell( RenderCell renderCell, int yOffset );

  abstract void drawCellRange( RenderCell renderCell, int yOffset, int endRow );

  abstract void drawSpan( int fromY, int toY, int height );

  abstract void flush();

  abstract void drawRow( RenderCell renderCell, int row );

  abstract void drawLineElement( int absX1, int absY1, int absX2, int absY2, AbstractLineElement abstractLineElement,
          boolean ignorePrintAtBottoms );

  /**
   * Of the three line methods, only this one declares ReportException.
   */
  abstract void drawAbstractLine( @Nonnull LineElementEntry entry, int x, int y, int width, int height,
          @Nonnull AbstractLineElement line )
          throws ReportException;

  abstract void drawLine( int absX, int absY, int width, int height, @Nonnull Line line, boolean ignorePrintAtBottoms );

  abstract void drawSubreport( Subreport subreport );

  abstract void skipHeight( int nextStartY );

  abstract void endTable();

  /**
   * Both layout methods take a start y and a LayoutContext and return an int; both may throw
   * ReportException.
   */
  abstract int layoutBlock( RenderContext renderContext, int y, LayoutContext layoutContext ) throws ReportException;

  abstract int layoutElement( RenderItem<? extends Element> element, int y, LayoutContext layoutContext )
          throws ReportException;

  abstract void drawChart( @Nonnull LayoutElement castedElement, int x, int y, int height );

  /**
   * Receives the image both as an Image and as bytes with an output format, plus the original and
   * converted bounds, the style, tooltip and hyperlink.
   */
  abstract void drawImage( Image image, byte[] imageBytes, String outputFormat, HashMap<String, byte[]> bitmaps,
          Rectangle imageBounds, Rectangle convertedBounds, DocStyle elementStyle, String toolTip, String hyperlink );

  /**
   * Unlike the draw methods it returns a RenderPart, which matches the parameter type of
   * addElementPart, where it is passed with its element and offset.
   */
  abstract RenderPart createGraphicsPart( int x, int y, int width, int height, DocStyle elementStyle,
          BufferedGraphics2D g, String toolTip, String hyperlink );

  abstract void drawText( int x, int y, int width, int height, String text, String hyperlink );

  abstract void addElementPart( @Nonnull RenderPart bitmapPart, @Nonnull Element obj, int offset );

  abstract void beginLayout();

  abstract void beginPage();
}
