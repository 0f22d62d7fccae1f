package com.inet.report.layout.richhtml;

import com.inet.report.AlignmentHelper;
import com.inet.report.FieldElement;
import com.inet.report.FontPropertyResolver;
import com.inet.report.LayoutHelper;
import com.inet.report.PdfDocument;
import com.inet.report.RDC;
import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;
import com.inet.report.TextProperties;
import com.inet.report.layout.FontDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.StringReader;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Layout helper that takes care for rich HTML rendering.
 */
public final class RichHtmlFieldLayout {

   ////////////////////////////////////////////////////////////////////////////////////
   // static members
   //

   private static final HtmlViewFactory viewFactory = new HtmlViewFactory();


   ////////////////////////////////////////////////////////////////////////////////////
   // member
   //

   /**
    * The editor kit that reads the HTML content.
    */
   private HTMLEditorKit editorKit = new HTMLEditorKit();


   /**
    * Root of the laid-out view tree. It is kept between calculateHeight and paint, and across
    * pages while a layout is pending.
    */
   private HtmlFieldView rootContext;
   /** the full content height in pixel */
   private int contentHeight;
   /**
    * Height in pixel of the slice that the next paint shows. It is set by calculateHeight and can
    * be swapped with the width in paint for rotated text.
    */
   private int visibleHeight;

   /** current y scroll position in pixel; >0 if a part of the content was already printed */
   private int scrollOffset;


   ////////////////////////////////////////////////////////////////////////////////////
   // rich HTML
   //

   /**
    * Create a rich HTML document. The document font information will be taken from the parameter.
    * @param context the report context containing the font information.
    * @param element containing the font and alignment information.
    * @return the document.
    */
   private HTMLDocument createDocument(ReportContext context, FieldElement element) {
      // get report context
      PdfDocument document = context instanceof PdfDocument ? (PdfDocument)context : null;

      // compose base style and add elementKit stylesheet
      StyleSheet styleSheet = new RichHtmlStyleSheet(document);
      // The editor kit's default rules are added after the base sheet, so both sets of rules apply
      // to the document.
      styleSheet.addStyleSheet(editorKit.getStyleSheet());

      // create document
      HTMLDocument htmlDoc = new HTMLDocument(styleSheet);
      // A negative priority makes the document load synchronously, so the content is fully parsed
      // when read returns.
      htmlDoc.setAsynchronousLoadPriority(-1);
      htmlDoc.setPreservesUnknownTags(false);
      // A high token threshold lets the parser put the whole content into the document in large
      // batches.
      htmlDoc.setTokenThreshold(100000);

      // ignore charset directives inside the content
      htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

      // compose CSS attributes for font and alignment
      StringBuffer cssFont = new StringBuffer(128);
      // The body rule carries the element's font, so HTML without its own styles takes the field's
      // formatting.
      cssFont.append("body{font-family:").append(FontPropertyResolver.resolveFontName(context, element));
      // The font size is divided by 15 to turn twips into pixel, e.g. 180 twips becomes 12px.
      // Integer division drops any remainder.
      cssFont.append(";font-size:").append(FontPropertyResolver.resolveFontSize(context, element) / 15).append("px");

      // font color
      int color = FontPropertyResolver.resolveFontColor(context, element);

      // color as hex value
      Color ycolor = RDC.toJavaColor(color);
      // Each channel is written as two hex digits, padding values below 16 with a leading zero,
      // e.g. red 10, green 255, blue 0 gives "#0aff00".
      cssFont.append(";color:#");
      if (ycolor.getRed() < 16) cssFont.append('0');
      cssFont.append(Integer.toHexString(ycolor.getRed()));
      if (ycolor.getGreen() < 16) cssFont.append('0');
      cssFont.append(Integer.toHexString(ycolor.getGreen()));
      if (ycolor.getBlue() < 16) cssFont.append('0');
      cssFont.append(Integer.toHexString(ycolor.getBlue()));

      // style: 1 bold, 2 italic
      int fontStyle = FontPropertyResolver.resolveFontStyle(context, element);
      // Bit 1 is bold and bit 2 is italic. Bits 4 and 8 are handled in getTextDecoration.
      if ((fontStyle & 1) > 0) cssFont.append(";font-weight:bold");
      if ((fontStyle & 2) > 0) cssFont.append(";font-style:italic");
      cssFont.append(";text-decoration:").append(getTextDecoration(fontStyle));

      // alignment
      int alignment = AlignmentHelper.getAlignment(context, element);
      cssFont.append(";text-align:").append(getTextAlign(alignment));

      // add cssFont
      styleSheet.addRule(cssFont.toString());
      return htmlDoc;
   }

   /**
    * Get the text decoration.
    *
    * @param style the style, 4 for underline and 8 for strikethrough
    * @return the text decoration object
    */
   private static Object getTextDecoration(int style) {
      // Both flags can be combined, e.g. style 12 gives " underline line-through". The leading
      // space is harmless inside the CSS value.
      StringBuffer buffer = new StringBuffer();
      if ((style & 4) > 0) buffer.append(" underline");
      if ((style & 8) > 0) buffer.append(" line-through");
      if (buffer.length() > 0) {
         // The buffer is returned as an Object. Appending it to the rule uses its text content.
         return buffer;
      } else {
         return "none";
      }
   }

   /**
    * Get the text align
    * @param alignment the alignment
    * @return the text align object
    */
   private static String getTextAlign(int alignment) {
      String align;
      // Only 2, 3 and 4 have their own mapping. Every other value, including 0 and 1, falls back
      // to left.
      switch (alignment) {
      case 2:
         align = "center";
         break;
      case 3:
         align = "right";
         break;
      case 4:
         align = "justify";
         break;
      default:
         align = "left";
         break;
      }
      return align;
   }

   ////////////////////////////////////////////////////////////////////////////////////
   //  Layout
   //

   /**
    * Calculate the field element height depending on its content and its CanGrow property.
    * On the first call the full content is laid out. If the element was already printed in parts,
    * the stored layout state is used.
    *
    * @param element the field element.
    * @param content the HTML content
    * @param pageHeight  real rest height on page for this element, in twips
    * @param pageWasEmpty if false the height is limited to the element height
    * @param context the report context
    * @return the height to use for the element, in twips
    */
   public final int calculateHeight(FieldElement element, String content, int pageHeight, boolean pageWasEmpty, ReportContext context) {
      // convert twips to pixel
      int remainingHeight = pageHeight / 15;

      // A pending layout means this element was split on an earlier page. The stored state is
      // reused and the HTML is not parsed again.
      if (LayoutHelper.isPendingLayout(element)) {
         // fetch layout state to detect that one element is placed on several pages
         StyleRunRecord fetch = (StyleRunRecord)LayoutHelper.getLayoutState(element);
         // startOffset2 holds the pixel offset where the previous part stopped, and endOffset2
         // holds the full content height. Both are written by paint.
         scrollOffset = fetch.startOffset2;
         rootContext = fetch.content;
         contentHeight = fetch.endOffset2;

      } else {

         // first visit - layout it
         StringReader reader = new StringReader(content);
         HTMLDocument doc = createDocument(context, element);
         try {
            // A read failure is only logged. Layout goes on with whatever the document holds, so a
            // broken input still gets a height.
            editorKit.read(reader, doc, 0);
         } catch (Exception e) {
            if (ReportViewerSupport.isWarningEnabled()) {
               ReportViewerSupport.logError("Exception on reading rich HTML: '" + content + "'");
               ReportViewerSupport.logThrowable(e);
            }
         }

         // create view and parent container
         Element elem = doc.getDefaultRootElement();
         View view = viewFactory.create(elem);
         scrollOffset = 0;
         rootContext = new HtmlFieldView(element, context, view, viewFactory);

         // set absolute view size
         int width = element.getWidth() / 15;
         int rotation = element.getTextRotation();
         // Rotated text, or text on a page that already has content, may not exceed the designed
         // element height.
         if (rotation != 0 || !pageWasEmpty) {
            remainingHeight = Math.min(remainingHeight, element.getHeight() / 15);
         }
         // At 90 or 270 degrees the view is laid out sideways, so width and height are swapped.
         if (rotation % 180 == 0) {
            rootContext.setSize(width, remainingHeight);
         } else {
            rootContext.setSize(remainingHeight, width);
         }
         // first calculation
         contentHeight = (int)rootContext.getPreferredSpan(View.Y_AXIS);

         // adapt to CanGrowCount property
         if (pageWasEmpty && element.getCanGrowCount() > 0) {
            int countLines = element.getCanGrowCount();

            // Font metrics here are in twips, which is why the line product below is divided by
            // 15.
            FontDescriptor fm = context.layoutText(FontPropertyResolver.resolveFontName(context, element), 0, FontPropertyResolver.resolveFontSize(context, element), "");
            int minHeight = fm.getAscent() + fm.getDescent() + fm.getLeading();
            // CanGrowCount caps growth at that many lines, e.g. a 240 twip line and 3 lines allow
            // at most 720 / 15 = 48 pixel.
            contentHeight = Math.min(contentHeight, minHeight * countLines / 15);
         }
         // adapt to element height
         int elemHeight = element.getHeight() / 15;
         // The content never reports less than the designed element height.
         if (contentHeight < elemHeight) {
            contentHeight = elemHeight;
         }
      } // end: normal

      // the visible height is the rest of the content, limited by the available height
      visibleHeight = Math.min(contentHeight - scrollOffset, remainingHeight);
      // Only what is left after the already printed offset is returned, capped by the available
      // space. For example, 50 pixel becomes 750 twips.
      return visibleHeight * 15;
   }

   /**
    * Render paragraphs
    *
    * @param element the element to render, only used by methods that access field values
    * @param context the report context
    */
   public final void paint(com.inet.report.Element element, ReportContext context) {
      int rotation = 0;
      if (element instanceof TextProperties) {
         rotation = ((TextProperties)element).getTextRotation();
      }

      // graphics for the visible area
      Graphics2D g = context.getGraphics2(element, visibleHeight * 15);
      // visible width in pixel
      int visibleWidth = element.getWidth() / 15;
      // The view was sized height by width for this rotation, so the clip uses the swapped
      // extents. This also swaps the visibleHeight member used below.
      if (rotation % 180 != 0) {
         int tmp = visibleWidth;
         visibleWidth = visibleHeight;
         visibleHeight = tmp;
      }

      // shift view and snapshot this view
      g.translate(0, -scrollOffset);
      // After the translation, the clip selects the content from scrollOffset down, and that part
      // lands at the top of the graphics.
      g.setClip(0, scrollOffset, visibleWidth, visibleHeight);

      // note into container if the last part of the content is painted
      RichHtmlPanel container = (RichHtmlPanel)rootContext.getContainer();
      // The grown flag is set before the view is painted. Only the part that reaches the content
      // end sets it.
      if (scrollOffset + visibleHeight >= contentHeight) {
         container.markGrown();
      }

      // render full view into graphics
      rootContext.paint(g, new Rectangle(visibleWidth, contentHeight));
      // endPaint is called only after painting, so the panel reports painting during the paint
      // call.
      g.dispose();
      // note end of paint to container
      container.endPaint();

      // calculate a correct break position - be aware that scrollOffset already was added before
      int breakLimit = ((SpanProvider)rootContext.getWrapped()).getBreakLimit();
      // The view's suggested break is used only if it lies inside this slice and the slice is not
      // the last one. For example, with offset 100 and visible 200, a break at 250 is kept and a
      // break at 320 becomes 300.
      if (breakLimit <= scrollOffset || breakLimit > scrollOffset + visibleHeight || scrollOffset + visibleHeight >= contentHeight) {
         breakLimit = scrollOffset + visibleHeight;
      }

      // have we handled everything
      if ((breakLimit < contentHeight) && element.isCanGrow()) {
         // Further parts are only scheduled for CanGrow elements. Otherwise the remaining content
         // is cut off.
         LayoutHelper.setPendingLayout(element, true);
         // create as an empty record so we can add/update it
         StyleRunRecord save = (StyleRunRecord)LayoutHelper.getLayoutState(element);
         // The state record is reused if present. The next calculateHeight starts at breakLimit.
         if (save == null) LayoutHelper.setLayoutState(element, save = new StyleRunRecord());
         save.startOffset2 = breakLimit;
         save.content = rootContext;
         save.endOffset2 = contentHeight;
      } else {
         LayoutHelper.setPendingLayout(element, false);
      }
   }

}
