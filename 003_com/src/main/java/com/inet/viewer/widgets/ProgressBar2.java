package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RectangularShape;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Progress bar for the calculation of reports.
 */
public class ProgressBar2 extends JPanel {

    // colors for the indicator
    private Color               fillColor         = new Color( 45, 130, 230 );

    private Color               borderColor       = new Color( 20, 80, 150 );

    // type of animation (0 to 3) and text (0 percent, 1 absolute values, 3 custom text)
    private int                 animationMode     = 0;

    private int                 textMode          = 1;

    // information for the progress bar
    private boolean             indeterminate     = false;

    private int                 value;

    private int                 maximum;

    // text information
    private String              unit              = "";

    private String              separator         = "/";

    Timer timer;

    private String              text;
    
    private String              indeterminateText              = "";

    private int textX;

    private int textY;
    
    private int period = 2500;

    /**
     * Standard constructor that set the position and size.
     */
    public ProgressBar2() {
        initialize();
    }

    void initialize() {
        // Repaints about every 35 ms to drive the animation, and stops itself once the panel is no
        // longer in a root pane, so a removed bar does not keep the timer alive.
        timer = new Timer( 35, new ActionListener() {

            public void actionPerformed( ActionEvent e ) {
                repaint();
                if(getRootPane() == null) {
                    timer.stop();
                }
            }
        } );
        setMinimumSize(new Dimension(100,25));
        setPreferredSize(new Dimension(100,25));
        setMaximumSize(new Dimension(100,25));
    }
    
    /**
     * Stops the animation.
     */
    public void stopTimer() {
        timer.stop();
    }
    
    /**
     * Starts the animation.
     */
    public void startTimer() {
        if(!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Set the the state of this progress bar, if the progress bar should indicate an indefiniite progress.
     * 
     * @param b <code>true</code> if this is an indefinite progress bar (default is false), otherwise <code>false</code>.
     */
    public void setIndeterminate( boolean b ) {
        this.indeterminate = b;
        if( indeterminate ) {
            timer.start();
        } else {
            timer.stop();
            updateText();
        }
    }

    /**
     * Sets the value of this progress bar.
     * 
     * @param value the new value of the progress bar
     */
    public void setValue( int value ) {
        this.value = value;
        updateText();
        repaint();
    }

    /**
     * Gets the current value of this progress bar.
     * 
     * @return the value of this progress bar
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the maximum value of the progress bar.
     * 
     * @param max the maximum value
     */
    public void setMaximum( int max ) {
        this.maximum = max;
        updateText();
        if( indeterminate ) {
            // In indeterminate mode a maximum of 0 means nothing to show, because paint returns
            // early, so the animation is stopped.
            if( maximum == 0 ) {
                timer.stop();
            } else if( !timer.isRunning() ) {
                timer.start();
            }
        }
        repaint();
    }

    /**
     * Gets the maximum value of the progress bar.
     * 
     * @return the maximum value
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * Sets the text mode of the progress bar. Possible values are 0 (percent), 1 (absolute values) and 3 (custom text).
     * 
     * @param textMode the new text mode
     */
    public void setTextMode( int textMode ) {
        this.textMode = textMode;
    }

    /**
     * Sets the unit of the progress bar.
     * 
     * @param unit the new unit
     */
    public void setUnit( String unit ) {
        this.unit = unit;
        updateText();
    }

    /**
     * Sets a new separator for the progress bar. This separator is used for all text methods.
     * 
     * @param separator the new separator for the progress bar
     */
    public void setSeparator( String separator ) {
        this.separator = separator;
        updateText();
    }

    /**
     * Sets the colors of the progress bar.
     * 
     * @param fillColor the new fill color of the bar
     * @param borderColor the new border color of the bar
     */
    public void setColors( Color fillColor, Color borderColor ) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g ) {
        super.paint( g );

        // don't display the progress bar
        if( maximum == 0 ) {
            return;
        }
        
        // compute the size of the indicator
        Insets insets =  getInsets();
        int height = getHeight() - insets.top - insets.bottom - 1;
        int x = 0;
        int width = 0;
        String text = "";
        if( indeterminate ) {
            width = 10;
            x = computeAnimatedWidth();
            text = indeterminateText;
        } else {
            x = insets.left;
            // A value above the maximum draws nothing instead of overflowing the bar.
            if( maximum < value ) {
                return;
            }
            // Integer scaling to the inner width. For example, a value of 30 with a maximum of 120
            // and an inner width of 99 gives 30*99/120 = 24 pixels.
            width = (int)( (long)value * (getWidth() - 1 - insets.left - insets.right) / maximum );
            text = this.text; 
        }

        // draw the indicator
        g.setColor( fillColor );
        g.fillRect( x, insets.top, width, height );
        g.setColor( borderColor );
        g.drawRect( x, insets.top, width, height );

        // write the text
        g.setColor( Color.BLACK );
        // In mode 3, and before updateText has run, the text comes from indeterminateText, which
        // starts empty, so the string drawn may be empty; the text must not be null.
        RectangularShape bounds = g.getFontMetrics().getStringBounds( text, g );
        
        // Centres the text horizontally inside the insets and vertically within the bar height.
        textX = (int)(getWidth() - insets.left - insets.right - 1 - bounds.getWidth()) / 2;
        textY = height - (int)(height - bounds.getHeight()) / 2;
        g.drawString( text, textX, textY );
    }

    void updateText() {
        if( !indeterminate ) {
            switch( textMode ) {
                case 0 : // percent
                    // With a maximum of 0 the float division gives Infinity or NaN, and the cast
                    // turns these into very large numbers or 0. For example, a value of 5 with a
                    // maximum of 20 shows "25%".
                    text = (int)(value * 100.0f / maximum) + "%";
                    break;
                case 1 : // absolute values
                    // With the default unit "" and separator "/", a value of 3 with a maximum of
                    // 10 shows "3 /10 ".
                    text = value + " " + unit + separator + maximum + " " + unit;
                    break;
                case 3 : // custom text
                    text = indeterminateText;
                    break;
            }
            repaint();
        }
    }

    private int computeAnimatedWidth() {
        int width = getWidth() - getInsets().right - getInsets().left - 10;
        int pos = 0;
        switch( animationMode ) {
            case 0 :
                // Sine sweep: the block swings back and forth across the track once per period
                // (2500 ms), since 6.28 is roughly 2π.
                pos = (int)((Math.sin( ((int)System.currentTimeMillis() % period) * 6.28 / period ) / 2.0 + 0.5) * width);
                break;
            case 1 :
                // Triangle wave: 0 to width and back. For example, t=625 and width=90 give
                // |625*180/2500-90| = |45-90| = 45.
                pos = Math.abs( (int)((System.currentTimeMillis() % period) * 2L * width) / period - width );
                break;
            case 2 :
                width -= 5;
                // Positions are snapped to 10-pixel steps, so the block moves in jumps.
                pos = (int)((float)(System.currentTimeMillis() % period) / period * 2.0 * width) / 10 * 10 - width;
                pos = Math.abs( pos - 5 );
                break;
            case 3 :
                width += 10;
                // The range runs from -width to +width, so the block enters and leaves past the
                // edges instead of bouncing.
                pos = (int)((System.currentTimeMillis() % period) * width * 2L) / period - width;
                break;
        }
        return pos;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Stops the timer when the panel is finalised, in case it was never removed from a root
        // pane.
        timer.stop();
    }

}
