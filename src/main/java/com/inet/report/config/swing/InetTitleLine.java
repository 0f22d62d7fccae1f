/*
 * Builds a section heading row: a bold label laid over a half-border gradient panel that fills the
 * row's center.
 */
package com.inet.report.config.swing;

import com.inet.lib.swing.LaF;
import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InetTitleLine extends JPanel {

  private JLabel label;

  public InetTitleLine( String title ) {
    setLayout( new BorderLayout() );
    // The gradient runs from the look-and-feel color at the east edge toward this panel's
    // background; because WEST is both the end side and the extended side, the end point moves a
    // full width past the west edge, e.g. width 200 gives x 200 to x -200.
    ColorGradientPanel cgp = ColorGradientPanel.createHalfBorderGradientPanel( LaF.getGradientColor(), getBackground(), ColorGradientPanel.EAST, ColorGradientPanel.WEST, ColorGradientPanel.WEST );
    add( cgp, BorderLayout.CENTER );
    cgp.setLayout( new BorderLayout() );
    label = new JLabel( title );
    label.setFont( label.getFont().deriveFont( Font.BOLD  ) );
    cgp.add( label, BorderLayout.CENTER );
  }

  public InetTitleLine( String title, int indent ) {
    setLayout( new BorderLayout() );
    ColorGradientPanel cgp = ColorGradientPanel.createHalfBorderGradientPanel( LaF.getGradientColor(), getBackground(), ColorGradientPanel.EAST, ColorGradientPanel.WEST, ColorGradientPanel.WEST );
    add( cgp, BorderLayout.CENTER );
    cgp.setLayout( new BorderLayout() );
    label = new JLabel( title );
    label.setFont( label.getFont().deriveFont( Font.BOLD ) );
    label.setBorder( BorderFactory.createEmptyBorder( 0, indent, 0, 0 ) );
    cgp.add( label, BorderLayout.CENTER );
  }
  
  public void setText(String text) {
      label.setText(text);
  }
}
