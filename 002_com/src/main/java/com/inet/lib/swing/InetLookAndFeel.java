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
 * Defines some defaults to get a common appearance for the applications of this library.
 */
public final class InetLookAndFeel {

    /**
     * A margin in pixels between container and component.
     * <P>
     * This will be the default for {@code Border.setMargin}.
     */
    public static final int ILNF_MARGIN = 10;

    /**
     * A the gap in pixels between neighboring components.
     * <P>
     * This can be used in layouts which have a constant gap between e.g. components in a GridLayout
     * or BoxLayout.
     */
    public static final int ILNF_GAP = 10;

    /**
     * A the gap in pixels between neighboring components.
     * <P>
     * This is the double of {@link #ILNF_MARGIN} and {@link #ILNF_GAP}. It should be used in layout
     * calculation where margin and gap are bond together.
     */
    public static final int ILNF_GAPDEPENDENT = 2 * ILNF_GAP;

    /**
     * A default color for gradient painting.
     */
    public static final Color ILNF_GRADIENTCOLOR = new Color( 155, 175, 220 );

    /**
     * The default background color of the frame.
     * <P>
     * The color is not the background color of the main components but the frames background. This
     * must be handled on the creation of the frame to avoid seeing the frame creation.
     */
    public static Color ILNF_DEFAULTBACKGROUND;
    static {
        // A Frame cannot be created in a headless environment, so a fixed gray is used there
        // instead.
        if( !GraphicsEnvironment.isHeadless() ) {
            Frame frame = new Frame();
            // addNotify creates the native peer. Without a peer, getBackground can return the
            // value that was never set, not the platform's frame color.
            frame.addNotify();
            ILNF_DEFAULTBACKGROUND = frame.getBackground();
            // The native frame is disposed on the event thread, even when this class is first
            // loaded from another thread.
            if( !EventQueue.isDispatchThread() ) {
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run()
                    {
                        frame.dispose();
                    }
                } );
            } else {
                frame.dispose();
            }
        } else {
            ILNF_DEFAULTBACKGROUND = Color.LIGHT_GRAY;
        }
    }

    /**
     * The default color for disabled single buttons.
     */
    public static final Color ILNF_BUTTON_DISABLED_COLOR = new Color( 185, 185, 185 );

    /**
     * The default color for a normal button.
     */
    public static final Color ILNF_BUTTON_COLOR = new Color( 155, 175, 220 );

    /**
     * The default color for a rollover button.
     */
    public static final Color ILNF_BUTTON_ROLLOVER_COLOR = new Color( 247, 211, 146 );

    /**
     * The default color for a button to identify the focus owner.
     */
    public static final Color ILNF_BUTTON_FOCUSED_COLOR = new Color( 117, 140, 193 );

    /**
     * The default color for a pressed button.
     */
    public static final Color ILNF_BUTTON_PRESSED_COLOR = new Color( 230, 183, 94 );

    /**
     * Paint the title banner for internal frames.
     * <P>
     * The dimension should the same as in
     * {@link #paintGradient(Graphics, Color, int, int, int, int)}. Due a white background image on
     * the style, this will have some extra height.
     * 
     * @param g the graphics to paint to
     * @param x the left coordinate of the painting
     * @param y the top coordinate of the painting
     * @param w the width of the painting
     * @param h the height of the painting
     */
    public static void paintTitleGradient( Graphics g, int x, int y, int w, int h )
    {
        Graphics2D g2 = (Graphics2D)g;
        paintGradient( g, ILNF_GRADIENTCOLOR, x, y, w, h );

        // The horizontal white fade starts at 20% of the width before x and ends at 110% of the
        // width. For w=100, it runs from x-20 to x+110, so the left edge is already slightly
        // tinted.
        GradientPaint gp = new GradientPaint( //
                (int)(x - 0.2 * w), y, Color.WHITE, //
                (int)(x + 1.1 * w), y, new Color( 255, 255, 255, 0 ) );
        g2.setPaint( gp );
        g2.fillRect( x, y, w, h );

        // The image is right-aligned at the banner's right edge. If the resource is missing,
        // getIcon can return null and im.getImage() then throws.
        ImageIcon im = LibBase.getInstance().getIcon( "title_image.png" );
        g2.drawImage( im.getImage(), x + w - im.getIconWidth(), y, null );
    }

    /**
     * Paint a gradient background.
     * 
     * @param g the graphics to paint to
     * @param color the color of the gradient
     * @param x the left coordinate of the painting
     * @param y the top coordinate of the painting
     * @param w the width of the painting
     * @param h the height of the painting
     */
    public static void paintGradient( Graphics g, Color color, int x, int y, int w, int h )
    {
        Graphics2D g2 = (Graphics2D)g;
        // The vertical ramp runs from 10% above the top to 120% of the height. For h=20, it runs
        // from y-2 to y+24, so the bottom row does not reach the full color.
        GradientPaint gp = new GradientPaint( //
                x, (int)(y - 0.1 * h), Color.WHITE, //
                x, (int)(y + 1.2 * h), color );
        g2.setPaint( gp );

        g2.fillRect( x, y, w, h );
        gp = new GradientPaint( //
                x, (int)(y + 0.65 * h), color, //
                x, (int)(y + 1.3 * h), Color.WHITE );
        g2.setPaint( gp );
        // The lower 35% is painted again with a ramp back toward white. For h=20, it starts at
        // y+13 and has height 7.
        g2.fillRect( x, (int)(y + 0.65 * h), w, (int)(h - 0.65 * h) );
    }

    /**
     * Paint a gradient background.
     * 
     * @param g the graphics to paint to
     * @param color the color of the gradient
     * @param colorBase the color of the base
     * @param x the left coordinate of the painting
     * @param y the top coordinate of the painting
     * @param w the width of the painting
     * @param h the height of the painting
     */
    public static void paintGradient( Graphics g, Color color, Color colorBase, int x, int y, int w,
            int h )
    {
        Graphics2D g2 = (Graphics2D)g;
        // The same geometry as the two-color paintGradient, with colorBase in place of white.
        GradientPaint gp = new GradientPaint( //
                x, (int)(y - 0.1 * h), colorBase, //
                x, (int)(y + 1.2 * h), color );
        g2.setPaint( gp );

        g2.fillRect( x, y, w, h );
        gp = new GradientPaint( //
                x, (int)(y + 0.65 * h), color, //
                x, (int)(y + 1.3 * h), colorBase );
        g2.setPaint( gp );
        g2.fillRect( x, (int)(y + 0.65 * h), w, (int)(h - 0.65 * h) );
    }

    /**
     * Expand the file name to contain the module path and load the image.
     * 
     * @param fileName the name of the image without path.
     * @return the loaded image. If the file name is null or empty then null was returned.
     */
    public static Image getImage( String fileName )
    {
        if( fileName == null || fileName.length() == 0 ) {
            return null;
        }
        // The name is resolved under the library's images package. An absent resource gives a null
        // URL.
        URL url = LibBase.getInstance().getResource( "/com/inet/lib/images/" + fileName );
        return Toolkit.getDefaultToolkit().getImage( url );
    }

    /**
     * Creates a JButton with a rollover border and rollover enabling.
     * 
     * @param action the action to execute
     * @return the created button
     */
    public static JButton createRolloverButton( Action action )
    {
        JButton button = new JButton( action );
        button.setRolloverEnabled( true );
        button.setBorder( SwingFunctions.createRolloverBorder() );
        button.setFocusPainted( false );
        return button;
    }

    /**
     * Creates a JButton with a rollover border and rollover enabling that is used for scrolling.
     * <P>
     * Keeping this button pressed will execute the action over and over again. The time between
     * the calls is 100ms.
     * 
     * @param action the action to execute
     * @return the created button
     */
    public static JButton createScrollButton( final Action action )
    {
        JButton button = createRolloverButton( action );
        button.addMouseListener( new MouseAdapter() {

            private boolean pressed = false;

            private Timer pressTimer = null;

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
             */
            public final void mousePressed( MouseEvent e )
            {
                // This guards against a second press while the timer is still running, which would
                // start a timer that is never stopped.
                if( pressed ) {
                    return;
                }
                pressed = true;
                // The first call comes after 100 ms, and a click gives no immediate call from this
                // listener. The button's own action still runs on release through JButton(action).
                pressTimer = new Timer( 100, action );
                pressTimer.start();
            }

            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
             */
            public final void mouseReleased( MouseEvent e )
            {
                if( pressTimer != null ) {
                    pressTimer.stop();
                }
                // The timer is stopped but not released. The next press creates a new one.
                pressed = false;
            }
        } );
        return button;
    }
}
