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

/** Progress bar indicator, that can run in indeterminate mode as well */
public class ProgressBar extends JPanel {

    /** fill color */
    private Color fillColor = new Color(45, 130, 230);

    /** border color */
    private Color borderColor = new Color(20, 80, 150);

    /** Animation style of the indeterminate mode */
    private int animationMode = 0;

    /** Text style */
    private int textMode = 1;

    /** Whether unknown progress or not */
    private boolean indeterminate = false;

    /** Displayed progress, a value between 0 (none) and maximum (100%). Defaults to zero. */
    private int value;

    /** Displayed maximum. Defaults to zero. */
    private int maximum;

    private String prefix = "";

    private String separator = "/";

    Timer animationTimer;

    private String displayText;

    private String indeterminateText = "";

    private int textX;

    private int textY;

    /** animation period */
    private int animationPeriod = 2500;

    /** Constructs a new ProgressBar. */
    public ProgressBar() {
        initTimer();
    }

    /** Initializes the animation timer. */
    void initTimer() {
        // Repaints every 35 ms, about 28 frames per second. It stops itself once the bar has no
        // root pane, i.e. it is no longer in a window.
        animationTimer = new Timer(35, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                repaint();
                if (getRootPane() == null)
                    animationTimer.stop();
            }
        });

        // Minimum, preferred and maximum are all 100x25, so layouts keep the bar at that size.
        setMinimumSize(new Dimension(100, 25));
        setPreferredSize(new Dimension(100, 25));
        setMaximumSize(new Dimension(100, 25));
    }

    /** Stops the animation timer. */
    public void stopAnimation() {
        animationTimer.stop();
    }

    /** Starts the animation timer. */
    public void startAnimation() {
        if (!animationTimer.isRunning())
            animationTimer.start();
    }

    /**
     * Sets the indeterminate flag.
     *
     * @param newValue true for unknown progress, else false
     */
    public void setIndeterminate(boolean newValue) {
        indeterminate = newValue;
        // The timer starts even while maximum is 0. setMaximum(0) stops it again in indeterminate
        // mode.
        if (newValue)
            animationTimer.start();
        else
            animationTimer.stop();
    }

    /**
     * Sets the current value.
     *
     * @param value the current value
     */
    public void setValue(int value) {
        // In determinate mode, a value above maximum makes paint draw no bar and no text.
        this.value = value;
        updateText();
        repaint();
    }

    /**
     * The current value.
     *
     * @return the current value
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the maximum value.
     *
     * @param maximum the maximum value
     */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
        updateText();
        // In indeterminate mode, maximum 0 means no progress to show, so the animation is stopped
        // or restarted to match.
        if (indeterminate) {
            if (maximum == 0)
                animationTimer.stop();
            else if (!animationTimer.isRunning())
                animationTimer.start();
        }
        repaint();
    }

    /**
     * The maximum value.
     *
     * @return the maximum value
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * Sets the text mode.
     *
     * @param textMode 0 for percentage, 1 for values, 3 for the indeterminate text
     */
    public void setTextMode(int textMode) {
        // The mode is applied only at the next updateText, triggered by setValue, setMaximum,
        // setPrefix or setSeparator.
        this.textMode = textMode;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        updateText();
    }

    public void setSeparator(String separator) {
        this.separator = separator;
        updateText();
    }

    /**
     * Sets colors for filled area and borders.
     */
    public void setColors(Color fillColor, Color borderColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    /**
     * Updates the progress bar display.
     *
     * @param g the Graphics to draw on
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // While maximum is 0, nothing beyond the panel background is drawn in either mode.
        if (maximum == 0) {
            return;
        }

        Insets i = getInsets();
        int y0 = i.top;
        int h = getHeight() - i.top - i.bottom - 1;
        String text = "";
        int x0 = 0, w = 0;

        if (indeterminate) {
            x0 = indeterminatePosition();
            w = 10;
            text = indeterminateText;
        } else {
            if (maximum < value)
                return;
            x0 = i.left;
            // value 30, maximum 120, inner width 200 gives 50 pixels. value times width must fit
            // in an int.
            w = value * (getWidth() - 1 - i.left - i.right) / maximum;
            text = displayText;
        }

        g.setColor(fillColor);
        g.fillRect(x0, y0, w, h);

        g.setColor(borderColor);
        g.drawRect(x0, y0, w, h);

        Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
        // The text is centered over the whole inner width, not over the filled part.
        textX = (int)(getWidth() - i.left - i.right - 1 - r.getWidth()) / 2;
        // Baseline for vertically centered text; h = 23 and text height 15 give 23 - 4 = 19.
        textY = h - (int)(h - r.getHeight()) / 2;
        g.setColor(Color.BLACK);
        g.drawString(text, textX, textY);
    }

    /** Updates displayText. */
    void updateText() {
        // In indeterminate mode displayText is left as is, and paint shows indeterminateText
        // instead.
        if (!indeterminate) {
            switch (textMode) {
            case 0: // percentage
                // value 45 of 60 gives "75%". The float division does not throw when maximum is 0.
                displayText = (int)(100f * value / maximum) + "%";
                break;
            case 1: // values
                // value 3, maximum 10, prefix "MB" and the default separator give "3 MB/10 MB".
                displayText = (value + " ") + prefix + separator + maximum + " " + prefix;
                break;
            case 3:
                displayText = indeterminateText;
                break;
            }
            repaint();
        }
    }

    /**
     * Calculates progress bar position for indeterminate mode.
     *
     * @return x position
     */
    private int indeterminatePosition() {
        // Track width minus the 10-pixel width of the moving block.
        int w = getWidth() - getInsets().right - getInsets().left - 10;
        int x0 = 0;

        switch (animationMode) {
        case 0: // from zero to w
            // A sine over one period, where 6.28 approximates 2π. At 625 ms into a 2500 ms period,
            // x0 equals w.
            x0 = (int)(w * (Math.sin(((int)System.currentTimeMillis() % animationPeriod) * 6.28
                    / animationPeriod) / 2.0 + 0.5));
            break;
        case 1: // from w to -w
            x0 = Math.abs((int)((System.currentTimeMillis() % animationPeriod) * 2 * w) / animationPeriod - w);
            break;
        case 2: // stepwise
            w -= 5;
            int i = (int)((float)(System.currentTimeMillis() % animationPeriod) / animationPeriod * 2.0 * w) / 10 * 10
                    - w;
            i -= 5;
            x0 = Math.abs(i);
            break;
        case 3: // from -(w+10) to w+10
            w += 10;
            x0 = (int)(((System.currentTimeMillis() % animationPeriod) * w * 2)) / animationPeriod - w;
            break;
        }
        return x0;
    }

    /** Finalizes the current instance. */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        animationTimer.stop();
    }
}
