package com.inet.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

/**
 * A ColorButton sets hover/armed and selected state with consideration to its state to
 * prevent hover/selected/enabled changes of buttons below.
 */
public class ColorButton extends JButton {

    private static final long serialVersionUID = 1L;

    private Color color = Color.BLACK;

    private boolean buttonBorderPainted = false;

    private Border border = new SoftBevelBorder( SoftBevelBorder.RAISED ) {

        private static final long serialVersionUID = 1L;

        @Override
        public void paintBorder( Component c, Graphics g, int x, int y, int w, int h ) {

            // Without the hover border only the separator line is drawn, 14 pixels from the right
            // edge.
            if( buttonBorderPainted ) {
                super.paintBorder( c, g, x, y, w, h );
            }

            Color oldColor = g.getColor();
            // The translation is undone and the colour restored because the Graphics object is
            // shared with the rest of the painting.
            g.translate( x, y );
            g.setColor( getShadowInnerColor( c ) );
            g.drawLine( w - 14, 1, w - 14, h - 2 );

            g.translate( -x, -y );
            g.setColor( oldColor );
        } // paintBorder()
    };

    private MouseAdapter mouseListener = new MouseAdapter() {

        @Override
        public void mouseEntered( MouseEvent e ) {
            if( isEnabled() ) {
                setBorderPainted( true );
            }
        }

        @Override
        public void mouseExited( MouseEvent e ) {
            setBorderPainted( false );
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            if( isEnabled() ) {
                // only remove border if button was pressed and not the
                // actiondropdown (right side of buttton)
                if( e.getX() < getWidth() - 14 ) {
                    setBorderPainted( false );
                }
            }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            setBorderPainted( false );
        }
    };

    public ColorButton() {
        initGUI();
    }

    @Override
    public void setVisible( boolean visible ) {
        // Hiding or showing resets the hover border, since no mouseExited may arrive for a hidden
        // button.
        super.setVisible( visible );
        setBorderPainted( false );
    }

    private void initGUI() {
        // border is shown only while hovering
        setBorder( border );
        setBorderPainted( false );

        addMouseListener( mouseListener );

        // needed for color
        setIcon( createIcon( color ) );

        // the model is only armed while it is enabled
        setModel( new DefaultButtonModel() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isArmed() {
                if( isEnabled() ) {
                    return super.isArmed();
                }
                return false;
            }
        } );
    }

    /**
     * Changes current color of the font color button.
     * 
     * @param color The color to be set. A null value is ignored.
     */
    public void setColor( Color color ) {
        // The icon is rebuilt before the field changes; a null colour leaves both unchanged.
        if( color != null ) {
            setIcon( createIcon( color ) ); // needed for color
            this.color = color;
        }
    }

    public Color getColor() {
        return color;
    }

    private ImageIcon createIcon( Color color ) {
        ImageIcon icon = HtmlEditorUtils.getResourceImage( "font_color.gif" );
        // The 29x16 image holds the 16-pixel base icon on the left, a 4-pixel colour bar along its
        // bottom at y 12 to 15, and a dropdown arrow on the right.
        BufferedImage image = new BufferedImage( 29, 16,
            BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.drawImage( icon.getImage(), 0, 0, icon.getImageObserver() );
        g.setColor( color == null ? this.getBackground() : color );
        g.fillRect( 0, 12, 16, 4 );
        g.setColor( Color.BLACK );

        int x = 21;
        int y = 6;
        // Four rows, each narrower by one pixel on both sides, draw a downward triangle from x 21
        // to 28 at y 6 down to x 24 to 25 at y 9.
        for( int i = 0; i < 4; i++ ) 
			g.drawLine( x + i, y + i, x + 7 - i, y + i );
        
        return new ImageIcon( image );
    }
}
