package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Progress bar with two modes:
 * <ul>
 * <li>indeterminate mode for tasks where we do not know the progress</li>
 * <li>determinate mode is a generic progress bar where the user can enter current and maximum values and display them in
 * a few simple formats</li>
 * </ul>
 */
public class ProgressBar2 extends JPanel {

    /**
     * Bar color
     */
    private Color barColor = new Color(45, 130, 230);

    /**
     * Border color
     */
    private Color borderColor = new Color(20, 80, 150);

    /**
     * Current animation mode
     */
    private int animationMode = 0;

    /**
     * Current display mode
     */
    private int displayMode = 1;

    private boolean indeterminate = false;

    /**
     * Both start at 0, and paint draws nothing while the maximum is 0.
     */
    private int value, maximum;

    /**
     * Progress bar unit
     */
    private String unit = "";

    /**
     * Progress bar value separator
     */
    private String separator = "/";

    // Timer for animations
    Timer timer;

    // text of the progress label
    private String text;

    // Text to display when in animation mode
    private String indeterminateText = "";

    // Position of the text on the x axis
    private int textX;

    // Position of the text on the y axis
    private int textY;

    // Animation period in ms
    private int animationPeriod = 2500;

    /**
     * Create the progress bar
     */
    public ProgressBar2() {

        initTimer();
    }

    /**
     * Initialize panel timer for animations
     */
    void initTimer() {

        // 35 ms gives about 28 repaints per second. The timer stops itself once the panel has no
        // root pane, so a bar removed from its window stops animating.
        timer = new Timer(35, new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                repaint();
                if (getRootPane() == null) {
                    timer.stop();
                }
            }
        });
        // Fixed at 100x25, since the minimum, preferred and maximum sizes are all equal.
        setMinimumSize(new Dimension(100, 25));
        setPreferredSize(new Dimension(100, 25));
        setMaximumSize(new Dimension(100, 25));
    }

    /**
     * Stop animation timer
     */
    public void stopTimer() {

        timer.stop();
    }

    /**
     * Start animationTimer if not already running
     */
    public void startTimer() {

        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Switch the indeterminate mode
     *
     * @param indeterminate If true, the indeterminate mode will be started
     *                      <br/>
     *                      If false, the indeterminate mode will be stopped
     */
    public void setIndeterminate(boolean indeterminate) {

        this.indeterminate = indeterminate;

        if (indeterminate) {
            // Starts the timer even when the maximum is 0. setMaximum stops it again in that case.
            timer.start();
        } else {
            timer.stop();
            updateText();
        }
    }

    /**
     * Set the progress
     *
     * @param value Progress value
     */
    public void setValue(int value) {

        // updateText does nothing in indeterminate mode, so the label keeps its last determinate
        // text.
        this.value = value;
        updateText();
        repaint();
    }

    /**
     * Get the current progress value
     *
     * @return Value
     */
    public int getValue() {

        return value;
    }

    /**
     * Set the maximum progress value
     *
     * @param maximum Maximum value
     */
    public void setMaximum(int maximum) {

        this.maximum = maximum;
        updateText();

        if (indeterminate) {

            /**
             * If maximum value set to 0, we shall stop the indeterminate mode
             */
            if (maximum == 0) {
                // A maximum of 0 stops the animation; paint would draw nothing in that state
                // anyway.
                timer.stop();

            } else if (!timer.isRunning()) {
                timer.start();
            }
        }

        repaint();
    }

    /**
     * Get the progress maximum value
     *
     * @return Value
     */
    public int getMaximum() {

        return maximum;
    }

    /**
     * Set the label display mode
     *
     * @param mode
     *            <p>
     *            Can be:
     *            <ul>
     *            <li>0 (%)</li>
     *            <li>1 (value unit/ maximum unit)</li>
     *            <li>3 (custom text)</li>
     *            </ul>
     *            </p>
     */
    public void setDisplayMode(int mode) {

        // The label is not rebuilt here. The new mode shows after the next value, maximum, unit or
        // separator change.
        this.displayMode = mode;
    }

    /**
     * Change the unit of the progress bar
     *
     * @param unit
     *            Unit string (eg.: bits, maps, bytes)
     */
    public void setUnit(String unit) {

        this.unit = unit;
        updateText();
    }

    /**
     * Change the separator for the label
     *
     * @param separator
     *            Separator string
     */
    public void setSeparator(String separator) {

        this.separator = separator;
        updateText();
    }

    /**
     * Defines the progress bar self colors
     *
     * @param barColor
     *            Color of the progress
     * @param borderColor
     *            Color of the border
     */
    public void setColors(Color barColor, Color borderColor) {

        this.barColor = barColor;
        this.borderColor = borderColor;
    }

    /**
     * Paint the progress bar. In indeterminate mode, it represents the animator. In determinate mode it draws the
     * progress.
     *
     * @param g Graphics context
     */
    @Override
    public void paint(Graphics g) {

        super.paint(g);

        // Also guards the division by maximum below.
        if (maximum == 0) {
            return;
        }

        String text = "";
        int xPosition, widthBar;

        // Once the margins are computed, draw according to the mode
        Insets insets = getInsets();
        int heightBar = getHeight() - insets.top - insets.bottom - 1;

        if (indeterminate) {
            widthBar = 10;
            xPosition = computeIndeterminatePosition();
            text = indeterminateText;
        } else {
            // A value above the maximum draws neither bar nor text.
            if (maximum < value) {
                // unable to compute...
                return;
            }
            // The bar starts at the left inset. Its width scales the inner width by value/maximum,
            // with the multiplication done first in long. Example: value 30, maximum 100, width
            // 101, no insets gives 30 * 100 / 100 = 30 px.
            xPosition = insets.left;
            // Compute the width of the progress according to the margins
            widthBar = (int)(((long)value * (getWidth() - 1 - insets.left - insets.right)) / maximum);
            text = this.text;
        }

        g.setColor(barColor);
        g.fillRect(xPosition, insets.top, widthBar, heightBar);
        g.setColor(borderColor);
        g.drawRect(xPosition, insets.top, widthBar, heightBar);
        g.setColor(Color.BLACK);

        // Get string size to center it on the panel
        Rectangle2D bounds = g.getFontMetrics().getStringBounds(text, g);
        // The text is centered in the inner width. Example: width 100, no insets, text 40 px wide
        // gives (100 - 1 - 40) / 2 = 29.
        textX = (int)(getWidth() - insets.left - insets.right - 1 - bounds.getWidth()) / 2;
        // Baseline position. Example: bar height 24 and text height 14 give 24 - 5 = 19.
        textY = heightBar - (int)(heightBar - bounds.getHeight()) / 2;
        g.drawString(text, textX, textY);
    }

    /**
     * Update label display text (with value and unit if needed). Does actually nothing while in indeterminate mode.
     */
    void updateText() {

        if (!indeterminate) {
            switch (displayMode) {
                case 0:
                    // Float division means maximum 0 does not throw. Example: value 37, maximum
                    // 200 gives 18%.
                    text = (int)((value * 100f) / maximum) + "%";
                    break;
                case 1:
                    // Example: value 5, maximum 10, unit "MB", separator "/" gives "5 MB/10 MB".
                    text = value + " " + unit + separator + maximum + " " + unit;
                    break;
                case 3:
                    text = indeterminateText;
                    break;
                default:
                    break;
            }
            repaint();
        }
    }

    /**
     * Compute the indeterminate cursor position according to the animation mode
     *
     * @return Position in pixels
     */
    private int computeIndeterminatePosition() {

        // The travel range is the inner width minus the 10 px indeterminate bar.
        int width = (getWidth() - getInsets().right - getInsets().left) - 10;
        int xPosition = 0;
        switch (animationMode) {
            // Sine wave shape
            case 0:
                // Sine wave with one cycle per animation period, mapped from [-1, 1] to [0,
                // width]. Example: 625 ms into a 2500 ms period gives sin(about 1.57) = 1, so the
                // position is width.
                xPosition = (int)((Math.sin(((int)System.currentTimeMillis()) % animationPeriod * 6.28 / animationPeriod) / 2.0 + 0.5) * width);
                break;
            // Sawtooth shape
            case 1:
                // Triangle wave: the phase maps to 0..2*width, then abs(x - width) runs from width
                // down to 0 and back. Example: width 80 at 1250 ms gives abs(80 - 80) = 0.
                xPosition =
                    Math.abs((int)(System.currentTimeMillis() % animationPeriod * 2L * width) / animationPeriod
                             - width);
                break;
            // Like the triangle wave, but with the position snapped to 10 px steps so the bar
            // jumps.
            case 2:
                width -= 5;
                xPosition = (int)((System.currentTimeMillis() % animationPeriod) / (float)animationPeriod * 2.0 * width);
                xPosition = 10 * (xPosition / 10);
                xPosition -= width;
                xPosition -= 5;
                xPosition = Math.abs(xPosition);
                break;
            case 3:
                // Runs from -width to +width, so the bar slides in from outside the left edge.
                width += 10;
                xPosition = (int)(System.currentTimeMillis() % animationPeriod * width * 2L) / animationPeriod;
                xPosition -= width;
                break;
        }

        return xPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        // The timer is also stopped when the panel is collected.
        timer.stop();
    }
}
