package com.inet.report.configuration.view;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A message panel displays a string as text and fades in and out from foreground to background color
 */
public class MessagePanel
    extends JLabel
{
    /**
     * Colors are captured at construction time, before the constructor below hides the text.
     */
    private final Color      foreground = new Color( this.getForeground().getRed(), this.getForeground().getBlue(),
                                                 this.getForeground().getGreen() );

    private final Color      background = new Color( this.getBackground().getRed(), this.getBackground().getBlue(),
                                                 this.getBackground().getGreen() );

    /**
     * Fade progress from 0 to 1. It is shared by every running fade and reset to 0 when a fade
     * completes.
     */
    float                    value      = 0f;

    public MessagePanel()
    {
        super();

        // The text starts in the background color, so it is invisible until a message fades in.
        this.setForeground( background );
    }

    public void showMessage( String message )
    {
        // first fade text in, but not out (last param, after delay, false==fadeOut)
        fadeText( message, foreground, background, false );
    }

    /**
     * fades the text from toColor to fromColor
     * 
     * @param text text to fade
     * @param fromColor the color the text fades to
     * @param toColor the color the text starts with
     * @param fadeOut if false, the text will fade back again after a delay
     */
    final void fadeText( final String text, final Color fromColor, final Color toColor, final boolean fadeOut )
    {

        // The text is drawn first in toColor and then blended toward fromColor.
        this.setForeground( toColor );
        this.setText( text );

        // fade in
        Timer timer = new javax.swing.Timer( 30, new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                // Every 30 ms the blend moves by 0.1, so a fade takes about ten ticks, roughly 300
                // ms.
                value += 0.1f;
                getSelf().setForeground( blendColor( toColor, fromColor, value ) );
                getSelf().repaint();
                // kill timer
                if( value >= 1f )
                {
                    ((Timer)e.getSource()).stop();
                    value = 0f;

                    // Only the fade-in schedules a second fade. That fade-out call passes true, so
                    // the chain stops after two fades.
                    if( !fadeOut ) // fade out again
                    {
                        // After a 2000 ms one-shot delay, the fade runs again with the colors
                        // swapped.
                        Timer delayTimer = new Timer( 2000, new ActionListener()
                        {
                            public void actionPerformed( ActionEvent e )
                            {
                                fadeText( text, toColor, fromColor, true );
                                ((Timer)e.getSource()).stop();
                            }
                        } );
                        delayTimer.setRepeats( false );
                        delayTimer.setCoalesce( true );
                        delayTimer.start();
                    }
                }
            }
        } );
        timer.setCoalesce( true );
        timer.setRepeats( true );
        timer.start();
    }

    /**
     * blends two colors if blendFactor = 0 then c1 is returned if blendFactor = 1 then c2 is returned
     * 
     * @param c1 the color to blend from
     * @param c2 the color to blend to
     * @param blendFactor the factor [0.0 to 1.0]
     * @return the blended color
     */
    final Color blendColor( Color c1, Color c2, float blendFactor )
    {
        Color c = null;
        int dr, dg, db;
        dr = dg = db = 0;
        // Linear interpolation per channel, with the cast truncating toward zero. For example, red
        // 200 to 100 at factor 0.3 gives 200 + (int)(-30.0) = 170.
        dr = c1.getRed() + (int)(blendFactor * (c2.getRed() - c1.getRed()));
        db = c1.getBlue() + (int)(blendFactor * (c2.getBlue() - c1.getBlue()));
        dg = c1.getGreen() + (int)(blendFactor * (c2.getGreen() - c1.getGreen()));
        c = new Color( Math.max( Math.min( dr, 256 ), 0 ), // value from 0-256
                       Math.max( Math.min( db, 256 ), 0 ), Math.max( Math.min( dg, 256 ), 0 ) );
        return c;
    }

    final MessagePanel getSelf()
    {
        return this;
    }
}
