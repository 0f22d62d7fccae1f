package com.inet.report.layout.richhtml;

import com.inet.report.ReportContext;
import com.inet.report.pool.FontMetricsPool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import javax.swing.JPanel;

/**
 * Common container that is needed by the HTML view system.
 */
public final class RichHtmlPanel extends JPanel {

   /**
    * All fonts are resolved through this context, so HTML measurement uses the same fonts as the
    * report.
    */
   private final ReportContext context;
   
   private final HtmlToolkit toolkit;
   
   private boolean grown;
   /**
    * The panel starts in painting state and is switched off by endPaint. It is never switched back
    * on.
    */
   private boolean painting = true;
   
   RichHtmlPanel(ReportContext context) {
      this.context = context;
      toolkit = new HtmlToolkit(context);
   }

   /**
    * Marks that the last part of the content is painted.
    */
   final void markGrown() {
      grown = true;
   }
   
   final boolean isGrown() {
      return grown;
   }
   
   /**
    * Marks the end of painting.
    */
   final void endPaint() {
      painting = false;
   }
   
   final boolean isPainting() {
      return painting;
   }
   
   public final FontMetrics getFontMetrics(Font font) {
      // The requested font is replaced by the one the report context finds for name, style and
      // size.
      font = context.findFont(font.getName(), font.getStyle(), font.getSize());
      return FontMetricsPool.getFontMetrics2(font);
   }
   
   public final Toolkit getToolkit() {
      return toolkit;
   }
}
