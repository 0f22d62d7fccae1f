/*
 * Shows help pages in a separate frame, one closable tab per URL, with a title bar on top that
 * carries the navigation bar of the selected page. The first addHelpPage call builds the frame
 * lazily, so it must come before showHelpDialog, which would otherwise dereference a null frame.
 * Tab selection changes move the selected HelpTab's NavigationBar into topFrame. Hiding the frame,
 * by Escape, the close box or removing the last tab, empties every tab. Mouse handlers hit-test
 * each tab's CloseTabIcon to switch its look and close the tab.
 */
package com.izforge.izpack.installer;

import com.inet.looks.plastic.PlasticLookAndFeel;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.gui.IconsDatabase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HelpBrowser
{
    private JFrame helpframe;
    private JTabbedPane helpTabs;
    private TopFrame topFrame;
    /**
     * X position of the first tab, recorded when a tab is added to an empty pane; the hit tests
     * subtract it to shift an icon's last painted bounds by how far the tabs have moved since.
     */
    private int taboffset = 0;
    /**
     * The three close-button images are static and shared by every instance; each constructor call
     * reloads them, and a failed load leaves the field null so CloseTabIcon paints nothing for
     * that state.
     */
    private static Icon ICON_NORMAL;
    private static Icon ICON_HOVER;
    private static Icon ICON_PRESSED;
    private LocaleDatabase langpack;
    private IconsDatabase icons;
    private ImageIcon topImage;

    /**
     * Loads the close-button images only; load failures are swallowed, so construction never
     * throws for a missing resource.
     */
    public HelpBrowser()
    {
        try
        {
            ICON_NORMAL = ResourceManager.getInstance().getImageIconResource("com/inet/setup/help/images/help_close_13.gif");
            ICON_HOVER = ResourceManager.getInstance().getImageIconResource("com/inet/setup/help/images/help_close_hover_13.gif");
            ICON_PRESSED = ResourceManager.getInstance().getImageIconResource("com/inet/setup/help/images/help_close_pressed_13.gif");
        }
        catch (ResourceNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Requires langpack to be set, because the frame and topFrame titles are looked up in it.
     * Builds the frame, content pane, Escape binding, tab pane with its listeners and topFrame,
     * then packs to the tab pane's preferred size.
     */
    private void initHelpFrame()
    {
        JPanel content = null;
        helpframe = new JFrame(langpack.getString("installer.help"))
        {
            private static final long serialVersionUID = 1L;

            // Hiding clears all tabs, so a reopened frame starts empty.
            public void setVisible(boolean visible)
            {
                if (!visible)
                {
                    // Removes from the last index down so the remaining indices stay valid. Each
                    // removal goes through the overridden remove, which hides the frame again once
                    // the count hits zero; that nested call finds no tabs and just hides.
                    for (int i = helpTabs.getTabCount() - 1; i >= 0; i--)
                    {
                        helpTabs.remove(helpTabs.getComponentAt(i));
                    }
                }
                super.setVisible(visible);
            }
        };
        ResourceManager rm = ResourceManager.getInstance();
        try
        {
            // A failed load leaves topImage null, and the content pane then paints normally.
            topImage = rm.getImageIconResource("com/inet/setup/images/topimage.png");
        }
        catch (ResourceNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        helpframe.setContentPane(new JPanel()
        {
            private static final long serialVersionUID = 1L;

            // With an image, paints a white background, then the image flush with the top right
            // corner, then only the children, so the panel's own background never covers the
            // image. Example: width 800 and image width 300 draw the image at x 500.
            public void paint(Graphics g)
            {
                if (topImage != null)
                {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    Image img = topImage.getImage();
                    g.drawImage(img, getWidth() - topImage.getIconWidth(), 0, this);
                    super.paintChildren(g);
                }
                else
                    super.paint(g);
            }

            public void update(Graphics g)
            {
                // Paints without the default clear that update would do first.
                paint(g);
            }
        });
        try
        {
            helpframe.setIconImage(ResourceManager.getInstance().getImageIconResource("com/inet/setup/images/installer.cc.ico.png").getImage());
        }
        catch (ResourceNotFoundException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // Closing the window hides it through setVisible(false), so the tabs are cleared the same
        // way as with Escape.
        helpframe.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        content = (JPanel) helpframe.getContentPane();
        ActionMap paneActionMap = content.getRootPane().getActionMap();
        InputMap paneInputMap = content.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Escape anywhere in the focused help window hides it.
        paneActionMap.put("escape", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                helpframe.setVisible(false);
            }
        });
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        content.setLayout(new BorderLayout());
        content.setBackground(PlasticLookAndFeel.getTabBackGround());
        content.setOpaque(true);
        helpTabs = new JTabbedPane()
        {
            private static final long serialVersionUID = 1L;

            // Fires a state change after each removal so the change listener swaps in the
            // navigation bar of the newly selected tab, or removes it; an empty pane hides the
            // frame.
            public void remove(Component component)
            {
                super.remove(component);
                super.fireStateChanged();
                if (getTabCount() == 0) helpframe.setVisible(false);
            }
        };
        helpTabs.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Ignores clicks outside any tab; otherwise closes the tab when the click lies
                // inside its close icon.
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                // The cast relies on every tab icon being a CloseTabIcon, as addHelpPage sets.
                Rectangle bounds = ((CloseTabIcon) helpTabs.getIconAt(tabForCoordinate)).getBounds();
                Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                // The icon's bounds are from its last paint; adding the first tab's current x and
                // subtracting taboffset moves them by any shift of the tab row. Example: icon at
                // 120, first tab now at -48, taboffset 2 gives a hit area starting at 70.
                bounds.x = bounds.x + firsttabBounds.x - taboffset;
                if (bounds.contains(e.getX(), e.getY())) helpTabs.remove(helpTabs.getComponentAt(tabForCoordinate));
                super.mouseClicked(e);
            }

            public void mousePressed(MouseEvent e)
            {
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(tabForCoordinate);
                Rectangle bounds = closeTabIcon.getBounds();
                Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                bounds.x = bounds.x + firsttabBounds.x - taboffset;
                if (bounds.contains(e.getX(), e.getY()))
                {
                    // Shows the pressed image only when the press lands on the close icon.
                    closeTabIcon.setType(CloseTabIcon.TYPE_PRESSED);
                    helpTabs.repaint(bounds);
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(tabForCoordinate);
                Rectangle bounds = closeTabIcon.getBounds();
                Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                bounds.x = bounds.x + firsttabBounds.x - taboffset;
                // Releasing over the close icon closes the tab; anywhere else in the tab resets
                // the icon to normal.
                if (bounds.contains(e.getX(), e.getY()))
                {
                    helpTabs.remove(helpTabs.getComponentAt(tabForCoordinate));
                }
                else
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                helpTabs.repaint(bounds);
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(tabForCoordinate);
                Rectangle bounds = closeTabIcon.getBounds();
                // Entering the pane resets the icon under the pointer without hit-testing it;
                // mouseMoved sets hover afterwards.
                closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                helpTabs.repaint(bounds);
            }

            public void mouseExited(MouseEvent e)
            {
                // Leaving the pane resets every icon, since no move event arrives to clear a hover
                // or pressed look.
                for (int i = 0; i < helpTabs.getTabCount(); i++)
                {
                    CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(i);
                    Rectangle bounds = closeTabIcon.getBounds();
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                    helpTabs.repaint(bounds);
                }
            }
        });
        helpTabs.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                // Hover image while over the close icon, normal otherwise; only the icon's area is
                // repainted.
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(tabForCoordinate);
                Rectangle bounds = closeTabIcon.getBounds();
                Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                bounds.x = bounds.x + firsttabBounds.x - taboffset;
                if (bounds.contains(e.getX(), e.getY()))
                    closeTabIcon.setType(CloseTabIcon.TYPE_HOVER);
                else
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                helpTabs.repaint(bounds);
            }

            public void mouseDragged(MouseEvent e)
            {
                // While dragging, the icon looks pressed only while the pointer stays on it.
                int tabForCoordinate = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (tabForCoordinate < 0) return;
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(tabForCoordinate);
                Rectangle bounds = closeTabIcon.getBounds();
                Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                bounds.x = bounds.x + firsttabBounds.x - taboffset;
                if (bounds.contains(e.getX(), e.getY()))
                    closeTabIcon.setType(CloseTabIcon.TYPE_PRESSED);
                else
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                helpTabs.repaint(bounds);
            }
        });
        // Keeps tabs in one scrolling row, which is why tab positions can shift and the hit tests
        // correct by taboffset.
        helpTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        helpTabs.addChangeListener(new ChangeListener()
        {
            // Does nothing until topFrame exists. Removes every NavigationBar from topFrame, then
            // adds the selected tab's bar on the west side, if any, and revalidates. The cast
            // relies on every tab component being a HelpTab.
            public void stateChanged(ChangeEvent e)
            {
                if (topFrame != null)
                {
                    if (topFrame.getComponentCount() > 0)
                    {
                        for (Component cmp : topFrame.getComponents())
                        {
                            if (cmp != null && cmp instanceof NavigationBar)
                            {
                                topFrame.remove(cmp);
                            }
                        }
                    }
                    Component selectedComponent = helpTabs.getSelectedComponent();
                    if (selectedComponent != null)
                    {
                        NavigationBar navigationBar = ((HelpTab) selectedComponent).getNavigationBar();
                        if (navigationBar != null) topFrame.add(navigationBar, BorderLayout.WEST);
                    }
                    topFrame.invalidate();
                    topFrame.validate();
                    topFrame.repaint();
                }
            }
        });
        // Sets the size that pack gives the frame.
        helpTabs.setPreferredSize(new Dimension(800, 600));
        content.add(helpTabs, BorderLayout.CENTER);
        // Created after the change listener is registered; earlier state changes are skipped by
        // its null check.
        topFrame = new TopFrame(langpack.getString("installer.help"));
        content.add(topFrame, BorderLayout.NORTH);
        helpframe.pack();
    }

    /**
     * Null langpack or icons keep the previously stored values, so the first call needs a non-null
     * langpack. A URL already open is only selected; otherwise a new tab with an empty title and a
     * close icon is added, selected, and then given its URL.
     */
    public void addHelpPage(URL helpurl, LocaleDatabase langpack, IconsDatabase icons)
    {
        if (langpack != null) this.langpack = langpack;
        if (icons != null) this.icons = icons;
        if (helpframe == null) initHelpFrame();
        for (int i = 0; i < helpTabs.getTabCount(); i++)
        {
            Component component = helpTabs.getComponentAt(i);
            if (component instanceof HelpTab)
            {
                HelpTab existingTab = (HelpTab) component;
                // Compares the string forms, so two URLs match only when spelled identically.
                if (existingTab.getUrl().toString().equals(helpurl.toString()))
                {
                    helpTabs.setSelectedIndex(i);
                    return;
                }
            }
        }
        HelpTab helpTab = new HelpTab(helpTabs);
        helpTabs.addTab("", new CloseTabIcon(null), helpTab);
        helpTabs.setSelectedComponent(helpTab);
        // Records the first tab's position only when this tab is alone, including after all
        // earlier tabs were closed.
        if (helpTabs.getTabCount() == 1)
        {
            Rectangle tabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
            taboffset = tabBounds.x;
        }
        // The URL is set after the tab is added and selected.
        helpTab.setUrl(helpurl);
    }

    public void showHelpDialog(JFrame parent)
    {
        // An already visible frame is left where it is; otherwise it is centered on the parent
        // before showing.
        if (!helpframe.isVisible())
        {
            setRelativeLocation(parent, helpframe);
            helpframe.setVisible(true);
        }
    }

    public boolean isHelpFrameVisible()
    {
        if (helpframe == null) return false;
        return helpframe.isVisible();
    }

    /**
     * Centers child over parent, then clamps it inside the screen minus its insets. Example:
     * parent at (100, 100) sized 800x600 gives center (500, 400); a 400x300 child goes to (300,
     * 250).
     */
    public static void setRelativeLocation(Component parent, Component child)
    {
        Point parentlocation = null;
        Dimension parentsize = null;
        // A parent not on screen is replaced by its window; with no window, the screen center is
        // used with the parent's own size.
        if (!parent.isShowing())
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor(parent);
            if (windowAncestor == null) windowAncestor = SwingUtilities.windowForComponent(parent);
            if (windowAncestor == null)
                parentlocation = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            else
            {
                parent = windowAncestor;
                parentlocation = windowAncestor.getLocationOnScreen();
            }
            parentsize = parent.getSize();
        }
        else
        {
            parentlocation = parent.getLocationOnScreen();
            parentsize = parent.getSize();
            // For a showing JComponent only its visible part is used, so a scrolled parent centers
            // the child on what the user sees.
            if (parent instanceof JComponent)
            {
                JComponent jcomp = (JComponent) parent;
                Rectangle visibleRect = jcomp.getVisibleRect();
                parentlocation.x += visibleRect.x;
                parentlocation.y += visibleRect.y;
                parentsize.width = visibleRect.width;
                parentsize.height = visibleRect.height;
            }
        }
        Dimension childsize = child.getSize();
        GraphicsConfiguration graphicsConfiguration = parent.getGraphicsConfiguration();
        // Falls back to the default screen when the parent has no graphics configuration.
        if (graphicsConfiguration == null) graphicsConfiguration = GraphicsEnvironment
                .getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle graphicsBounds = graphicsConfiguration.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point centerPoint = new Point(parentlocation.x + parentsize.width / 2, parentlocation.y + parentsize.height / 2);
        Point childPoint = new Point(centerPoint.x - childsize.width / 2, centerPoint.y - childsize.height / 2);
        // The right and bottom clamps run after the left and top ones, so a child larger than the
        // screen ends up aligned to the right or bottom edge, not the left or top.
        if (childPoint.x < graphicsBounds.x + screenInsets.left) childPoint.x = graphicsBounds.x + screenInsets.left;
        if (childPoint.x + childsize.width > graphicsBounds.x + screenSize.width - screenInsets.right)
            childPoint.x = graphicsBounds.x + screenSize.width - childsize.width - screenInsets.right;
        if (childPoint.y < graphicsBounds.y + screenInsets.top) childPoint.y = graphicsBounds.y + screenInsets.top;
        if (childPoint.y + childsize.height > graphicsBounds.y + screenSize.height - screenInsets.bottom)
            childPoint.y = graphicsBounds.y + screenSize.height - childsize.height - screenInsets.bottom;
        child.setLocation(childPoint);
    }

    /**
     * A 13x13 close icon that records where it was last painted so the mouse handlers can hit-test
     * it; before the first paint its bounds are (0, 0, 13, 13). The type set by the handlers picks
     * one of the three shared images at paint time.
     */
    private class CloseTabIcon implements Icon
    {

        private int x_pos;
        private int y_pos;
        private int width;
        private int height;
        private Icon fileIcon;
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_HOVER = 1;
        public static final int TYPE_PRESSED = 2;
        private int type = TYPE_NORMAL;

        public CloseTabIcon(Icon fileIcon)
        {
            // The passed icon only matters until the first paint, which replaces it with the image
            // for the current type.
            if (fileIcon == null) fileIcon = ICON_NORMAL;
            this.fileIcon = fileIcon;
            width = 13;
            height = 13;
        }

        public void setType(int iconType)
        {
            type = iconType;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Stores the paint position that getBounds reports to the hit tests.
            this.x_pos = x;
            this.y_pos = y;
            switch (type)
            {
                case TYPE_NORMAL:
                    fileIcon = ICON_NORMAL;
                    break;
                case TYPE_HOVER:
                    fileIcon = ICON_HOVER;
                    break;
                case TYPE_PRESSED:
                    fileIcon = ICON_PRESSED;
                    break;
            }
            // Skips painting when the image for this state failed to load.
            if (fileIcon != null) fileIcon.paintIcon(c, g, x, y);
        }

        public int getIconWidth()
        {
            // Fixed at 13, the same as the stored width.
            return 13;
        }

        public int getIconHeight()
        {
            return height;
        }

        public Rectangle getBounds()
        {
            return new Rectangle(x_pos, y_pos, width, height);
        }
    }
}
