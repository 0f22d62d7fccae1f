package com.inet.report.filechooser.keywords;

import com.inet.lib.swing.LaF;
import com.inet.report.filechooser.model.IFile;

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

/**
 * Class to handle a tag / keyword for the filechooser search. Can be in the <i>static form</i> (when created with
 * {@link #KeywordTag(String, List, int, boolean)} with <code>isEditable</code> <i><b>false</b></i>), without a
 * <code>REMOVE</code> button, or in the <i>editable form</i> (when created with
 * {@link #KeywordTag(String, List, int, boolean)} with <code>isEditable</code> <i><b>true</b></i>), with a
 * <code>REMOVE</code> button.
 */
public class KeywordTag extends JPanel {

    private static final long serialVersionUID = 3260951529864605430L;

    private String name;

    private int totalCount;

    private List<IFile> resources;

    private JButton closeButton;

    private JLabel countLabel;

    private JLabel nameLabel;

    private boolean isEditable;

    // true while the tag is marked for removal with the close button
    private boolean markedForRemoval = false;

    // set to true while the mouse-cursor is over the tag (button) panel
    private boolean hovered = false;

    // determines the difference of the highlight color of the tagPanel to the selectionColor
    private static final int ADDFAKTOR = 120;

    // divisor for the highest rgb channel of the color that is highlighted
    private static final double MULFAKTOR = 1.1;

    // used to get the selection color of the look and feel
    private JTextField selectionField = new JTextField();

    /**
     * Resources must not be null, because buildUi walks the list and uses its size for the count
     * label. TotalCount is the number of files the count is measured against.
     */
    public KeywordTag( String name, List<IFile> resources, int totalCount, boolean isEditable ) {
        setOpaque( false );
        this.name = name;
        this.resources = resources;
        this.totalCount = totalCount;
        this.isEditable = isEditable;
        // Some look and feels leave the text field's selection color unset, so this fallback gives
        // paint a color for the focus highlight and outline.
        if( selectionField.getSelectionColor() == null ) {
            selectionField.setSelectionColor( LaF.jfcBlueDark );
        }
        // BuildUi reads name, resources, totalCount and isEditable, so it must run after they are
        // assigned.
        buildUi();
    }

    @Override
    public void paint( Graphics g ) {
        // Enable anti-aliasing
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // True if the current focus owner is a child of this panel
        boolean selected = isAncestorOf( KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() );

        // By default the gradient runs from the brighter background at the top to the plain
        // background at the bottom, with a darker outline. Hover and focus below swap or replace
        // these colors.
        Color background = getBackground();
        Color brighter = background.brighter();
        Color c1 = brighter;
        Color c2 = background;
        Color stroke = background.darker();
        // Determine the right colors
        if( hovered ) {
            if( selected ) {
                // This panel is focused and hovered: the highlight color is at the top
                c2 = brighter;
                c1 = getHighlightColor( selectionField.getSelectionColor() );
                stroke = selectionField.getSelectionColor();
            } else {
                // This panel is hovered: the brighter background is at the bottom
                c2 = brighter;
                c1 = background;
            }
        } else {
            if( selected ) {
                // This panel is focused: the highlight color ( = Selection color ) is at the bottom
                c2 = getHighlightColor( selectionField.getSelectionColor() );
                stroke = selectionField.getSelectionColor();
            }
        }
        // Fill the panel
        g2d.setPaint( new GradientPaint( 0, 0, c1, 0, getHeight(), c2 ) );
        // Width and height are reduced by one so the outline stays inside the bounds. The arc is
        // two thirds of the height wide and the full height tall, so a 24 pixel tall tag gets a 16
        // by 24 arc and half-elliptic ends.
        g2d.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, getHeight() * 2 / 3, getHeight() );
        // Draw the border
        g2d.setColor( stroke );
        g2d.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, getHeight() * 2 / 3, getHeight() );
        // The shape is drawn before super.paint, so the children and the strike-through are
        // painted over it. The panel is not opaque, so the default background fill does not cover
        // the gradient.
        super.paint( g );
    }

    /**
     * @return the panel's preferred size. Limits the panel's preferred width to the visible width of its parent.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The parent must be a JComponent. The width is capped 10 pixels below the parent's
        // visible width, so a parent showing 300 pixels caps the tag at 290.
        Rectangle r = ( (JComponent)getParent() ).getVisibleRect();
        r.width -= 10;
        if( size.width > r.width ) {
            size.width = r.width;
        }
        return size;
    }

    /**
     * Builds the user interface of the tag. The <i>static form</i> is initialized, when isEditable is set
     * <i><b>false</b></i>. Else, the <i>editable form</i> is initialized, with the functionality to mark the tag for
     * removal.
     */
    private void buildUi() {
        setLayout( new BorderLayout() );

        if( isEditable ) {
            // In the editable form the right inset is smaller, because the close button ends the
            // row there.
            setBorder( BorderFactory.createEmptyBorder( 3, 8, 3, 4 ) );
        } else {
            setBorder( BorderFactory.createEmptyBorder( 3, 6, 3, 6 ) );
        }

        // The tooltip of the count label lists the name of every file of this tag, one name per
        // line.
        StringBuilder html = new StringBuilder();
        html.append( "<html>" );

        for( IFile r : resources ) {
            html.append( r.getName() );
            html.append( "<br>" );
        }
        html.append( "</html>" );

        // Like the tag itself, the east part reports the keyword from toString.
        JPanel eastPart = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) ) {
            private static final long serialVersionUID = -6708799176393587418L;

            @Override
            public String toString() {
                // Return the keyword of the tag
                return name;
            }
        };
        eastPart.setOpaque( false );

        // This adapter is shared by the panel, its labels and the close button, so moving between
        // children keeps the tag hovered. An exit from one child clears the flag until the enter
        // on the next one sets it again.
        MouseAdapter hoveringMouseAdapter = new MouseAdapter() {

            @Override
            public void mouseExited( MouseEvent e ) {
                super.mouseExited( e );
                // Hovering stops
                hovered = false;
                repaint();
            }

            @Override
            public void mouseEntered( MouseEvent e ) {
                super.mouseEntered( e );
                // Hovering starts
                hovered = true;
                repaint();
            }
        };

        FocusAdapter focusAdapter = new FocusAdapter() {
            @Override
            public void focusLost( FocusEvent e ) {
                super.focusLost( e );
                // Need to update the panel's background color for a focused panel
                repaint();
            }

            @Override
            public void focusGained( FocusEvent e ) {
                super.focusGained( e );
                // Need to update the panel's background color for a focused panel
                repaint();
            }
        };

        nameLabel = new JLabel( name );
        nameLabel.setToolTipText( name );

        // This shows the files of this keyword against all files, for example 3/7.
        countLabel = new JLabel( resources.size() + "/" + totalCount );
        countLabel.setToolTipText( html.toString() );

        closeButton = new JButton(
                new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.png" ) ) );
        closeButton.setName( name );
        closeButton.setRolloverEnabled( true );
        closeButton.setRolloverIcon( new ImageIcon(
                getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.png" ) ) );
        closeButton.setContentAreaFilled( false );
        closeButton.setBorderPainted( false );
        closeButton.setPreferredSize( new Dimension( 16, 16 ) );
        closeButton.addMouseListener( hoveringMouseAdapter );
        // The toggle only flips the flag and the icons. Nothing is removed here, because the model
        // reads isMarkedForRemoval later.
        closeButton.addActionListener( new ActionListener() {

            // Toggles the removal mark of the tag
            public void actionPerformed( ActionEvent e ) {

                // While the tag is marked for removal, the button becomes an Undo button
                markedForRemoval = !markedForRemoval;

                if( markedForRemoval ) {
                    // Change button icons for Undo
                    closeButton.setIcon( new ImageIcon(
                            getClass().getResource( "/com/inet/report/repository/filechooser/images/undo_16.png" ) ) );
                    closeButton.setRolloverIcon( new ImageIcon( getClass()
                            .getResource( "/com/inet/report/repository/filechooser/images/undo_16_hover.png" ) ) );
                } else {
                    // Change button icons for Remove
                    closeButton.setIcon( new ImageIcon(
                            getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.png" ) ) );
                    closeButton.setRolloverIcon( new ImageIcon( getClass()
                            .getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.png" ) ) );
                }
                // The repaint draws or clears the strike-through in paintComponent.
                repaint();
            }
        } );

        add( nameLabel, BorderLayout.CENTER );
        // The count only shows when more than one file is considered. With a single file, a tag
        // built by KeywordModel could only read 1/1.
        if( totalCount > 1 ) {
            eastPart.add( new JSeparator( SwingConstants.VERTICAL ) );
            eastPart.add( countLabel );
        }

        if( isEditable ) {
            eastPart.add( new JSeparator( SwingConstants.VERTICAL ) );
            eastPart.add( closeButton );

            // Show a pointing hand on this panel
            setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            // Needed to enable the panel for any mouse action
            super.addMouseListener( hoveringMouseAdapter );

            // All mouse actions should keep regarded on each child component
            nameLabel.addMouseListener( hoveringMouseAdapter );
            countLabel.addMouseListener( hoveringMouseAdapter );

            // The update of the background color is not only needed concerning the panel,
            // but also on its closeButton
            closeButton.addFocusListener( focusAdapter );
        }
        add( eastPart, BorderLayout.EAST );
    }

    /**
     * @return true, if this tag is marked to be removed
     */
    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    /**
     * For {@link KeywordModel}
     * 
     * @return the files that are associated with the tag
     */
    public List<IFile> getResources() {
        return resources;
    }

    /**
     * @return the tag name
     */
    @Override
    public String toString() {
        return name;
    }

    // Also registers the listener on the labels
    @Override
    public synchronized void addMouseListener( MouseListener l ) {
        super.addMouseListener( l );
        // The labels must already exist, and the constructor creates them in buildUi. BuildUi
        // registers on the panel through super.addMouseListener, which bypasses this override.
        countLabel.addMouseListener( l );
        nameLabel.addMouseListener( l );
    }

    // Also unregisters the listener from the labels
    @Override
    public synchronized void removeMouseListener( MouseListener l ) {
        super.removeMouseListener( l );
        countLabel.removeMouseListener( l );
        nameLabel.removeMouseListener( l );
    }

    @Override
    protected void paintComponent( Graphics g ) {
        // This runs before the children are painted, so the labels and button are drawn on top of
        // the strike-through.
        super.paintComponent( g );
        if( markedForRemoval ) {
            // strike through the tag
            int width = getWidth();
            int height = getHeight();
            g.setColor( Color.GRAY );
            int distToCloseButton = 4;
            if( markedForRemoval ) {
                // The lines stop before the close button plus a 4 pixel gap. In a 120 pixel wide
                // tag with a 16 pixel button they end at x = 96.
                distToCloseButton += closeButton.getWidth() + 4;
            }
            // Three one-pixel lines around the vertical middle form a bar 3 pixels thick.
            g.drawLine( 4, height / 2 - 1, width - distToCloseButton, height / 2 - 1 );
            g.drawLine( 4, height / 2, width - distToCloseButton, height / 2 );
            g.drawLine( 4, height / 2 + 1, width - distToCloseButton, height / 2 + 1 );
        }
    }

    /**
     * Creates a new {@link Color} with RGB values raised by <code>brightnessAdd</code>
     * 
     * @param color Color, to highlight
     * @param brightnessAdd the color's brightness will rise by this value
     * @param brightnessMul the color's highest RGB value is divided by this value
     * @return the highlighted color
     */
    private static Color adjustColor( Color color, int brightnessAdd, double brightnessMul ) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Every channel equal to the maximum is divided, then each channel gets brightnessAdd and
        // is capped at 255. For example, (50,100,200) with 120 and 1.1 gives 170, 220, and 200/1.1
        // = 181 + 120 = 301, which is capped, so the result is (170,220,255).
        int max = Math.max( Math.max( r, g ), b );
        r = Math.min( (int)( ( (double)r ) * ( 1 / ( r == max ? brightnessMul : 1.0 ) ) ) + brightnessAdd, 255 );
        g = Math.min( (int)( ( (double)g ) * ( 1 / ( g == max ? brightnessMul : 1.0 ) ) ) + brightnessAdd, 255 );
        b = Math.min( (int)( ( (double)b ) * ( 1 / ( b == max ? brightnessMul : 1.0 ) ) ) + brightnessAdd, 255 );
        return new Color( r, g, b );
    }

    /**
     * Builds the highlight color from the current selection color
     * 
     * @param sColor the current selection color
     * @return the highlighted color
     */
    public static Color getHighlightColor( Color sColor ) {
        // A null color is returned unchanged.
        if( sColor != null ) {
            sColor = adjustColor( sColor, ADDFAKTOR, MULFAKTOR );
        }
        return sColor;
    }
}
