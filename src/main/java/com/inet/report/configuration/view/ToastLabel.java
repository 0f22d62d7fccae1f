package com.inet.report.configuration.view;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A {@link JLabel} for the configuration view used to display changes on configurations with a fading effect
 *
 */
public class ToastLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * The constructor arguments are given as red, blue, green, so the green and blue values of the
     * default color are swapped.
     */
    private final Color foreground = new Color(getForeground().getRed(),
                                               getForeground().getBlue(),
                                               getForeground().getGreen());

    private final Color background = new Color(getBackground().getRed(),
                                               getBackground().getBlue(),
                                               getBackground().getGreen());

    /**
     * The fade progress, from 0 to 1. It is shared across all fades and reset to 0 after each one.
     */
    private float value = 0;

    public ToastLabel() {
        // The text starts in the background color, so it stays invisible until it is toasted.
        setForeground(background);
    }

    /**
     * @param string the text of the label
     */
    public ToastLabel(String string) {
        super(string);
        setForeground(background);
    }

    /**
     * Toasts the current text of the label
     */
    public void startToastMessage() {
        setToastMessage(getText(), foreground, background, false);
    }

    /**
     * @param message the Message to toast
     * @see #setToastMessage
     */
    public void startToastMessage(String message) {
        setToastMessage(message, foreground, background, false);
    }

    /**
     * @param message the Message to toast
     * @param c1 startColor
     * @param c2 endColor
     * @param hide if the Message should disappear directly
     */
    private void setToastMessage(final String message, final Color c1, final Color c2, boolean hide) {
        // Fades from c2 to c1 in steps of 0.1 every 30 ms, about 300 ms in total. Unless hide is
        // set, it waits 2 s and then fades back.
        setForeground(c2);
        setText(message);
        Timer timer = new Timer(30, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Starting a second toast while one is running makes both timers add to the same
                // value, which speeds up both fades.
                value += .1f;
                getThis().setForeground(calcColorDiff(c2, c1, value));
                getThis().repaint();
                if (value >= 1) {
                    ((Timer)e.getSource()).stop();
                    value = 0;
                    if (!hide) {

                        Timer timer = new Timer(2000, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                setToastMessage(message, c2, c1, true);
                                ((Timer)e.getSource()).stop();

                            }
                        });
                        timer.setRepeats(false);
                        timer.setCoalesce(true);
                        timer.start();
                    }
                }
            }
        });
        timer.setCoalesce(true);
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * @param background2 the color at the start of the fade
     * @param foreground2 the color at the end of the fade
     * @param value the progress of the fade between 0 and 1
     */
    private Color calcColorDiff(Color background2, Color foreground2, float value) {
        int dr = 0, dg = 0, db = 0;

        // Linear interpolation: going from 0 to 200 at a value of 0.3 gives 60.
        int r = background2.getRed() + (int)((foreground2.getRed() - background2.getRed()) * value);
        int b = background2.getBlue() + (int)((foreground2.getBlue() - background2.getBlue()) * value);
        int g = background2.getGreen() + (int)((foreground2.getGreen() - background2.getGreen()) * value);

        // Keeps each channel from going below 0. The upper limit is 256, not 255.
        r = Math.max(Math.min(r, 256), 0);
        b = Math.max(Math.min(b, 256), 0);
        g = Math.max(Math.min(g, 256), 0);

        // The arguments are passed as red, blue, green, in the same order as the fields.
        return new Color(r, b, g);
    }

    private ToastLabel getThis() {
        return this;
    }
}
