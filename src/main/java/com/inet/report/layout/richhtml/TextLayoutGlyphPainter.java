/*
 * Measures, paints and hit-tests a GlyphView's text with one TextLayout built from the view's text
 * and font, using an identity transform with antialiasing and fractional metrics. Document offsets
 * are made relative by subtracting the view's start offset before they reach the layout, and
 * results are shifted back the same way. Spans and caret x come from TextLayout caret info.
 * Painting draws the whole string and clips it for partial ranges, and getPainter builds a new
 * painter over a sub-range.
 */
package com.inet.report.layout.richhtml;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;

final class TextLayoutGlyphPainter extends GlyphView.GlyphPainter {
   /**
    * Shared by all instances, so measurement does not depend on the Graphics that paints.
    */
   private static final FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
   private final TextLayout layout;
   private final String text;
   private final Font font;

   TextLayoutGlyphPainter(GlyphView view) {
      this(view, view.getStartOffset(), view.getEndOffset());
   }

   /**
    * Text, font and layout are captured once, so later changes to the view do not reach this
    * painter. A TextLayout built from an empty string throws IllegalArgumentException.
    */
   private TextLayoutGlyphPainter(GlyphView view, int start, int end) {
      this.text = view.getText(start, end).toString();
      this.font = view.getFont();
      this.layout = new TextLayout(this.text, this.font, fontRenderContext);
   }

   /**
    * An empty or reversed range yields null instead of a painter over no text.
    */
   public final GlyphView.GlyphPainter getPainter(GlyphView view, int start, int end) {
      return start >= end?null:new TextLayoutGlyphPainter(view, start, end);
   }

   /**
    * The full range uses the layout advance. Otherwise the span is the distance between the
    * leading edge of start and the trailing edge of end - 1, taken as an absolute value so
    * right-to-left text also gives a positive width. For a view starting at 10, start 11 and end
    * 13 measure characters 1 and 2 of the layout.
    */
   public final float getSpan(GlyphView view, int start, int end, TabExpander expander, float x) {
      if(start == view.getStartOffset() && end == view.getEndOffset()) {
         return this.layout.getAdvance();
      } else {
         int viewStart = view.getStartOffset();
         int relativeStart = start - viewStart;
         int relativeEnd = end - viewStart;
         TextHitInfo startHit = TextHitInfo.afterOffset(relativeStart);
         TextHitInfo endHit = TextHitInfo.beforeOffset(relativeEnd);
         float startX;
         float endX;
         return (startX = this.layout.getCaretInfo(startHit)[0]) > (endX = this.layout.getCaretInfo(endHit)[0])?startX - endX:endX - startX;
      }
   }

   public final float getHeight(GlyphView view) {
      return this.layout.getAscent() + this.layout.getDescent() + this.layout.getLeading();
   }

   public final float getAscent(GlyphView view) {
      return this.layout.getAscent();
   }

   public final float getDescent(GlyphView view) {
      return this.layout.getDescent();
   }

   /**
    * A view holding only a newline draws nothing. The baseline sits at the top of the allocation
    * plus ascent plus leading.
    */
   public final void paint(GlyphView view, Graphics graphics, Shape allocation, int start, int end) {
      if(!this.text.equals("\n")) {
         Rectangle2D bounds = allocation.getBounds2D();
         Graphics2D graphics2D = (Graphics2D)graphics;
         float y = (float)bounds.getY() + this.layout.getAscent() + this.layout.getLeading();
         float x = (float)bounds.getX();
         // painting only a part of the text: clip to the requested range
         if(start > view.getStartOffset() || end < view.getEndOffset()) {
            try {
               Shape rangeShape = view.modelToView(start, Position.Bias.Forward, end, Position.Bias.Backward, allocation);
               Shape oldClip = graphics.getClip();
               graphics2D.clip(rangeShape);
               graphics2D.setFont(this.font);
               graphics2D.drawString(this.text, x, y);
               graphics.setClip(oldClip);
               return;
            } catch (BadLocationException e) {
               return;
            }
         }

         graphics2D.setFont(this.font);
         graphics2D.drawString(this.text, x, y);
      }

   }

   /**
    * Returns a rectangle one pixel wide, with the allocation's height, at the caret x. Forward
    * bias hits the leading edge of the character at pos; Backward bias hits the trailing edge of
    * the character before it.
    */
   public final Shape modelToView(GlyphView view, int pos, Position.Bias bias, Shape allocation) throws BadLocationException {
      pos -= view.getStartOffset();
      Rectangle2D bounds = allocation.getBounds2D();
      TextHitInfo hit;
      float[] caretInfo = this.layout.getCaretInfo(hit = bias == Position.Bias.Forward?TextHitInfo.afterOffset(pos):TextHitInfo.beforeOffset(pos));
      bounds.setRect(bounds.getX() + (double)caretInfo[0], bounds.getY(), 1.0D, bounds.getHeight());
      return bounds;
   }

   /**
    * Only x is tested, with y fixed at 0 for the single line. biasReturn needs at least one slot
    * and gets Forward for a leading-edge hit.
    */
   public final int viewToModel(GlyphView view, float x, float y, Shape allocation, Position.Bias[] biasReturn) {
      Rectangle2D bounds = allocation instanceof Rectangle2D?(Rectangle2D)allocation:allocation.getBounds2D();
      TextHitInfo hit = this.layout.hitTestChar(x - (float)bounds.getX(), 0.0F);
      biasReturn[0] = hit.isLeadingEdge()?Position.Bias.Forward:Position.Bias.Backward;
      return hit.getInsertionIndex() + view.getStartOffset();
   }

   /**
    * Returns the character at length pixels from the layout's left edge, or at advance minus
    * length for right-to-left text, shifted by the view's start offset.
    */
   public final int getBoundedPosition(GlyphView view, int start, float x, float length) {
      if(length < 0.0F) {
         throw new IllegalArgumentException("Length must be >= 0.");
      } else {
         TextHitInfo hit;
         if(this.layout.isLeftToRight()) {
            hit = this.layout.hitTestChar(length, 0.0F);
         } else {
            hit = this.layout.hitTestChar(this.layout.getAdvance() - length, 0.0F);
         }

         return view.getStartOffset() + hit.getCharIndex();
      }
   }

   /**
    * Directions are SwingConstants values. NORTH (1) and SOUTH (5) leave pos as it is, EAST (3)
    * and WEST (7) move one visual step, and the diagonals throw. A pos of -1 means the caret is
    * entering the view; a result of -1 means the caret cannot move within this view.
    */
   public final int getNextVisualPositionFrom(GlyphView view, int pos, Position.Bias bias, Shape allocation, int direction, Position.Bias[] biasReturn) throws BadLocationException {
      int startOffset = view.getStartOffset();
      int endOffset = view.getEndOffset();
      char lastChar;
      Segment segment;
      switch(direction) {
      case 1:
      case 5:
         return pos;
      case 2:
      case 4:
      case 6:
      default:
         throw new IllegalArgumentException("Bad direction: " + direction);
      case 3:
         // A view that starts at the document end accepts only an entering caret.
         if(startOffset == ((AbstractDocument)view.getDocument()).getLength()) {
            if(pos == -1) {
               biasReturn[0] = Position.Bias.Forward;
               return startOffset;
            } else {
               return -1;
            }
         } else if(pos == -1) {
            biasReturn[0] = Position.Bias.Forward;
            return startOffset;
         } else {
            TextHitInfo hit;
            if(bias == Position.Bias.Forward) {
               hit = TextHitInfo.afterOffset(pos - startOffset);
            } else {
               hit = TextHitInfo.beforeOffset(pos - startOffset);
            }

            TextHitInfo nextRightHit;
            if((nextRightHit = this.layout.getNextRightHit(hit)) == null) {
               return -1;
            } else {
               int position;
               // Reaching the end offset is refused when the last character is a newline (10), so
               // the caret stays before it; otherwise the end is reported with Backward bias.
               if((position = nextRightHit.getInsertionIndex() + startOffset) == endOffset) {
                  if((lastChar = (segment = view.getText(endOffset - 1, endOffset)).array[segment.offset]) == 10) {
                     return -1;
                  }

                  biasReturn[0] = Position.Bias.Backward;
               } else {
                  biasReturn[0] = Position.Bias.Forward;
               }

               return position;
            }
         }
      case 7:
         TextHitInfo startHit;
         if(startOffset == ((AbstractDocument)view.getDocument()).getLength()) {
            if(pos == -1) {
               biasReturn[0] = Position.Bias.Forward;
               return startOffset;
            } else {
               return -1;
            }
         } else if(pos == -1) {
            // A caret entering from the right lands before a trailing newline, or at the end with
            // Backward bias.
            if((lastChar = (segment = view.getText(endOffset - 1, endOffset)).array[segment.offset]) == 10) {
               biasReturn[0] = Position.Bias.Forward;
               return endOffset - 1;
            } else {
               biasReturn[0] = Position.Bias.Backward;
               return endOffset;
            }
         } else {
            if(bias == Position.Bias.Forward) {
               startHit = TextHitInfo.afterOffset(pos - startOffset);
            } else {
               startHit = TextHitInfo.beforeOffset(pos - startOffset);
            }

            TextHitInfo nextLeftHit;
            if((nextLeftHit = this.layout.getNextLeftHit(startHit)) == null) {
               return -1;
            } else {
               TextHitInfo otherHit;
               int position;
               // The next left hit is turned into its visual other hit before its insertion index
               // is used, and the same end-offset rule as for EAST applies.
               if((position = (otherHit = this.layout.getVisualOtherHit(nextLeftHit)).getInsertionIndex() + startOffset) == endOffset) {
                  if((lastChar = (segment = view.getText(endOffset - 1, endOffset)).array[segment.offset]) == 10) {
                     return -1;
                  }

                  biasReturn[0] = Position.Bias.Backward;
               } else {
                  biasReturn[0] = Position.Bias.Forward;
               }

               return position;
            }
         }
      }
   }
}
