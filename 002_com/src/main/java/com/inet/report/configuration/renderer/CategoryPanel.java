/*
 * Shows one configuration category as a fixed-size, button-like tile with the category label under
 * its icon and the description as tooltip. Clicks are handled by the ActionListener attached
 * through the normal JButton API. The mouse listener registered on itself only tracks the hover
 * and press flags, which paint reads to draw a rounded fill and border whose colours are derived
 * whenever the background is set.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.configuration.util.SwingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A Panel that can displays a category. It's displayed like a button.
 */
public class CategoryPanel extends JButton implements MouseListener{

    /**
     * Set and cleared only by the mouse callbacks below. Each change triggers a repaint so the
     * tile reacts at once.
     */
    private boolean hovered = false;
    private boolean pressed = false;

    /**
     * Recomputed on every setBackground call from the new background, with a 0.2 brightness step
     * for the border and 0.03 for the fill.
     */
    private Color borderColor;
    private Color fillColor;

    /**
     *
     * @param category : {@link ConfigCategory} whose 'name' is displayed as the text of the underlying button and the 'icon' set to the button icon.
     *
     */
    public CategoryPanel( ConfigCategory category) {
        super(category.getLabel());
        setName(category.getKey());
        setToolTipText(category.getDescription());
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setOpaque(false);

        setVerticalTextPosition(JButton.BOTTOM);
        setHorizontalTextPosition(JButton.CENTER);
        applyIcon(category);
        // Passes the current background back through the override so both derived colours exist
        // before the first paint.
        setBackground(getBackground());
        addMouseListener(this);
    }

    private void applyIcon( ConfigCategory category ) {
        setIcon(SwingUtils.loadImage(category.getIcon()));
    }

    @Override
    public Dimension getPreferredSize() {
        // Fixed 110 by 70 pixels regardless of label length, so tiles line up evenly in a flowing
        // layout.
        return new Dimension(110, 70);
    }

    @Override
    public void setBackground( Color bg ) {
        super.setBackground(bg);
        borderColor = SwingUtils.adjustBrightness(0.2f, bg);
        fillColor = SwingUtils.adjustBrightness(0.03f, bg);
    }

    @Override
    public void paint( Graphics g ) {
        // An armed model also counts as pressed, which covers presses that do not come through
        // this mouse listener.
        boolean isPressed = getModel() == null ? false : getModel().isArmed();
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if( pressed || isPressed ) {
            g.setColor( fillColor );
            g.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 10, 10 );
        }
        // Drawn after the fill so that the icon and text end up on top of it.
        super.paint( g );

        // Draw Border
        if( hovered || isPressed) {
            g.setColor( borderColor );
            g.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 10, 10 );
        }

        // Draw Focus
        if( hasFocus() ) {
            g.setColor( borderColor );
            // Dashed focus ring, 4 pixels on and 3 off, inset 2 pixels inside the hover border.
            g2d.setStroke( new BasicStroke( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{4, 3}, 0.0f ) );
            g.drawRoundRect( 2, 2, getWidth() - 5, getHeight() - 5, 10, 10 );
        }
    }

    @Override
    public void setUI( ButtonUI ui ) {
        // The requested UI is ignored and a basic button UI is always installed.
        super.setUI( BasicButtonUI.createUI( this ) );
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
        // ignore
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        hovered = true;
        repaint();
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        hovered = false;
        repaint();
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        pressed = true;
        repaint();
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
        pressed = false;
        repaint();
    }
}
