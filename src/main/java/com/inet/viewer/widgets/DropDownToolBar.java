package com.inet.viewer.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A toolbar that can be displayed in a drop down button mode.
 * <br/>
 * The panel behaves like a tool bar but the user can only select one of its actions (selection), which can be executed
 * using the main button.
 */
public class DropDownToolBar extends JToolBar {

    /**
     * Available action set
     */
    private Action[] actions;

    /**
     * Popup menu with the available actions
     */
    private final JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Main button for the selected action
     */
    private JButton mainButton;

    /**
     * Secondary button only used for the popup menu display
     */
    private ArrowButton dropDownButton;

    /**
     * Toolbar listener for popup and default action update behavior
     */
    private ToolBarEventHandler handler;

    /**
     * Flag for popup menu position
     * <br/>
     * true: below the button
     * <br/>
     * false: above the button
     */
    private boolean popupBelow;

    /**
     * Mode that disables button text in toolbar
     */
    private boolean iconsOnly;

    /**
     * The listeners waiting for events on this toolbar.
     */
    private Vector listeners;

    /**
     * The action command string that can be used for action compare behavior
     */
    private String actionCommand;

    /**
     * Flag that will determine if action events will be fired
     */
    private boolean firesActions;

    /**
     * Create basic toolbar
     */
    public DropDownToolBar() {

        // BorderLayout puts the main button in the center and the arrow button at the east edge.
        setLayout(new BorderLayout(0, 0));
        initFields();
        initComponents();
    }

    /**
     * Create toolbar with a set of actions and an initial selection
     *
     * @param actions Available action
     * @param selected Selected action or null
     */
    public DropDownToolBar(List actions, Action selected) {

        this();
        // Elements must be Action instances, otherwise toArray throws ArrayStoreException.
        Action[] actionsArray = new Action[actions.size()];
        actions.toArray(actionsArray);
        setActions(actionsArray, selected);
    }

    /**
     * Notify all listeners that have registered interest for notification on this event type.
     *
     * @param e Event
     */
    protected void fireActionPerformed(ActionEvent e) {

        // Dispatch uses a snapshot, so listeners may be added or removed during notification.
        if (!listeners.isEmpty()) {
            ActionListener[] listenersArray = new ActionListener[listeners.size()];
            listeners.toArray(listenersArray);

            String command = e.getActionCommand();
            // Events without their own command use the toolbar's action command.
            if (command == null) {
                command = getActionCommand();
            }

            // The event is re-sourced so listeners see this toolbar, not the inner button or menu
            // item.
            ActionEvent newEvent =
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, e.getWhen(), e.getModifiers());

            for (int i = 0; i < listenersArray.length; i++) {
                listenersArray[i].actionPerformed(newEvent);
            }
        }
    }

    /**
     * Initialize application fields
     */
    private void initFields() {

        // An empty array lets the rebuild and sizing loops run safely before setActions.
        actions = new Action[0];
        handler = new ToolBarEventHandler();
        listeners = new Vector();
        popupBelow = true;
        iconsOnly = false;
        // With this false, clicks on the main button or menu items do not notify listeners.
        firesActions = false;
        actionCommand = null;
    }

    /**
     * Initialize components of the panel
     */
    private void initComponents() {

        setFloatable(false);
        setRollover(true);
        setBorderPainted(false);
        setOpaque(false);

        mainButton = new IconAwareButton();
        // downward arrow
        dropDownButton = new ArrowButton(3);
        dropDownButton.setName("Vbtn_Selection");
        dropDownButton.setFocusable(true);

        // The handler also receives menu item events, added in setPopupListenersEnabled. It tells
        // the sources apart by identity.
        mainButton.addActionListener(handler);
        dropDownButton.addActionListener(handler);
        dropDownButton.addMouseListener(handler);

        dropDownButton.setArrowMargin(4);

        mainButton.setRolloverEnabled(false);
        dropDownButton.setRolloverEnabled(true);

        add(mainButton, BorderLayout.CENTER);
        add(dropDownButton, BorderLayout.EAST);
    }

    /**
     * Initialize the set of actions available in the toolbar
     *
     * @param actions Actions
     * @param defaultAction Default action
     */
    public void setActions(Action[] actions, Action defaultAction) {

        // Copies the caller's array so that later changes to it do not affect the toolbar.
        this.actions = new Action[actions.length];
        System.arraycopy(actions, 0, this.actions, 0, actions.length);

        // Must run before the default is applied: updateButtonSizes sets every action on the main
        // button in turn and leaves the last one selected.
        rebuildPopupMenu();
        updateButtonSizes();

        // A null default selects the first action. With an empty array it stays null and the main
        // button is unchanged.
        if (defaultAction == null && actions.length > 0) {
            defaultAction = actions[0];
        }

        setDefaultAction(defaultAction);
    }

    /**
     * Rebuild the popup menu
     */
    public void rebuildPopupMenu() {

        // Listeners are detached from the old items before removal and attached to the new ones
        // afterwards, so each item holds the handler exactly once.
        setPopupListenersEnabled(false);
        popupMenu.removeAll();

        // populate popup
        for (int i = 0; i < actions.length; i++) {
            // An action with Boolean.TRUE under "HIDE" is left out of the menu. A non-Boolean
            // value fails the cast.
            Boolean hide = (Boolean)actions[i].getValue("HIDE");
            if (hide == null || !hide.booleanValue()) {
                JMenuItem item = popupMenu.add(actions[i]);
                item.setToolTipText(null);
                // Items are named after the action command, like the main button in
                // setDefaultAction.
                item.setName((String)actions[i].getValue("ActionCommandKey"));
            }
        }

        setPopupListenersEnabled(true);
    }

    /**
     * Change the currently selected action
     *
     * @param action Selected action
     */
    public void setDefaultAction(Action action) {

        Action selectedAction = mainButton.getAction();

        boolean notifySel;
        // The button is updated only when the action changes by equals, or goes from none to one.
        if (selectedAction != null && action != null && !selectedAction.equals(action)) {
            notifySel = true;
        } else {
            if (selectedAction == null && action != null) {
                notifySel = true;
            } else {
                notifySel = false;
            }
        }

        if (notifySel) {
            mainButton.setAction(action);
            mainButton.setName((String)action.getValue("ActionCommandKey"));
            // An "icon.invocation" Icon replaces the icon taken from the action; other value types
            // are ignored.
            Object icon = action.getValue("icon.invocation");
            if (icon instanceof Icon) {
                mainButton.setIcon((Icon)icon);
            }
        }
    }

    /**
     * Synchronize the size of all buttons with the current actions
     */
    private void updateButtonSizes() {

        int minWidth, minHeight;
        int prefWidth, prefHeight;
        int maxWidth, maxHeight;
        minWidth = minHeight = 0;
        prefWidth = prefHeight = 0;
        maxWidth = maxHeight = 0;

        Dimension size;
        Icon icon;

        // Each action is applied to the main button in turn so its sizes can be measured. The last
        // one stays selected until setActions restores the default.
        for (int i = 0; i < actions.length; i++) {
            setDefaultAction(actions[i]);

            // In icon-only mode, sizes come from SMALL_ICON alone. Actions without one contribute
            // nothing.
            if (iconsOnly) {
                icon = (Icon)actions[i].getValue(Action.SMALL_ICON);
                if (icon != null) {
                    minWidth = Math.max(minWidth, icon.getIconWidth());
                    minHeight = Math.max(minHeight, icon.getIconHeight());
                    prefWidth = Math.max(prefWidth, icon.getIconWidth());
                    prefHeight = Math.max(prefHeight, icon.getIconHeight());
                    maxWidth = Math.max(maxWidth, icon.getIconWidth());
                    maxHeight = Math.max(maxHeight, icon.getIconHeight());
                }
            } else {
                size = mainButton.getMinimumSize();
                minWidth = Math.max(minWidth, size.width);
                minHeight = Math.max(minHeight, size.height);

                size = mainButton.getPreferredSize();
                prefWidth = Math.max(prefWidth, size.width);
                prefHeight = Math.max(prefHeight, size.height);

                size = mainButton.getSize();
                maxWidth = Math.max(maxWidth, size.width);
                maxHeight = Math.max(maxHeight, size.height);
            }
        }

        // Add some additional space for the border
        Insets border = mainButton.getInsets();
        // The main button's insets are added to every dimension. In icon-only mode the result is
        // the largest icon plus the border.
        if (border != null) {
            minWidth += border.left + border.right;
            minHeight += border.top + border.bottom;

            prefWidth += border.left + border.right;
            prefHeight += border.top + border.bottom;

            maxWidth += border.left + border.right;
            maxHeight += border.top + border.bottom;
        }

        mainButton.setMinimumSize(new Dimension(minWidth, minHeight));
        mainButton.setPreferredSize(new Dimension(prefWidth, prefHeight));
        mainButton.setSize(new Dimension(maxWidth, maxHeight));
    }

    /**
     * Change the activation of the registered popup listeners
     *
     * @param enabled Flag
     */
    private void setPopupListenersEnabled(boolean enabled) {

        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            if (popupMenu.getComponent(i) instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)popupMenu.getComponent(i);
                if (enabled) {
                    mi.addActionListener(handler);
                } else {
                    mi.removeActionListener(handler);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        mainButton.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
    }

    /**
     * Change the toolbar appearance behavior
     *
     * @param iconsOnly true, if only the icon should be visible
     *                  <br/>
     *                  false, if the icon and the text should be visible
     */
    public void setIconsOnly(boolean iconsOnly) {

        if (this.iconsOnly != iconsOnly) {
            this.iconsOnly = iconsOnly;
            // Reapplying the actions re-sets the button text through IconAwareButton and
            // recomputes the sizes for the new mode.
            setActions(actions, mainButton.getAction());
        }
    }

    /**
     * Get the action command of the toolbar
     *
     * @return Action command
     */
    public String getActionCommand() {

        return actionCommand;
    }

    /**
     * Button that can deal with icon mode in the parent toolbar
     */
    private class IconAwareButton extends JButton {

        /**
         * {@inheritDoc}
         */
        @Override
        public void setText(String text) {

            // In icon-only mode the text is cleared, so the button layout is sized from the icon
            // alone.
            super.setText(iconsOnly ? null : text);
        }
    }

    /**
     * Toolbar listeners
     */
    private class ToolBarEventHandler implements ActionListener, MouseListener {

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e) {

            Object source = e.getSource();

            if (source == dropDownButton) {
                showPopup();
            } else if (source == mainButton) {
                // main button
                if (firesActions) {
                    fireActionPerformed(e);
                }
            } else {
                // popup action
                JMenuItem item = (JMenuItem)source;
                // Choosing an item makes it the main button's action before listeners are
                // notified.
                setDefaultAction(item.getAction());
                if (firesActions) {
                    fireActionPerformed(e);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void mouseClicked(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void mouseEntered(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void mouseExited(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void mousePressed(MouseEvent e) {

            if (e.getSource() == dropDownButton) {
                showPopup();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Open actions popup
     */
    private void showPopup() {

        popupMenu.setPreferredSize(null);
        Dimension size = popupMenu.getPreferredSize();
        // The popup is widened to at least the toolbar width. A wider popup keeps its own width.
        if (size.width < getSize().width) {
            popupMenu.setMinimumSize(new Dimension(getSize().width, size.height));
            popupMenu.setPreferredSize(new Dimension(getSize().width, size.height));
        }
        // When popupBelow is true the popup opens at y = height, directly below the toolbar;
        // otherwise it opens at the toolbar's top edge.
        popupMenu.show(this, 0, popupBelow ? getHeight() : 0);
    }
}
