/*
 * Draws one tag as a rounded, gradient-filled label that shows the name and, when more than one
 * resource is involved, a used/total count. In editable mode it adds a close button, which toggles
 * a removed mark instead of deleting anything. The chip keeps its resources and its removed state
 * for TagIndex and TagSelectionPanel to read. Hover and focus change only the painting, and mouse
 * listeners are forwarded to the labels so clicks anywhere on the chip reach the caller.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.lib.swing.LaF;
import com.inet.report.repository.davclient.DavResource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TagChip extends JPanel {

    private String tagName;
    private JLabel countLabel;
    private JLabel tagLabel;
    private int totalCount;
    private JButton closeButton;
    private List resources;
    private boolean editable;
    private boolean removed = false;
    private boolean hovered = false;
    /**
     * Never shown; it only supplies the look and feel's text selection colour, which is used for
     * the focus highlight.
     */
    private JTextField colorField = new JTextField();

    public TagChip(String tagName, List resources, int tagCount, boolean editable) {
        this.setOpaque(false);
        this.tagName = tagName;
        this.resources = resources;
        this.totalCount = tagCount;
        this.editable = editable;

        // Falls back to LaF.jfcBlueDark when the look and feel gives no selection colour.
        if (colorField.getSelectionColor() == null) {
            colorField.setSelectionColor(LaF.jfcBlueDark);
        }

        buildLayout();
    }

    /**
     * The background is painted here before super.paint so the children draw on top of it, and
     * setOpaque(false) stops the panel from filling over it.
     */
    public void paint(Graphics g) {
        final Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // True when the focus owner is inside the chip, such as the close button.
        boolean hasFocus = isAncestorOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());

        Color colorTop = getBackground().brighter();
        Color colorBottom = getBackground();
        Color border = getBackground().darker();

        // When idle, the gradient runs from a brighter top to the plain background with a darker
        // border. Hover alone flips the gradient. Focus switches the border to the selection
        // colour and puts its lightened form at the bottom, or at the top while hovered.
        if (hovered) {
            if (hasFocus) {
                colorBottom = getBackground().brighter();
                colorTop = lightenColor(colorField.getSelectionColor());
                border = colorField.getSelectionColor();
            } else {
                colorBottom = getBackground().brighter();
                colorTop = getBackground();
            }
        } else {
            if (hasFocus) {
                colorBottom = lightenColor(colorField.getSelectionColor());
                border = colorField.getSelectionColor();
            }
        }

        g2d.setPaint(new GradientPaint(0, 0, colorTop, 0, getHeight(), colorBottom));
        // The arc sizes follow the height: at 24 pixels the corners are 16 wide and 24 high, which
        // gives pill-shaped ends.
        g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2 * getHeight() / 3, getHeight());
        g2d.setColor(border);
        g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2 * getHeight() / 3, getHeight());

        super.paint(g);
    }

    /**
     * Caps the width at the parent's visible width minus 10, so a long tag never needs horizontal
     * scrolling. The chip must have a JComponent parent when it is laid out.
     */
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();

        Rectangle visibleSize = ((JComponent)getParent()).getVisibleRect();
        visibleSize.width -= 10;
        if (dim.width > visibleSize.width) {
            dim.width = visibleSize.width;
        }

        return dim;
    }

    private void buildLayout() {
        setLayout(new BorderLayout());
        if (editable) {
            setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 4));
        } else {
            setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        }

        // The count tooltip lists the name of each resource that carries the tag, one per HTML
        // line.
        StringBuilder toolTip = new StringBuilder();
        toolTip.append("<html>");
        for (Iterator resourceIter = resources.iterator(); resourceIter.hasNext();) {
            DavResource res = (DavResource) resourceIter.next();
            toolTip.append(res.getName());
            toolTip.append("<br>");
        }
        toolTip.append("</html>");

        // Its toString returns the tag name, so a listener that reads a label's parent also gets
        // the name for the count label.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0)) {
            public String toString() {
                return tagName;
            }
        };
        buttons.setOpaque(false);

        // mouse listener that updates the hover state when the mouse is entering/exiting the chip or one of its
        // child components
        MouseAdapter chipMouseListener = new MouseAdapter() {

            // This listener is also registered on the children, because moving onto a child sends
            // the chip an exit. The child's enter event then sets hover again.
            public void mouseExited (MouseEvent e) {
                super.mouseExited(e);
                hovered = false;
                repaint();
            }

            public void mouseEntered (MouseEvent e) {
                super.mouseEntered(e);
                hovered = true;
                repaint();
            }

        };

        // focus listener that repaints the chip when the close button gains or loses the focus
        FocusAdapter focusListener = new FocusAdapter() {
            public void focusLost (FocusEvent e) {
                super.focusLost(e);
                repaint();
            }

            public void focusGained (FocusEvent e) {
                super.focusGained(e);
                repaint();
            }
        };


        tagLabel = new JLabel(tagName);
        tagLabel.setToolTipText(tagName);

        // For example, a tag on 2 of 3 resources reads "2/3".
        countLabel = new JLabel(resources.size() + "/" + totalCount );
        countLabel.setToolTipText(toolTip.toString());

        closeButton = new JButton(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/close_16.png")));
        closeButton.setName(tagName);
        closeButton.setRolloverEnabled(true);
        closeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/close_16_hover.png")));
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setPreferredSize(new Dimension(16, 16));
        closeButton.addMouseListener(chipMouseListener);
        closeButton.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Toggles, so a second click undoes the removal, and the icon switches between
                // close and undo.
                removed = !removed;
                if (removed) {
                    closeButton.setIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/undo_16.png")));
                    closeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/undo_16_hover.png")));
                } else {
                    closeButton.setIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/close_16.png")));
                    closeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/close_16_hover.png")));
                }
                repaint();
            }
        } );

        add(tagLabel, BorderLayout.CENTER);

        // The count appears only when more than one resource is involved.
        if (totalCount > 1) {
            buttons.add(new JSeparator(SwingConstants.VERTICAL));
            buttons.add(countLabel);
        }

        if (editable) {
            buttons.add(new JSeparator(SwingConstants.VERTICAL));
            buttons.add(closeButton);
            // Calls super.addMouseListener because the override would add this listener to the
            // labels a second time.
            super.addMouseListener(chipMouseListener);
            tagLabel.addMouseListener(chipMouseListener);
            countLabel.addMouseListener(chipMouseListener);

            closeButton.addFocusListener(focusListener);

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        add(buttons, BorderLayout.EAST);
    }

    public boolean isRemoved() {
        return removed;
    }

    public List getResources() {
        return resources;
    }

    public String toString() {
        return tagName;
    }

    /**
     * Also registers the listener on the labels, which otherwise take the clicks. This needs the
     * labels, so it works only after the constructor has finished.
     */
    public synchronized void addMouseListener(MouseListener mouseListener) {
        super.addMouseListener(mouseListener);
        countLabel.addMouseListener(mouseListener);
        tagLabel.addMouseListener(mouseListener);
    }

    public synchronized void removeMouseListener(MouseListener mouseListener) {
        super.removeMouseListener(mouseListener);
        countLabel.removeMouseListener(mouseListener);
        tagLabel.removeMouseListener(mouseListener);
    }

    /**
     * A removed chip is struck through with a three-pixel grey line at mid-height that stops
     * before the close button. A width of 120 and a 16-pixel button give a line from x 4 to x 96.
     */
    protected void paintComponent (Graphics g) {
        super.paintComponent(g);

        if (removed) {
            int width = getWidth();
            int height = getHeight();

            g.setColor(Color.GRAY);
            int start = 4;
            int end = 4 ;
            if (removed) {
                end = end + closeButton.getWidth() + 4 ;
            }

            g.drawLine(start, height / 2 - 1, width - end, (height / 2) - 1);
            g.drawLine(start, height / 2, width - end, height / 2);
            g.drawLine(start, height / 2 + 1, width - end, (height / 2) + 1);
        }
    }

    /**
     * Divides every channel equal to the largest by highest, adds amt to all three and clamps at
     * 255, so the colour gets lighter while the dominant hue is kept. For example, (51, 102, 204)
     * with 120 and 1.1 gives red 171, green 222, and blue 185 + 120 clamped to 255.
     */
    private static Color shiftColor(Color color, int amt, double highest) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        int highestRGB = Math.max(Math.max(r, g), b);
        double weightR = (r == highestRGB ? highest : 1);
        double weightG = (g == highestRGB ? highest : 1);
        double weightB = (b == highestRGB ? highest : 1);
        weightR = 1.0 / weightR;
        weightG = 1.0 / weightG;
        weightB = 1.0 / weightB;
        r = Math.min((int)(r*weightR) + amt, 255);
        g = Math.min((int)(g*weightG) + amt, 255);
        b = Math.min((int)(b*weightB) + amt, 255);
        return new Color(r, g, b);
    }

    /**
     * Returns null for null.
     */
    public static Color lightenColor(Color color) {
        if (color != null) {
            return shiftColor(color, 120, 1.1);
        }
        return color;
    }

}
