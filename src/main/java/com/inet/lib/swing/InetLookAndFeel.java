package com.inet.lib.swing;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.SwingFunctions;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This class holds some constants and methods to be used by the LaF.
 * 
 * 
 */
public final class InetLookAndFeel {

    /**
     * Margin in pixels for components, like buttons.
     */
    public static final int ILNF_MARGIN= 10;

    /**
     * Gap ins pixels which is a constant for generic components to be used
     * between buttons.
     */
    public static final int ILNF_GAP= 10;

    /**
     * A double gap which is suggested for a larger gapping between components.
     */
    public static final int ILNF_GAPDEPENDENT= 20;

    /**
     * The gradient color to be used for title gradients.
     */
    public static final Color ILNF_GRADIENTCOLOR= new Color( 155, 175, 220 );

    /**
     * The default background color to be used for components if no color other
     * is specified.
     */
    public static Color ILNF_DEFAULTBACKGROUND;

    /**
     * The default disabled color for buttons.
     */
    public static final Color ILNF_BUTTON_DISABLED_COLOR= new Color( 185, 185, 185 );

    /**
     * The default color for buttons.
     */
    public static final Color ILNF_BUTTON_COLOR= new Color( 155, 175, 220 );

    /**
     * The default color for the rollover state of buttons.
     */
    public static final Color ILNF_BUTTON_ROLLOVER_COLOR= new Color( 247, 211, 146 );

    /**
     * The default focus color for buttons.
     */
    public static final Color ILNF_BUTTON_FOCUSED_COLOR= new Color( 117, 140, 193 );

    /**
     * The default pressed color for buttons.
     */
    public static final Color ILNF_BUTTON_PRESSED_COLOR= new Color( 230, 183, 94 );

    static {
        // A frame is only created when a display exists; headless mode would throw, so gray is
        // used there.
        if( !GraphicsEnvironment.isHeadless() ) {
            final Frame frame= new Frame();
            // addNotify creates the native peer, so getBackground returns the platform default and
            // not null.
            frame.addNotify();
            ILNF_DEFAULTBACKGROUND= frame.getBackground();
            // Outside the event thread, disposing is handed over to the event thread, since
            // Swing/AWT work belongs there.
            if( !EventQueue.isDispatchThread() ) {
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        frame.dispose();
                    }
                });
            } else {
                frame.dispose();
            }
        } else {
            ILNF_DEFAULTBACKGROUND= Color.LIGHT_GRAY;
        }
    }

    /**
     * Paint a normal looking default gradient paint for this LaF on the given
     * Graphics g in a rectangle spanned by x, y, width, height.
     * 
     * @param g
     *            Graphics the Graphics to be used to paint the gradient
     * @param x
     *            int upper left x coordinate of the gradient rectangle
     * @param y
     *            int upper left y coordinate of the gradient rectangle
     * @param width
     *            int width of the gradient rectable
     * @param height
     *            int height of the gradient rectangle
     */
    public static void paintTitleGradient( Graphics g, int x, int y, int width, int height ) {
        Graphics2D g2D= (Graphics2D)g;
        paintGradient( g, ILNF_GRADIENTCOLOR, x, y, width, height );
        // The white-to-transparent sweep starts 20% left of x and ends at 110% of the width, so
        // the left edge is never fully white. Example: x=0, width=100 runs from -20 to 110.
        g2D.setPaint( new GradientPaint( (int)( (double)x - (double)width * 0.20 ),
                                         y,
                                         Color.WHITE,
                                         (int)( (double)x + (double)width * 1.10 ),
                                         y,
                                         new Color( 255, 255, 255, 0 ) ) );
        g2D.fillRect( x, y, width, height );
        // paint the title image
        ImageIcon icon= LibBase.getInstance().getIcon( "title_image.png" );
        // Draws the image right-aligned at the top; a missing resource would fail here on icon.
        g2D.drawImage( icon.getImage(), x + width - icon.getIconWidth(), y, null );
    }

    /**
     * This method will paint a normal gradient on a graphics context in the
     * rectangle given by x and y to x + width or y + height. The color for the
     * gradient for the bottom of the rect will be the given color, for the top
     * will be white.
     * 
     * @param g
     *            Graphics the Graphics object the gradient should be painted on
     * @param color
     *            Color the second color for the bottom of the rect (first is
     *            always white)
     * @param x
     *            int the x coordinate of the paint rectangle
     * @param y
     *            int the y coordinate of the paint rectangle
     * @param width
     *            int the width of the paint rectangle
     * @param height
     *            int the height of the paint rectangle
     */
    public static void paintGradient( Graphics g, Color color, int x, int y, int width, int height ) {
        Graphics2D g2D= (Graphics2D)g;
        // The gradient ends lie 10% above and 120% below the rectangle, so neither full end color
        // shows. Example: y=0, height=100 runs from -10 to 120.
        g2D.setPaint( new GradientPaint( x,
                                         (int)( (double)y - (double)height * 0.10 ),
                                         Color.WHITE,
                                         x,
                                         (int)( (double)y + (double)height * 1.20 ),
                                         color ) );
        g2D.fillRect( x, y, width, height );
        // The second pass covers the lower 35% and fades back toward white, giving a glossy look.
        // Example: height 100 fills rows 65 to 99.
        g2D.setPaint( new GradientPaint( x,
                                         (int)( (double)y + (double)height * 0.65 ),
                                         color,
                                         x,
                                         (int)( (double)y + (double)height * 1.3 ),
                                         Color.WHITE ) );
        g2D.fillRect( x,
                      (int)( (double)y + (double)height * 0.65 ),
                      width,
                      (int)( ( (double)height - (double)height * 0.65 ) ) );
    }

    /**
     * This method will paint a normal gradient on a graphics context in the
     * rectangle given by x and y to x + width or y + height. The color for the
     * gradient for the bottom of the rect will be the given color, and the one
     * for the top is given in the parameter topColor.
     * 
     * @param g
     *            Graphics the Graphics object the gradient should be painted on
     * @param color
     *            Color this color is applied to the bottom of the gradient
     * @param topColor
     *            Color this color is applied at the top of the gradient
     * @param x
     *            int the x coordinate of the paint rectangle
     * @param y
     *            int the y coordinate of the paint rectangle
     * @param width
     *            int the width of the paint rectangle
     * @param height
     *            int the height of the paint rectangle
     */
    public static void paintGradient( Graphics g, Color color, Color topColor, int x, int y, int width, int height ) {
        Graphics2D g2D= (Graphics2D)g;
        g2D.setPaint( new GradientPaint( x,
                                         (int)( (double)y - (double)height * 0.10 ),
                                         topColor,
                                         x,
                                         (int)( (double)y + (double)height * 1.20 ),
                                         color ) );
        g2D.fillRect( x, y, width, height );
        g2D.setPaint( new GradientPaint( x,
                                         (int)( (double)y + (double)height * 0.65 ),
                                         color,
                                         x,
                                         (int)( (double)y + (double)height * 1.3 ),
                                         topColor ) );
        g2D.fillRect( x,
                      (int)( (double)y + (double)height * 0.65 ),
                      width,
                      (int)( ( (double)height - (double)height * 0.65 ) ) );
    }

    /**
     * Get an Image by name.
     * 
     * @param name
     *            String the name of the image (located in the images directory)
     * @return Image the loaded image or null, if no matching image can be found
     */
    public static Image getImage( String name ) {
        if( name != null && name.length() != 0 ) {
            // Images are looked up under /com/inet/lib/images/ through LibBase; an empty or null
            // name returns null without a lookup.
            URL u= LibBase.getInstance().getResource( "/com/inet/lib/images/" + name );
            return Toolkit.getDefaultToolkit().getImage( u );
        } else {
            return null;
        }
    }

    /**
     * This method will create a button in the defined rollover button look.
     * 
     * @param a
     *            Action the action to be executed by pressing this button
     * @return JButton the new button with text and icon set
     */
    public static JButton createRolloverButton( Action a ) {
        JButton button= new JButton( a );
        button.setRolloverEnabled( true );
        button.setBorder( SwingFunctions.createRolloverBorder() );
        button.setFocusPainted(false);
        return button;
    }

    /**
     * This method will create a button in the default scroll-component look.
     * This means, that the button will fire an event renewed, if the button is
     * pressed down.
     * 
     * @param action
     *            Action the action to be executed by pressing this button
     * @return JButton the new button with text and icon set
     */
    public static JButton createScrollButton( final Action action ) {
        final JButton button= createRolloverButton( action );
        button.addMouseListener( new MouseAdapter() {

            private boolean pressed= false;

            private Timer timer= null;

            @Override
            public final void mousePressed( MouseEvent me ) {
                // Ignores a second press before release, so only one timer runs at a time.
                if( pressed ) {
                    return;
                }
                pressed= true;
                // The action repeats every 100 ms while the button is held; the first call comes
                // after the timer's initial delay, not at the moment of the press.
                timer= new Timer( 100, action );
                timer.start();
            }

            @Override
            public final void mouseReleased( MouseEvent me ) {
                if( timer != null ) {
                    timer.stop();
                }
                pressed= false;
            }
        } );
        return button;
    }

}
