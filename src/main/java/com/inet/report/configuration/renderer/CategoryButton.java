/*
 * Draws a configuration category as a fixed-size button with its icon above its label, and paints
 * its own pressed, hover and focus states. The button listens to its own mouse events to keep the
 * hover and pressed flags, and each change repaints. Paint reads those flags together with the
 * model's armed state. The fill and outline colours are derived from the background, so they are
 * recomputed whenever setBackground runs.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.configuration.util.GUIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button which represents a category.
 * 
 */
public class CategoryButton extends JButton implements MouseListener
{

    /**
     * Client property key for the category of the button
     */
    public static final String CATEGORY_KEY = "CATEGORY_KEY";

    /**
     * Set and cleared only by this button's own mouseEntered/mouseExited and
     * mousePressed/mouseReleased handlers.
     */
    private boolean hover = false;
    private boolean pressed = false;

    /**
     * Both are derived from the background in setBackground and stay null until that override
     * first runs.
     */
    private Color hoverColor;
    private Color pressedColor;

    /**
     * Creates a new CategoryButton
     * @param category the category which this button represents
     */
    public CategoryButton(ConfigCategory category)
    {
        super(category.getLabel());
        setName(category.getKey());
        setToolTipText(category.getDescription());
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setOpaque(false);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setIconInternal(category);
        // Re-applying the current background runs the override below, which fills hoverColor and
        // pressedColor; without this call paint would use null colours.
        setBackground(getBackground());
        addMouseListener(this);
    }

    private void setIconInternal(ConfigCategory category)
    {
        setIcon(GUIUtils.getIconForUrl(category.getIcon()));
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getPreferredSize()
    {
        // Fixed at 110 by 70 whatever the label length or icon size, so every category tile gets
        // the same size.
        return new Dimension(110, 70);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        hoverColor = GUIUtils.getContrastColor(0.2f, bg);
        pressedColor = GUIUtils.getContrastColor(0.03f, bg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint(Graphics g)
    {
        // A null model counts as not armed. Armed also covers a key press on the focused button,
        // which the mouse flags do not track.
        boolean armed = getModel() == null ? false : getModel().isArmed();
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // pressed button is filled
        if (pressed || armed)
        {
            g.setColor(pressedColor);
            // Width and height minus one keep the right and bottom edges inside the component;
            // both corner arcs are 10 pixels.
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        // children of button must be painted after the background
        super.paint(g);
        // hover rectangle with rounded rect
        if (hover || armed)
        {
            g.setColor(hoverColor);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        // dashed rectangle if the button has focus
        if (hasFocus())
        {
            g.setColor(hoverColor);
            // Dashes of 4 with gaps of 3, drawn 2 pixels inside the hover outline so the two never
            // overlap.
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4, 3}, 0f));
            g.drawRoundRect(2, 2, getWidth() - 5, getHeight() - 5, 10, 10);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setUI(ButtonUI ui)
    {
        // Ignores the UI it is given and always installs the basic one, so a look-and-feel update
        // still ends with BasicButtonUI under this custom painting.
        super.setUI(BasicButtonUI.createUI(this));
    }

    /**
     * {@inheritDoc}
     */
    public void mouseClicked(MouseEvent e)
    {
        // nothing to do here, we don't have to react on this event.
    }

    /**
     * {@inheritDoc}
     */
    public void mouseEntered(MouseEvent e)
    {
        hover = true;
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void mouseExited(MouseEvent e)
    {
        hover = false;
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void mousePressed(MouseEvent e)
    {
        pressed = true;
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent e)
    {
        pressed = false;
        repaint();
    }
}
