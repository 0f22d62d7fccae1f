/*
 * Draws a horizontal separator: an optional title at the left, followed by an etched rule of two
 * one-pixel lines that runs to the right edge. Its size comes only from the title's font metrics,
 * or a fixed 2-pixel height without a title. The title color and font come from the UIManager's
 * TitledBorder entries.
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
 * A tiny class to render a spacer with title Simular to a Titled Border
 * with an EtchedBorder on top and no side surrounding.
 */
public final class Spacer extends JComponent {

    private Color titleColor = UIManager.getColor("TitledBorder.titleColor");
    private String title;

    public Spacer() {
        this(null);
    }


    public Spacer(String title) {
        this.title = title;
        setFont( UIManager.getFont("TitledBorder.font") );
    }


    @Override
    public Dimension getPreferredSize() {
        // Preferred equals minimum, so a layout only gives extra width when it stretches the
        // component; the rule then extends to the full width.
        return getMinimumSize();
    }


    @Override
    public Dimension getMinimumSize() {
        if (title != null) {
            FontMetrics fm = getFontMetrics( getFont() );
            return new Dimension( fm.stringWidth( title ), fm.getHeight());
        } else {
            return new Dimension(0, 2);
        }
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int startdelta = 0;
        int heightdelta = 0;
        if (title != null) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor( titleColor );
            g.drawString( title, 0, fm.getAscent() );
            // The rule starts 5 px after the title and sits at half the font height plus one; e.g.
            // font height 16 puts the lines at y=9 and y=10.
            startdelta = (int) fm.getStringBounds( title, g ).getWidth() + 5;
            heightdelta = fm.getHeight() / 2 + 1;
        }
        
        // A highlight line one pixel below the shadow line gives the etched look; without a title
        // the lines sit at y=0 and y=1, matching the 2-pixel minimum height.
        g.setColor( SystemColor.controlLtHighlight );
        g.drawLine(startdelta, heightdelta + 1, getSize().width, heightdelta + 1);
        g.setColor( SystemColor.controlShadow );
        g.drawLine(startdelta, heightdelta, getSize().width, heightdelta);
    }
}
