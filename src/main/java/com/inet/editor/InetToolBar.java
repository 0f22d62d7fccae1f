/*
 * Wraps a JToolBar in a panel and moves trailing buttons and separators that no longer fit the
 * toolbar's width into a popup menu, which opens from an expand button at the panel's east edge.
 * Resize, move, show, hide and ancestor events, as well as children being added to or removed from
 * the toolbar, all lead to relayoutComponents. That method queues the real work on the event
 * dispatch thread. extendMenus ties each popup item to the toolbar component it stands for, and
 * each pass keeps that map and the popup's children in step. isWorking and requireReLayout let
 * events that arrive during a pass ask for another pass instead of starting a new one.
 */
package com.inet.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class InetToolBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private JButton expandbutton;

	private JToolBar toolbar;

	private JPopupMenu expandPopup;

	/**
	 * True while a layout pass runs; the listeners then only set requireReLayout, so the running
	 * loop repeats instead of scheduling a second pass.
	 */
	private volatile boolean isWorking = false;

	/**
	 * Set true at the start of each pass and by listeners during a pass; the layout loop repeats
	 * until it stays false.
	 */
	private volatile boolean requireReLayout = false;
	
	private Object syncObj = new Object();

	/**
	 * Key is a popup item, value is the hidden toolbar component it mirrors; lookups by component
	 * need a scan of the whole map.
	 */
	private HashMap<JMenuItem, Component> extendMenus = new HashMap<JMenuItem, Component>();

	private ActionListener extendAction;

	/**
	 * Floating is disabled so the toolbar stays inside this panel; the expand button starts hidden
	 * and unattached until a layout pass finds overflow.
	 */
	public InetToolBar(JToolBar toolbar) {
		super(new BorderLayout());
		this.toolbar = toolbar;
		toolbar.setFloatable(false);
		setOpaque(false);
		add(toolbar, BorderLayout.CENTER);
		expandbutton = new JButton(HtmlEditorUtils.getResourceImage("expandtoolbar.gif"));
		expandbutton.setMargin(new Insets(0, 2, 0, 2));
		expandbutton.setVisible(false);
		expandPopup = new JPopupMenu();
		registerListeners();
	}

	private void registerListeners() {
		expandPopup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				/*
				 * Set wether the menu point is visible
				 */
				HashSet<JMenuItem> menuItems = new HashSet<JMenuItem>();
				menuItems.addAll(extendMenus.keySet()); // avoid concurrent modification
				for (JMenuItem menuItem : menuItems) {
					Component comp = extendMenus.get(menuItem);
					// A component's ignore-repaint flag acts as a hide marker for its item;
					// separators appear but are disabled.
					menuItem.setVisible(!comp.getIgnoreRepaint());
					menuItem.setEnabled(comp.isEnabled() && !(comp instanceof JSeparator));
					if (comp instanceof AbstractButton) {
						AbstractButton buttonComp = (AbstractButton) comp;
						String text = buttonComp.getText();
						// Label falls back from button text to tooltip to a single space, so an
						// icon-only button with tooltip "Bold" shows "Bold"; these values are
						// refreshed on every opening.
						menuItem.setText((text != null && text.length() != 0) ? text : (buttonComp.getToolTipText() == null
								|| buttonComp.getToolTipText().length() == 0 ? " " : buttonComp.getToolTipText()));
						menuItem.setIcon(buttonComp.getIcon());
						MouseListener[] listeners = buttonComp.getMouseListeners();
						for (MouseListener mouseListener : listeners) {
							// Listeners already on the item are skipped, so repeated openings do
							// not add the same mouse listener twice.
							if (!Arrays.asList(menuItem.getMouseListeners()).contains(mouseListener)) {
								menuItem.addMouseListener(mouseListener);
							}
						}
						if (buttonComp.getToolTipText() != null && buttonComp.getToolTipText().length() > 0) {
							menuItem.setToolTipText(buttonComp.getToolTipText());
						}
					}
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		extendAction = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				// Only items created without an Action get this listener, so the source is always
				// a key of extendMenus.
				Component comp = extendMenus.get(source);
				if (comp != null && comp instanceof AbstractButton) {
					AbstractButton buttonComp = (AbstractButton) comp;
					// The event is re-sourced to the toolbar button so its listeners see the same
					// source as a direct click; a toggle button is flipped first because no real
					// click reached it.
					e.setSource(buttonComp);
					if (buttonComp instanceof JToggleButton) {
						JToggleButton toggleButton = (JToggleButton) buttonComp;
						toggleButton.setSelected(!toggleButton.isSelected());
					}
					ActionListener[] listeners = buttonComp.getActionListeners();
					for (ActionListener listener : listeners) {
						listener.actionPerformed(e);
					}
				}
			}
		};

		expandbutton.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens below the button's lower-left corner; a click while the popup is already
				// showing does nothing.
				if (!expandPopup.isVisible())
					expandPopup.show(expandbutton, 0, expandbutton.getHeight());
			}
		});

		ComponentListener componentListener = new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
				// Every listener here follows the same pattern: during a pass it requests a
				// repeat, while the toolbar is not showing its bounds are ignored, and otherwise
				// it schedules a pass under syncObj.
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}

			@Override
			public void componentResized(ComponentEvent e) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}
		};

		toolbar.addComponentListener(componentListener);
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					relayoutComponents();
				}
			}
		});
		// handle changes to add / remove buttons
		toolbar.addContainerListener(new ContainerListener() {

			@Override
			public void componentRemoved(ContainerEvent e) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					removePopupComponent(e.getChild());
				}
			}

			@Override
			public void componentAdded(ContainerEvent e) {
				if (isWorking) {
					requireReLayout = true;
					return;
				}
				if (!toolbar.isShowing())
					return;
				synchronized (syncObj) {
					addPopupComponent(e.getChild());
				}
			}
		});

	}

	/**
	 * Drops every item that mirrors the removed component, makes the component visible again,
	 * detaches the item from any shared Action, then schedules a relayout.
	 */
	private void removePopupComponent(Component component) {
		HashSet<JMenuItem> menuItems = new HashSet<JMenuItem>();
		menuItems.addAll(extendMenus.keySet()); // avoid concurrent modification
		for (JMenuItem menuItem : menuItems) {
			Component comp = extendMenus.get(menuItem);
			if (comp.equals(component)) {
				comp.setVisible(true);
				extendMenus.remove(menuItem);
				menuItem.setAction(null);
				expandPopup.remove(menuItem);
			}
		}
		relayoutComponents();
	}

	/**
	 * The added component needs no special handling; the next pass decides whether it fits.
	 */
	private void addPopupComponent(Component component) {
		relayoutComponents();
	}

	public void relayoutComponents() {
		// Deferring to the event dispatch thread lets the pending layout finish first, so the
		// bounds read here are current.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				synchronized (syncObj) {
					// Set before the loop so at least one pass runs.
					requireReLayout = true;
					while (requireReLayout) {
						requireReLayout = false;
						isWorking = true;
						Rectangle bounds = toolbar.getBounds();
						Component[] components = toolbar.getComponents();
						// Walks from the last component toward the first, hiding each one that
						// overflows, and stops at the first that fits, so only a trailing run
						// moves into the popup. Example: toolbar width 200 and a button at x=180
						// with preferred width 30 gives 210 > 200, so it is hidden.
						for (int i = components.length - 1; i >= 0 && components.length != 0; i--) {
							if (i > components.length - 1) {
								i = components.length - 1;
							}
							Component comp = components[i];
							// Components that are already hidden, including ones moved earlier,
							// are skipped so the walk continues past them.
							if ((!(comp instanceof AbstractButton) && !(comp instanceof JSeparator))
									|| comp.getIgnoreRepaint() || !comp.isVisible())
								continue;
							Rectangle compBounds = comp.getBounds();
							Dimension preferredSize = comp.getPreferredSize();

							if (compBounds.x + preferredSize.width > bounds.width) {
								JMenuItem menuItem = new JMenuItem();
								comp.setVisible(false);
								if (comp instanceof AbstractButton) {
									AbstractButton abstractButton = (AbstractButton) comp;
									// A button with an Action shares it with the item, so clicking
									// the item runs it directly; otherwise extendAction forwards
									// the click.
									if (abstractButton.getAction() != null) {
										menuItem.setAction(abstractButton.getAction());
									}
									else {
										menuItem.addActionListener(extendAction);
									}
									String text = abstractButton.getText();
									menuItem.setActionCommand(abstractButton.getActionCommand());
									menuItem.setText((text != null && text.length() != 0) ? text : (abstractButton.getToolTipText() == null
											|| abstractButton.getToolTipText().length() == 0 ? " " : abstractButton
											.getToolTipText()));
									menuItem.setIcon(abstractButton.getIcon());
									if (abstractButton.getToolTipText() != null && abstractButton.getToolTipText().length() > 0) {
										menuItem.setToolTipText(abstractButton.getToolTipText());
									}
								}
								// If the component already has an item, the new one is discarded,
								// which prevents duplicate entries.
								boolean isContained = false;
								for (JMenuItem item : extendMenus.keySet()) {
									if (extendMenus.get(item).equals(comp)) {
										isContained = true;
										break;
									}
								}
								if (!isContained) {
									extendMenus.put(menuItem, comp);
									// Inserting at index 0 while walking right to left leaves the
									// popup in toolbar order.
									expandPopup.add(menuItem, 0);
								}
							}
							else {
								break;
							}
						}
						// Computes the right edge of the visible content. Buttons at x=0 and x=30,
						// each 30 wide, give xPos 30 and then 60; a gap makes xPos jump to that
						// component's right edge.
						int xPos = 0;
						for (Component subComp : components) {
							if (subComp.isVisible()) {
								Rectangle compBounds = subComp.getBounds();
								if (compBounds.x > xPos) {
									xPos = compBounds.x + compBounds.width;
								}
								else {
									xPos += subComp.getWidth();
								}
							}
						}
						// Restores hidden components from the front of the popup, leftmost first,
						// while each fits after xPos, and stops at the first that does not. After
						// a removal, i=-1 and a refreshed n restart the scan at index 0.
						int n = expandPopup.getComponentCount();
						for (int i = 0; i < n && expandPopup.getComponentCount() != 0; i++) {
							Component comp = expandPopup.getComponent(i);
							Component comp2 = extendMenus.get(comp);
							if (comp2 != null) {
								Dimension preferredSize = comp2.getPreferredSize();
								// An exact fit stays in the popup: xPos 170 plus width 30 against
								// width 200 breaks.
								if (xPos + preferredSize.width >= bounds.width)
									break;
								comp2.setVisible(!comp2.getIgnoreRepaint());
								extendMenus.remove(comp);
								((JMenuItem) comp).setAction(null);
								expandPopup.remove(i);
								i = -1;
								n = expandPopup.getComponentCount();
								xPos += preferredSize.width;
							}
						}
						// Drops any item whose toolbar component has become visible some other
						// way, so no button appears in both places.
						n = expandPopup.getComponentCount();
						for (int i = 0; i < n && expandPopup.getComponentCount() != 0; i++) {
							Component comp = expandPopup.getComponent(i);
							Component toolbarcomp = extendMenus.get(comp);
							if (toolbarcomp == null || !toolbarcomp.isVisible())
								continue;
							extendMenus.remove(comp);
							((JMenuItem) comp).setAction(null);
							expandPopup.remove(i);
							i = -1;
							n = expandPopup.getComponentCount();
						}
						// The expand button is shown only if at least one popup entry is visible.
						boolean showMenu = expandPopup.getComponentCount() > 0;
						if (showMenu) {
							showMenu = false;
							for (Component comp : expandPopup.getComponents()) {
								if (comp.isVisible()) {
									showMenu = true;
									break;
								}
							}
						}
						if (showMenu) {
							// The button is attached at EAST only while needed, so it takes no
							// space otherwise.
							if (!expandbutton.isVisible())
								add(expandbutton, BorderLayout.EAST);
						}
						else {
							if (expandbutton.isVisible())
								remove(expandbutton);
						}
						expandbutton.setVisible(showMenu);
						isWorking = false;
					}
				}
				// Revalidates after the loop so the panel's layout reflects the expand button
				// being added or removed.
				validate();
				repaint();
			}
		});
	}

	@Override
	public Dimension getPreferredSize() {
		if (!toolbar.isVisible()) {
			return new Dimension(0, 0);
		}
		Dimension preferredSize = super.getPreferredSize();
		if (preferredSize.width > 100)
			preferredSize.width = 100;
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize() {
		if (!toolbar.isVisible()) {
			return new Dimension(0, 0);
		}
		Dimension minimumSize = super.getMinimumSize();
		if (minimumSize.width > 40)
			minimumSize.width = 40;
		return minimumSize;
	}

	public JToolBar getToolBar() {
		return toolbar;
	}

}
