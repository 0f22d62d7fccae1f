/*
 * Draws an optional title in the look-and-feel's titled-border colour, followed by an etched
 * two-pixel line that runs from just past the title to the right edge. The preferred size equals
 * the minimum size: the title's text width and font height, or 0 by 2 when there is no title.
 */
package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A component displaying a line with title.
 */
public final class TitleSeparator extends JComponent{
  private Color titleColor = UIManager.getColor("TitledBorder.titleColor");
  private String title;

  /**
   * Creates a TitleSeparator with no title.
   */
  public TitleSeparator() {
    this(null);
  }

  /**
   * Creates a TitleSeparator with given title.
   */
  public TitleSeparator(String title) {
    this.title = title;
    setFont(UIManager.getFont("TitledBorder.font"));
  }

  @Override
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  @Override
  public Dimension getMinimumSize() {
    if (title != null) {
      FontMetrics fontMetrics = getFontMetrics(getFont());
      return new Dimension(fontMetrics.stringWidth(title), fontMetrics.getHeight());
    } else {
      return new Dimension(0, 2);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int titleWidth = 0;
    int y = 0;
    if (title != null) {
      FontMetrics fontMetrics = g.getFontMetrics();
      g.setColor(titleColor);
      g.drawString(title, 0, fontMetrics.getAscent());
      // The line starts 5 pixels after the measured title width, leaving a gap after the text.
      titleWidth = (int) fontMetrics.getStringBounds(title, g).getWidth() + 5;
      // This centres the line on the text; for example, a font height of 16 gives y = 9, so the
      // highlight row is 10.
      y = fontMetrics.getHeight() / 2 + 1;
    }
    g.setColor(SystemColor.controlLtHighlight);
    // The highlight sits one pixel below the shadow line to give the etched look.
    g.drawLine(titleWidth, y + 1, getSize().width, y + 1);
    g.setColor(SystemColor.controlShadow);
    g.drawLine(titleWidth, y, getSize().width, y);
  }
}
