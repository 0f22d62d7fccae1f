/*
 * Keeps all popup items in one vertical panel inside a borderless scroll pane, so a long menu
 * shows a vertical scrollbar instead of running off the screen. Adding items, inserting them,
 * adding separators and removeAll are all redirected into that panel, and the panel serves as the
 * menu element whose children menu selection walks. getPreferredSize caps the height by the screen
 * space below the invoker, and show places submenu popups just right of the panel. While shown, a
 * listener on the invoker's window hides the popup when that window is minimized or deactivated;
 * setVisible(false) removes that listener again.
 */
package com.inet.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A popup with stacked Menus. It show as much as possible on the screen. And create a scrollbar for the rest 
 * See {@link JPopupMenu} 
 */
public class ScrollPopup extends JPopupMenu {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The popup's only direct child; its viewport holds the content panel.
	 */
	private JScrollPane sp;
	
	/**
	 * Receives every item added to this popup and is also reported as the popup's component and as
	 * the source of its sub elements.
	 */
	private MenuPanel content;
	
	/**
	 * Added to the invoker's window in show and removed in setVisible(false), so the popup closes
	 * when that window is iconified or loses activation.
	 */
	private WindowAdapter windowAdapter = new WindowAdapter() {
		@Override
		public void windowIconified(WindowEvent e) {
			// Hiding goes through the overridden setVisible, which also unregisters this adapter
			// from the window.
			if( isVisible() ) setVisible(false);
        }
		@Override
        public void windowDeactivated(WindowEvent e) {
			if( isVisible() ) setVisible(false);
        }
	};
	
	/**
	 * @see {@link JPopupMenu#JPopupMenu()}
	 */
	public ScrollPopup() {
		this(null);
	}
	
	/**
     * @see {@link JPopupMenu#JPopupMenu(String)}
	 */
	public ScrollPopup(String name) {
		super(name);
		
		content = new MenuPanel();
		// A Y-axis BoxLayout stacks the items top to bottom in the order they are added.
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		sp = new JScrollPane();
        sp.setBorder(null);
        sp.setViewportBorder(null);
        // Keeping the scroll pane and its scrollbar unfocusable leaves keyboard focus with menu
        // navigation.
        sp.setFocusable(false);
        sp.getVerticalScrollBar().setFocusable(false);
        
        // One scroll unit equals the menu item font size, so a 13 point font scrolls 13 pixels per
        // unit; 12 is used when no font is set.
        Font font = new JMenuItem(" ").getFont();
        int speed = 12;
        if(font!=null) {
        	speed = font.getSize();
        }
        sp.getVerticalScrollBar().setUnitIncrement(speed);
        
        sp.setViewportView(content);
        
        // super.add is required here because the overridden add would put the scroll pane into its
        // own content panel.
        super.add(sp);
	}
	
	public void setMenuPanelBackground(Color color) {
		content.setBackground(color);
	}
	
	@Override
	/**
     * Returns component perferred size, but reduced to the available  
	 */
	public Dimension getPreferredSize() {
		// Example: with a screen 1080 high, the invoker at y 900 and 30 high, and insets of 40
		// bottom and 0 top, maxY is 1080 - 900 - 30 - 40 - 0 - 2 = 108, so a 300 pixel menu is cut
		// to 108 and widened by the scrollbar width; any result below 50 is raised to 50.
		Dimension dim = super.getPreferredSize(); 
		// Without an invoker the unreduced preferred size is returned.
		if(getInvoker()!=null) {
			GraphicsConfiguration cfg = getInvoker().getGraphicsConfiguration();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(cfg);
			Rectangle rect = cfg.getBounds();
			Point p = getInvoker().getLocationOnScreen();
			int maxY = rect.height - p.y - getInvoker().getHeight() - insets.bottom - insets.top - 2;
			if(maxY<50) maxY = 50;
			if(dim.height>maxY) {
				dim.height= maxY;
				// The added width keeps the scrollbar from covering item text once it appears.
				dim.width+= sp.getVerticalScrollBar().getMinimumSize().width;
			}
		}
		return dim;
	}
	
	@Override
	/**
     * @see {@link JPopupMenu#insert(Component, int)}
     * 
     * negative positions are not supported
	 */
    public void insert(Component component, int index) {
    	// Inserted components go into the content panel, the same as added ones.
    	add(component, index);
    }
    
    @Override
    /**
	 * @see {@link JPopupMenu#add(JMenuItem)}
     */
    public JMenuItem add(final JMenuItem menuItem) {
    	// Items are placed in the content panel rather than in the popup itself, so they scroll
    	// with it.
    	content.add(menuItem);
	    return menuItem;
    }

    @Override
    /**
	 * @see {@link JPopupMenu#add(Component component, int index)}
     * 
     * negative positions are not supported
     */
    public Component add(Component component, int index) {
    	content.add(component, index);
		return component;
    }
    
	@Override
	/**
	 * @see {@link JPopupMenu#show(Component, int, int)}
	 */
	public void show(Component invoker, int x, int y) {
		if(invoker!=null) {
			Window windowAncestor = SwingUtilities.getWindowAncestor(invoker);
			if(windowAncestor!=null) {
				windowAncestor.addWindowListener(windowAdapter);
			}
		}
		
		// Look-and-feel submenu offsets; UIManager.getInt yields 0 when a key is missing.
		int defaultMenuOffsetX = UIManager.getInt("Menu.submenuPopupOffsetX");
		int defaultMenuOffsetY = UIManager.getInt("Menu.submenuPopupOffsetY");
		
		// Example: with a vertical offset of 2, a requested y of 0 becomes 2; a larger y is left
		// unchanged.
		if (y < defaultMenuOffsetY) {
			y = defaultMenuOffsetY;
		}
		
		super.show(invoker, x, y);
		
		// The x value is the panel's preferred width plus the horizontal offset, so each direct
		// JMenu child opens its submenu just past the panel's right edge.
		int contentOffset = content.getPreferredSize().width + defaultMenuOffsetX;
		Component[] comps = content.getComponents();
		for (Component comp: comps) {
			if (comp instanceof JMenu) {
				((JMenu) comp).setMenuLocation(contentOffset, defaultMenuOffsetY);
			}
		}
	}
	
	@Override
	/**
	 * @see {@link JPopupMenu#setVisible(boolean)}
	 */
	public void setVisible(boolean visible) {
		Component invoker = getInvoker();
		if(invoker!=null && !visible) {
			Window windowAncestor = SwingUtilities.getWindowAncestor(invoker);
			if(windowAncestor!=null) {
				windowAncestor.removeWindowListener(windowAdapter);
			}
		}
		super.setVisible(visible);
	}
	
    @Override
	 /**
	  * @see {@link JPopupMenu#addSeparator()}
	  */
    public void addSeparator() {
    	// The separator is stacked in the scrolling panel like any other item.
    	content.add(new JSeparator());
    }
    
    @Override
   	/**
   	 * @see {@link JPopupMenu#add(Component)}
   	 */
    public Component add(Component component) {
    	content.add(component);
    	return component;
    }
    
    @Override
    public MenuElement[] getSubElements() {
        // Menu selection reads the items through the content panel, so keyboard navigation reaches
        // items inside the scroll pane.
        return content.getSubElements();
    }
    
    @Override
    public void removeAll() {
    	// Only the items are cleared; the scroll pane stays, so the popup can be refilled and
    	// reused.
    	content.removeAll();
    }
    
    @Override
    public Component getComponent() {
        return content;
    }
    
    /**
     * A panel that is a MenuElement only to expose its children; its mouse, key and selection
     * callbacks do nothing.
     */
    private class MenuPanel extends JPanel implements MenuElement {
 
		private static final long serialVersionUID = 1L;

		@Override
		public Component getComponent() {
            return this;
        }
		
        @Override
        public void processMouseEvent(MouseEvent event, MenuElement path[], MenuSelectionManager manager) {
            // do nothing
        }

        @Override
        public void processKeyEvent(KeyEvent event, MenuElement path[], MenuSelectionManager manager) {
            // do nothing
        }

        @Override
        public void menuSelectionChanged(boolean isIncluded) {
            // do nothing
        }

        @Override
        public MenuElement[] getSubElements() {
	        // Only MenuElement children are collected, in panel order, so separators are skipped
	        // and a panel with no menu items yields an empty array.
	        ArrayList<MenuElement> list = new ArrayList<MenuElement>();
	        for (int i=0; i<content.getComponentCount(); i++) {
	        	Component component = content.getComponent(i);
	        	if (component instanceof MenuElement) {
	        		list.add((MenuElement)component);
	        	}
	        }
	        return list.toArray(new MenuElement[list.size()]);
        }
    }

}
