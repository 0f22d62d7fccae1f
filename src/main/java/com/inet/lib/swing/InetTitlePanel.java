package com.inet.lib.swing;

import com.inet.lib.swing.gradient.ColorGradientPanel;
import com.inet.lib.swing.gradient.LimitedBorderGradientPosition;
import com.inet.lib.util.SwingFunctions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A title panel with a title, an icon and a description.
 * The height of this panel is at least 65px.
 * 
 * 
 */
public class InetTitlePanel extends JPanel{

    /** Default width of the description if not specified.
     */
    private static final int DEFAULT_WIDTH= 500;
    
    private ColorGradientPanel gradientPanel;
    
    private JLabel titleLabel;
    private JLabel descriptionLabel;
    private JLabel iconLabel;
    
    private int descriptionWidth;

    private int minHeight = 65;
    /** Creates a new instance of InetTitlePanel
     */
    public InetTitlePanel() {
        this( -1 );
    }
    
    /** Creates a new instance of InetTitlePanel
     * @param title Set the title for the panel.
     * @param description Set a description for the panel.
     * @param icon Set the icon for the panel.
     */
    public InetTitlePanel(String title, String description, Icon icon) {
        this( -1 );
        setTitle( title );
        setDescription( description );
        setIcon( icon );
    }
    
    /** Creates a title, with a description width of the parameter w.
     * @param w The width of the description, the default width if not positive.
     */
    public InetTitlePanel(int w) {
        super(new BorderLayout());
        this.descriptionWidth= w<=0 ? DEFAULT_WIDTH : w;
        
        // LimitedBorderGradientPosition and ColorGradientPanel are used with these values as
        // given; they control how the gradient is placed.
        LimitedBorderGradientPosition gradientPositioner = new LimitedBorderGradientPosition( 1, 
                                                                                              2, 
                                                                                              170);
        gradientPanel = new ColorGradientPanel( Color.white, LaF.getGradientColor(), gradientPositioner);
        titleLabel= new JLabel();
        descriptionLabel= new JLabel();
        iconLabel= new JLabel();
        
        titleLabel.setName( "InetTitlePanel.Title" );
        descriptionLabel.setName( "InetTitlePanel.Description" );
        
        setBackground(Color.white);
        add(gradientPanel, BorderLayout.CENTER);
        gradientPanel.setLayout(new GridBagLayout());
        Font f = titleLabel.getFont();
        titleLabel.setFont(f.deriveFont(Font.BOLD));
        descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
        
        gradientPanel.add(titleLabel, new GridBagConstraints(
                0,0,1,1,
                0.0,0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 2), 0,0));
        gradientPanel.add(descriptionLabel, new GridBagConstraints(
                0,1,1,1,
                1.0,1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 20, 5, 5), 0,0));
        gradientPanel.add(iconLabel, new GridBagConstraints(
                1,0,1,2,
                0.0,0.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 37, 10, 10), 0,0));
        
        gradientPanel.setBorder(SwingFunctions.createSideBorder(1));
    }
    
    /** Set a new title, which should be bold on top.
     * @param title The new title.
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }
    
    /** Set the icon to be shown on the right side. 
     * @param icon The icon.
     */
    public void setIcon(Icon icon) { 
        if( icon == null ) {
            // A transparent 32x32 image keeps the icon area the same size when no icon is given,
            // so the layout does not shift.
            icon= new ImageIcon( new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB ) );
        }
        iconLabel.setIcon( icon );
    }
    
    /** Set the description for this message. If HTML is being used, or the
     * description is longer than the given width, the string must be separated with <br>'s or
     * ending <p>'s, otherwise it will be boring.. 
     * @param desc The description text.
     */
    public void setDescription(String desc) {
        // The text is first laid out at the fixed description width to get the wrapped height,
        // then that size is locked in and the plain HTML text is set back.
        descriptionLabel.setText("<html><div style='width="+descriptionWidth+"' width='"+descriptionWidth+"'>"+desc+"</div></html>");
        Dimension size = descriptionLabel.getUI().getPreferredSize(descriptionLabel);
        descriptionLabel.setPreferredSize( size );
        // Because the preferred size is already fixed, the text without the width wrapper keeps
        // the size measured above.
        descriptionLabel.setText("<html>"+desc+"</html>");
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // minHeight only grows, starting at 65, so the panel never shrinks back after it was
        // taller once.
        minHeight = Math.max( minHeight, dim.height );
        dim.height = minHeight;
        return dim;
    }

}
