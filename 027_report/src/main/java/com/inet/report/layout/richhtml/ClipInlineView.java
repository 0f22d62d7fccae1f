/*
 * Wraps an InlineView and forwards most View calls to it, but gates painting by the clip. A leaf
 * view paints in full at most once. When the clip cuts a leaf view vertically, it either paints
 * without marking itself done or records its top y as a pending limit, which getBreakLimit reports
 * through SpanProvider. The constructor feeds the view's text into the document's
 * RichHtmlStyleSheet, and setParent installs a TextLayoutGlyphPainter on the wrapped view, so font
 * choice and glyph measurement both run through classes of this package.
 */
package com.inet.report.layout.richhtml;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

final class ClipInlineView extends InlineView implements SpanProvider {
   /**
    * The wrapped view. Every override except setGlyphPainter forwards to it, so these methods do
    * not report the wrapper's own inherited InlineView state.
    */
   private final InlineView delegate;
   /**
    * Set once a leaf view has been painted with its full height inside the clip; from then on
    * paint does nothing and getBreakLimit reports no limit.
    */
   private boolean painted;
   /**
    * Top y of the view, recorded when the clip cut it off and it was not painted;
    * Integer.MAX_VALUE means no pending limit.
    */
   private int pendingLimit = Integer.MAX_VALUE;

   /**
    * The delegate must be assigned before getText, getStartOffset and getEndOffset run, because
    * those are forwarded to it. The style sheet must be a RichHtmlStyleSheet or the cast throws
    * ClassCastException. Because the text is appended here, the accumulated text grows with every
    * wrapper created, in creation order.
    */
   ClipInlineView(InlineView view) {
      super(view.getElement());
      this.delegate = view;
      String text = this.getText(this.getStartOffset(), this.getEndOffset()).toString();
      HTMLDocument document = (HTMLDocument)this.getDocument();
      StyleSheet styleSheet = document.getStyleSheet();
      ((RichHtmlStyleSheet)styleSheet).appendText(text);
   }

   /**
    * A leaf view (no children) reports Integer.MAX_VALUE once painted, otherwise the pending top y
    * recorded by paint; a view with children defers to HtmlViewFactory.computeMinLimit on the
    * wrapped view. For example, a leaf at y 100 that the clip cut off while the panel was painting
    * returns 100 until it is painted in full.
    */
   public final int getBreakLimit() {
      int viewCount;
      return (viewCount = this.getViewCount()) == 0?(this.painted?Integer.MAX_VALUE:this.pendingLimit):HtmlViewFactory.computeMinLimit(this.delegate);
   }

   /**
    * The allocation must be a Rectangle or the cast fails. A zero width or height paints nothing
    * and leaves the state unchanged.
    */
   public final void paint(Graphics graphics, Shape allocation) {
      if(!this.painted) {
         Rectangle bounds;
         if((bounds = (Rectangle)allocation).width == 0 || bounds.height == 0) {
            return;
         }

         Rectangle clipBounds = graphics.getClipBounds();
         int viewCount;
         // The containment test uses the clip's own x and width, so only the vertical extent
         // decides: a view from y 100 to 120 lies inside a clip from y 90 to 130 but not inside
         // one from y 0 to 110. A panel that reports isGrown skips this test and paints the view
         // in full.
         if((viewCount = this.getViewCount()) == 0) {
            // only partially visible: paint later or remember where the clip cut the view
            if(!clipBounds.contains(clipBounds.x, bounds.y, clipBounds.width, bounds.height) && !((RichHtmlPanel)this.getContainer()).isGrown()) {
               // When the panel reports it is not painting and the clip starts at or below the
               // view top, the visible part is drawn but painted stays false, so a later pass can
               // still draw it fully; otherwise the top y is kept as the limit.
               if(!((RichHtmlPanel)this.getContainer()).isPainting() && clipBounds.y >= bounds.y) {
                  this.delegate.paint(graphics, allocation);
                  this.pendingLimit = Integer.MAX_VALUE;
               } else {
                  this.pendingLimit = bounds.y;
               }

               return;
            }

            // Fully inside vertically, so the view is drawn, marked done, and any pending limit is
            // cleared.
            this.delegate.paint(graphics, allocation);
            this.painted = true;
            this.pendingLimit = Integer.MAX_VALUE;
         } else {
            // A view with children is drawn on every call and never marked painted.
            this.delegate.paint(graphics, allocation);
         }
      }

   }

   public final void append(View view) {
      this.delegate.append(view);
   }

   /**
    * A wrapped view that does not break returns itself, and then this wrapper is returned so its
    * clip state is kept; a real fragment is passed to HtmlViewFactory.wrapView.
    */
   public final View breakView(int axis, int offset, float pos, float length) {
      View broken;
      return (broken = this.delegate.breakView(axis, offset, pos, length)) == this.delegate?this:HtmlViewFactory.wrapView(broken);
   }

   public final void changedUpdate(DocumentEvent event, Shape allocation, ViewFactory factory) {
      this.delegate.changedUpdate(event, allocation, factory);
   }

   /**
    * Fragments also go through HtmlViewFactory.wrapView rather than being returned unwrapped.
    */
   public final View createFragment(int start, int end) {
      return HtmlViewFactory.wrapView(this.delegate.createFragment(start, end));
   }

   public final boolean equals(Object other) {
      return this.delegate.equals(other);
   }

   public final float getAlignment(int axis) {
      return this.delegate.getAlignment(axis);
   }

   public final AttributeSet getAttributes() {
      return this.delegate.getAttributes();
   }

   public final Color getBackground() {
      return this.delegate.getBackground();
   }

   public final int getBreakWeight(int axis, float pos, float length) {
      return this.delegate.getBreakWeight(axis, pos, length);
   }

   public final Shape getChildAllocation(int index, Shape allocation) {
      return this.delegate.getChildAllocation(index, allocation);
   }

   public final Container getContainer() {
      return this.delegate.getContainer();
   }

   public final int getEndOffset() {
      return this.delegate.getEndOffset();
   }

   public final Font getFont() {
      return this.delegate.getFont();
   }

   public final Color getForeground() {
      return this.delegate.getForeground();
   }

   public final GlyphView.GlyphPainter getGlyphPainter() {
      return this.delegate.getGlyphPainter();
   }

   public final Graphics getGraphics() {
      return this.delegate.getGraphics();
   }

   public final float getMaximumSpan(int axis) {
      return this.delegate.getMaximumSpan(axis);
   }

   public final float getMinimumSpan(int axis) {
      return this.delegate.getMinimumSpan(axis);
   }

   public final int getNextVisualPositionFrom(int pos, Position.Bias bias, Shape allocation, int direction, Position.Bias[] biasReturn) throws BadLocationException {
      return this.delegate.getNextVisualPositionFrom(pos, bias, allocation, direction, biasReturn);
   }

   public final View getParent() {
      return this.delegate.getParent();
   }

   public final float getPartialSpan(int start, int end) {
      return this.delegate.getPartialSpan(start, end);
   }

   public final float getPreferredSpan(int axis) {
      return this.delegate.getPreferredSpan(axis);
   }

   public final int getResizeWeight(int axis) {
      return this.delegate.getResizeWeight(axis);
   }

   public final int getStartOffset() {
      return this.delegate.getStartOffset();
   }

   public final float getTabbedSpan(float x, TabExpander expander) {
      return this.delegate.getTabbedSpan(x, expander);
   }

   public final TabExpander getTabExpander() {
      return this.delegate.getTabExpander();
   }

   public final Segment getText(int start, int end) {
      return this.delegate.getText(start, end);
   }

   public final String getToolTipText(float x, float y, Shape allocation) {
      return this.delegate.getToolTipText(x, y, allocation);
   }

   public final View getView(int index) {
      return this.delegate.getView(index);
   }

   public final int getViewCount() {
      return this.delegate.getViewCount();
   }

   public final ViewFactory getViewFactory() {
      return this.delegate.getViewFactory();
   }

   public final int getViewIndex(float x, float y, Shape allocation) {
      return this.delegate.getViewIndex(x, y, allocation);
   }

   public final int getViewIndex(int pos, Position.Bias bias) {
      return this.delegate.getViewIndex(pos, bias);
   }

   /**
    * Gives the same hash as the wrapped view, in line with equals, which also compares through it.
    */
   public final int hashCode() {
      return this.delegate.hashCode();
   }

   public final void insert(int offset, View view) {
      this.delegate.insert(offset, view);
   }

   public final void insertUpdate(DocumentEvent event, Shape allocation, ViewFactory factory) {
      this.delegate.insertUpdate(event, allocation, factory);
   }

   public final boolean isStrikeThrough() {
      return this.delegate.isStrikeThrough();
   }

   public final boolean isSubscript() {
      return this.delegate.isSubscript();
   }

   public final boolean isSuperscript() {
      return this.delegate.isSuperscript();
   }

   public final boolean isUnderline() {
      return this.delegate.isUnderline();
   }

   public final boolean isVisible() {
      return this.delegate.isVisible();
   }

   public final Shape modelToView(int start, Position.Bias startBias, int end, Position.Bias endBias, Shape allocation) throws BadLocationException {
      return this.delegate.modelToView(start, startBias, end, endBias, allocation);
   }

   public final Shape modelToView(int pos, Shape allocation, Position.Bias bias) throws BadLocationException {
      return this.delegate.modelToView(pos, allocation, bias);
   }

   public final Shape modelToView(int pos, Shape allocation) throws BadLocationException {
      return this.delegate.modelToView(pos, allocation);
   }

   public final void preferenceChanged(View child, boolean width, boolean height) {
      this.delegate.preferenceChanged(child, width, height);
   }

   public final void remove(int index) {
      this.delegate.remove(index);
   }

   public final void removeAll() {
      this.delegate.removeAll();
   }

   public final void removeUpdate(DocumentEvent event, Shape allocation, ViewFactory factory) {
      this.delegate.removeUpdate(event, allocation, factory);
   }

   public final void replace(int offset, int length, View[] views) {
      this.delegate.replace(offset, length, views);
   }

   /**
    * Ignores painters set from outside, so the TextLayoutGlyphPainter that setParent installs on
    * the wrapped view stays in effect.
    */
   public final void setGlyphPainter(GlyphView.GlyphPainter painter) {
   }

   /**
    * The parent is set first. The new painter snapshots the wrapped view's text and font when it
    * is constructed, so a fresh painter is built on each parent change.
    */
   public final void setParent(View parent) {
      this.delegate.setParent(parent);
      this.delegate.setGlyphPainter(new TextLayoutGlyphPainter(this.delegate));
   }

   public final void setSize(float width, float height) {
      this.delegate.setSize(width, height);
   }

   public final int viewToModel(float x, float y, Shape allocation, Position.Bias[] biasReturn) {
      return this.delegate.viewToModel(x, y, allocation, biasReturn);
   }

   public final int viewToModel(float x, float y, Shape allocation) {
      return this.delegate.viewToModel(x, y, allocation);
   }
}
