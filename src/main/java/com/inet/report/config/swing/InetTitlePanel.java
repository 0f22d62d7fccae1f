/*
 * Builds a dialog header with a bold title, a wrapped description and an icon on the right, laid
 * out by GridBagLayout over a gradient panel. Every constructor goes through the int constructor,
 * which fixes the description width before buildLayout creates the labels; the setters only change
 * those labels, and setDescription also sizes the description label from that width.
 */
package com.inet.report.config.swing;

import com.inet.lib.swing.LaF;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InetTitlePanel extends JPanel {
  
  private ColorGradientPanel gradientPanel;
  private JLabel titleLabel;
  private JLabel descriptionLabel;
  private JLabel iconLabel;
  private int descriptionWidth;

  public InetTitlePanel() {
    this(-1);
  }
  
  public InetTitlePanel(String title, String description, Icon icon){
    this(-1);
    setTitle(title);
    setDescription(description);
    setIcon(icon);
  }
  
  public InetTitlePanel( int descriptionWidth ) {
    super( new BorderLayout() );
    setDescriptionWidth(descriptionWidth);
    buildLayout();
  }
  
  private void setDescriptionWidth(int descriptionWidth) {
    // Zero or negative widths, including the -1 passed by the other constructors, fall back to 250
    // pixels.
    this.descriptionWidth = descriptionWidth < 1 ? 250 : descriptionWidth;
  }

  private void buildLayout() {
    // The start point is pulled in from the west edge to 170 pixels before the east edge, so the
    // panel stays white until then; e.g. width 500 blends from x 330 to x 500.
    gradientPanel = ColorGradientPanel.createLimitedBorderGradientPanel(Color.white, LaF.getGradientColor(), ColorGradientPanel.WEST, ColorGradientPanel.EAST, ColorGradientPanel.EAST, 170);
    titleLabel = new JLabel();
    descriptionLabel = new JLabel();
    iconLabel = new JLabel();

    setBackground( Color.white );
    add( gradientPanel, BorderLayout.CENTER );
    gradientPanel.setLayout( new GridBagLayout() );

    titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD ) );
    descriptionLabel.setVerticalAlignment( SwingConstants.TOP );
    gradientPanel.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 2 ), 0, 0 ) );
    gradientPanel.add( descriptionLabel, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 20, 5, 5 ), 0, 0 ) );
    gradientPanel.add( iconLabel, new GridBagConstraints( 1, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    gradientPanel.setBorder( LaF.getBorder( 1 ) );
  }

  public void setTitle(String text) {
    titleLabel.setText( text );
  }

  public void setIcon(Icon icon) {
    iconLabel.setIcon( icon );
  }
  
  public void setDescription(String text) {
    descriptionLabel.setText("<html><div style=\'width=" + descriptionWidth + "\' width=\'" + descriptionWidth + "\'>" + text + "</div></html>");
    
    // Measures the text once wrapped at the fixed width and once as a single plain line; equal
    // heights mean it needs no wrapping.
    Dimension d1 = descriptionLabel.getUI().getPreferredSize( descriptionLabel );
    
    descriptionLabel.setText( text );
    Dimension d2 = descriptionLabel.getUI().getPreferredSize( descriptionLabel );
    if (d2.height == d1.height) { // the text fits in one line, so the plain size is enough
        descriptionLabel.setPreferredSize( d2 );
    } else {
        descriptionLabel.setPreferredSize( d1 );
        // Setting the minimum size as well keeps GridBagLayout from shrinking the wrapped text
        // below its measured height.
        descriptionLabel.setMinimumSize( d1 );
    }
    descriptionLabel.setText("<html>" + text + "</html>");
  }
  
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // The height is always 65 pixels whatever the description needs; only the width comes from the
    // layout.
    d.setSize( d.getWidth(), 65 );
    return d;
  }
}
