package com.izforge.izpack.installer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * HelpButton
 * <pre>
 *     HelpButton hb = new HelpButton("test", icon_normal,icon_hover,icon_disabled,icon_pressed);
 *         hb.setAlignmentX(Component.LEFT_ALIGNMENT);
 *               ((FlowLayout) getButtonPanel().getLayout()).setAlignment(FlowLayout.LEFT);
 *               getButtonPanel().add(Box.createRigidArea(new Dimension(30,0)));
 *               getButtonPanel().add(hb);
 * 
 * </pre>
 * 
 * @see InnerHelpButton
 */
public class HelpButton extends JPanel
{
    /**
     * Panel holding an inner button with a round help icon label over its top-right corner, laid
     * out by hand.
     */
    private static final long serialVersionUID = 1L;

    private int buttonWidth = 100;

    private int buttonHeight = 100;

    private static final int HELP_BUTTON_SIZE = 24;

    private InnerHelpButton innerButton;

    private ImageIcon helpIconRollover;

    private ImageIcon helpIconDisabled;

    private ImageIcon helpIconOnClick;

    private JLabel jlIcon;


    /**
     * Instantiates a new help button.
     * 
     * @param buttonLabel the button string
     * @param bt the button icon
     * @param helpIconRollover the help button icon when rollover
     * @param helpIconDisabled the help button icon
     * @param helpIconOnClick the help button icon when clicked
     */
    public HelpButton(String buttonLabel, ImageIcon bt, ImageIcon helpIconRollover,
            ImageIcon helpIconDisabled, ImageIcon helpIconOnClick)
    {
        this.helpIconRollover = helpIconRollover;
        this.helpIconDisabled = helpIconDisabled;
        this.helpIconOnClick = helpIconOnClick;

        setJlIcon(new JLabel(helpIconDisabled));
        setInnerButton(new InnerHelpButton(buttonLabel, bt));

        // The panel is larger than the button by half the help icon in each direction. Example:
        // 100x100 gives 112x112.
        Dimension fixedSize = new Dimension(buttonWidth + HELP_BUTTON_SIZE / 2, buttonHeight
                + HELP_BUTTON_SIZE / 2);
        setSize(fixedSize);
        setMinimumSize(fixedSize);
        setPreferredSize(fixedSize);

        init();
    }

    /**
     * Instantiates a new help button with buttonwidth and -height.
     * 
     * @param buttonLabel the button string
     * @param bt the button icon
     * @param helpIconRollover the help button icon when rollover
     * @param helpIconDisabled the help button icon
     * @param helpIconOnClick the help button icon when clicked
     * @param width of the button
     * @param height of the button
     */
    public HelpButton(String buttonLabel, ImageIcon bt, ImageIcon helpIconRollover,
            ImageIcon helpIconDisabled, ImageIcon helpIconOnClick, int width, int height)
    {
        buttonHeight = height;
        buttonWidth = width;
        this.helpIconRollover = helpIconRollover;
        this.helpIconDisabled = helpIconDisabled;
        this.helpIconOnClick = helpIconOnClick;

        setJlIcon(new JLabel(helpIconDisabled));
        setInnerButton(new InnerHelpButton(buttonLabel, bt));

        Dimension fixedSize = new Dimension(buttonWidth + HELP_BUTTON_SIZE / 2, buttonHeight
                + HELP_BUTTON_SIZE / 2);
        setSize(fixedSize);
        setMinimumSize(fixedSize);
        setPreferredSize(fixedSize);

        init();
    }


    private void init()
    {
        /**
         * Initializes this MouseMotionListener. Checks if the mouse pointer is inside a circular
         * region where the help button is placed
         */
        getJlIcon().addMouseMotionListener(new MouseMotionAdapter()
        {
            private boolean activ = false;


            public void mouseMoved(MouseEvent e)
            {
                Point mouse = new Point(e.getX(), e.getY());
                // The hot region is a circle of radius 10 around (10,14) in label coordinates.
                Point base = new Point(HELP_BUTTON_SIZE / 2 - 2, HELP_BUTTON_SIZE / 2 + 2);

                if (mouse.distance(base) <= HELP_BUTTON_SIZE / 2 - 2)
                {
                    if (!activ)
                    {
                        getJlIcon().setIcon(helpIconRollover);
                        activ = true;
                    }
                    // Inside the circle the inner button must not look hovered, even where the two
                    // overlap.
                    getInnerButton().actionMouseLeaveEvent();
                }
                else
                {
                    if (activ)
                    {
                        getJlIcon().setIcon(helpIconDisabled);
                        activ = false;
                    }

                    // The label starts at buttonWidth-12 and the button at y=12, so the lower-left
                    // quarter of the label (x<=12, y>12) lies over the inner button. Events there
                    // are passed on to it.
                    if (e.getX() <= HELP_BUTTON_SIZE / 2 && e.getY() > HELP_BUTTON_SIZE / 2)
                        getInnerButton().actionMouseEnterEvent();
                    else
                        getInnerButton().actionMouseLeaveEvent();
                }
            }
        });
        /**
         * Initializes this MouseListener. If the mouse cursor is inside the help button region,
         * checks which help button has been clicked; a click on the part of the label lying over
         * the inner button clicks the inner button.
         */
        getJlIcon().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                Point mouse = new Point(e.getX(), e.getY());
                Point base =
                        new Point(HELP_BUTTON_SIZE / 2 - 2, HELP_BUTTON_SIZE / 2 - 2);

                if (mouse.distance(base) <= HELP_BUTTON_SIZE / 2 - 2)
                {
                    String sourceName = ((Component) e.getSource()).getName();
                    if ("DesignerHelp".equals(sourceName))
                    {}
                    if ("ServerHelp".equals(sourceName))
                    {}
                    if ("CustomHelp".equals(sourceName))
                    {}
                }
                else if (e.getX() <= HELP_BUTTON_SIZE / 2 && e.getY() > HELP_BUTTON_SIZE / 2)
                {
                    // Clicks on the overlapping corner reach the inner button only through this
                    // call, because the label receives them.
                    getInnerButton().doClick();
                }
            }


            public void mousePressed(MouseEvent e)
            {
                Point mouse = new Point(e.getX(), e.getY());
                Point base =
                        new Point(HELP_BUTTON_SIZE / 2 - 2, HELP_BUTTON_SIZE / 2 - 2);

                if (mouse.distance(base) <= HELP_BUTTON_SIZE / 2 - 2)
                {
                    getJlIcon().setIcon(helpIconOnClick);
                }
            }


            public void mouseReleased(MouseEvent e)
            {
                Point mouse = new Point(e.getX(), e.getY());
                Point base =
                        new Point(HELP_BUTTON_SIZE / 2 - 2, HELP_BUTTON_SIZE / 2 - 2);

                if (mouse.distance(base) <= HELP_BUTTON_SIZE / 2 - 2)
                {
                    getJlIcon().setIcon(helpIconRollover);
                }
            }


            public void mouseExited(MouseEvent e)
            {
                // Leaving the label always restores the resting icon, whatever state it was in.
                getJlIcon().setIcon(helpIconDisabled);
                super.mouseExited(e);
            }

        });


        // With no layout manager, bounds are set below. The label is added first, so it has the
        // lower index and is painted on top of the button.
        setLayout(null);

        add(getJlIcon());
        add(getInnerButton());

        getInnerButton().setBounds(0, HELP_BUTTON_SIZE / 2, buttonWidth, buttonHeight);
        getJlIcon().setBounds(buttonWidth - HELP_BUTTON_SIZE / 2, 0, HELP_BUTTON_SIZE,
                HELP_BUTTON_SIZE);
    }

    /**
     * Button that paints its icon and a bold, centered label itself.
     */
    public class InnerHelpButton extends JButton
    {
        private static final long serialVersionUID = 1L;

        private ImageIcon icon;

        private String label;


        public InnerHelpButton(String label, ImageIcon icon)
        {
            this.icon = icon;
            this.label = label;
        }


        public void setLabel(String label)
        {
            this.label = label;
        }


        /**
         * Setting both rollover and armed makes the button look hovered while the pointer is
         * really over the label.
         */
        public void actionMouseEnterEvent()
        {
            getModel().setRollover(true);
            getModel().setArmed(true);
        }


        public void actionMouseLeaveEvent()
        {
            getModel().setRollover(false);
            getModel().setArmed(false);
        }


        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The icon is drawn at a fixed offset from the button centre. Example: 100x100 puts it
            // at (26,16) and the label baseline at 79. The label is centred on the actual width.
            g.drawImage(icon.getImage(), buttonWidth / 2 - 24, buttonHeight / 2 - 34, this);
            g.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
            g.drawString(label, (getWidth() - g.getFontMetrics().stringWidth(label)) / 2,
                    buttonHeight / 2 + HELP_BUTTON_SIZE + 5);

        }
    }


    @Override
    public boolean isOptimizedDrawingEnabled()
    {

        /**
         * the help icon overlaps the inner button, so optimized drawing is disabled
         */
        return false;
    }

    /**
     * @param innerButton the innerButton to set
     */
    public void setInnerButton(InnerHelpButton innerButton)
    {
        this.innerButton = innerButton;
    }

    /**
     * @return the innerButton
     */
    public InnerHelpButton getInnerButton()
    {
        return innerButton;
    }

    /**
     * @param jlIcon the jlIcon to set
     */
    public void setJlIcon(JLabel jlIcon)
    {
        this.jlIcon = jlIcon;
    }

    /**
     * @return the jlIcon
     */
    public JLabel getJlIcon()
    {
        return jlIcon;
    }


}
