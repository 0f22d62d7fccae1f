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
 * A button with popup list for selection of an action to invoke.
 */
public class ActionListWidget extends JToolBar {

    /**
     * List of available actions
     */
    private Action[] actions;

    /**
     * Popup menu that lists the actions.
     */
    private final JPopupMenu popupMenu = new JPopupMenu();

    /**
     * The button that fires the last invoked Action.
     */
    private JButton mainButton;

    /**
     * The button that pops up the List with the other Actions.
     */
    private ArrowButton dropdownButton;

    /**
     * Listens to events from dropdownButton and actions.
     */
    private ActionHandler handler;

    /**
     * True if popup menu is below button, else above. Defaults to true.
     */
    private boolean popupBelow;

    /**
     * True to show small icons without text, else normal buttons
     */
    private boolean smallIcons;

    /**
     * Vector of Java ActionListeners
     */
    private Vector listeners;

    /**
     * Name bound to Java Action of last invocation.
     */
    private String actionCommand;

    /**
     * True if the {@link ActionListener}s are notified when an action is invoked
     */
    private boolean notifyListeners;

    /**
     * Creates a new widget without actions.
     */
    public ActionListWidget() {
        setLayout(new BorderLayout(0, 0));
        initFields();
        initComponents();
    }

    /**
     * Every list element must be an Action, or toArray fails. A null format selects the first
     * entry.
     */
    public ActionListWidget(List formatter, Action format) {
        this();
        Action[] actionArray = new Action[formatter.size()];
        formatter.toArray(actionArray);
        setActions(actionArray, format);
    }

    /**
     * Passes event to listeners.
     *
     * @param evt ActionEvent that will be replaced with one compatible to {@link ActionListener}
     */
    protected void fireAction(ActionEvent evt) {
        if (!listeners.isEmpty()) {
            // The listeners are copied first, so a listener may add or remove listeners during
            // dispatch.
            ActionListener[] ls = new ActionListener[listeners.size()];
            listeners.toArray(ls);
            String command = evt.getActionCommand();
            if (command == null)
                command = getActionCommand();
            // Listeners see this widget as the source. ACTION_FIRST equals ACTION_PERFORMED.
            ActionEvent e2 = new ActionEvent(this, ActionEvent.ACTION_FIRST, command, evt.getWhen(), evt.getModifiers());
            for (int i = 0; i < ls.length; i++) {
                ls[i].actionPerformed(e2);
            }
        }
    }

    /**
     * Initializes fields.
     */
    private void initFields() {
        actions = new Action[0];
        handler = new ActionHandler();
        listeners = new Vector();
        popupBelow = true;
        smallIcons = false;
        // While false, button and menu selections never reach the registered ActionListeners.
        notifyListeners = false;
        actionCommand = null;
    }

    /**
     * Create and lay out components and events.
     */
    private void initComponents() {
        // set up properties
        setFloatable(false);
        setRollover(true);
        setBorderPainted(false);
        setOpaque(false);

        mainButton = new TextlessButton();
        // Direction 3 draws a downward arrow.
        dropdownButton = new ArrowButton(3);
        dropdownButton.setName("Vbtn_Selection");
        dropdownButton.setFocusable(true);

        mainButton.addActionListener(handler);
        dropdownButton.addActionListener(handler);
        // Mouse presses open the popup through mousePressed. Keyboard activation opens it through
        // actionPerformed.
        dropdownButton.addMouseListener(handler);

        dropdownButton.setArrowMargin(4);

        mainButton.setRolloverEnabled(false);
        dropdownButton.setRolloverEnabled(true);

        add(mainButton, BorderLayout.CENTER);
        add(dropdownButton, BorderLayout.EAST);
    }

    /**
     * Changes the stored actions. First action in list will be made first invoked action.
     *
     * @param actions Required list of actions, may be zero length
     * @param first Action to invoke first, or null if it's first element of {@code actions}
     */
    public void setActions(Action[] actions, Action first) {
        // Copies the array, so later changes to the caller's array do not affect the widget.
        this.actions = new Action[actions.length];
        System.arraycopy(actions, 0, this.actions, 0, actions.length);
        rebuildMenu();
        // Sizing switches the main button through every action. setMainAction(first) must run
        // afterwards to restore the intended one.
        updateMainButtonSize();
        if (first == null && actions.length > 0)
            first = actions[0];
        setMainAction(first);
    }

    /**
     * populate popup menu again
     */
    public void rebuildMenu() {
        // Listeners are detached before the items are discarded and reattached after, so each item
        // carries the handler exactly once.
        setMenuListeners(false);
        popupMenu.removeAll();
        for (int i = 0; i < actions.length; i++) {
            // A Boolean TRUE under "HIDE" keeps an action out of the popup, though it still counts
            // for sizing. A non-Boolean value fails the cast.
            Boolean r = (Boolean)actions[i].getValue("HIDE");
            if (r == null || !r) {
                JMenuItem mi = popupMenu.add(actions[i]);
                mi.setToolTipText(null);
                // The menu item is named after the action's command key, which must be a String.
                mi.setName((String)actions[i].getValue(Action.ACTION_COMMAND_KEY));
            }
        }
        setMenuListeners(true);
    }

    /**
     * Shows given action on button and save it as the default action.
     *
     * @param action Required action, that is shown on the main button
     */
    public void setMainAction(Action action) {
        boolean equals = false;
        Action oldAction = mainButton.getAction();
        // The button is updated only when the new action differs from the current one, compared by
        // equals.
        if (oldAction != null && action != null && !oldAction.equals(action)) {
            equals = true;
        } else if (oldAction == null && action != null) {
            equals = true;
        }
        if (equals) {
            mainButton.setAction(action);
            mainButton.setName((String)action.getValue(Action.ACTION_COMMAND_KEY));
            // An Icon under "icon.invocation" replaces the icon the action supplies.
            Object icon = action.getValue("icon.invocation");
            if (icon instanceof Icon)
                mainButton.setIcon((Icon)icon);
        }
    }

    /**
     * Makes main button as large as all normal actions, so it won't shift on selection.
     */
    private void updateMainButtonSize() {
        int minw = 0;
        int minh = 0;
        int prew = 0;
        int preh = 0;
        int maxw = 0;
        int maxh = 0;
        // TODO find out whether Icon+text is larger
        // test every action for its dimensions
        for (int i = 0; i < actions.length; i++) {
            // Shows each action in turn so the button's sizes reflect that action's text and icon.
            setMainAction(actions[i]);
            // In small-icon mode only SMALL_ICON sizes count. Icons of 16x16 and 24x20 with
            // 2-pixel insets all round give 28x24.
            if (smallIcons) {
                Icon icon = (Icon)actions[i].getValue(Action.SMALL_ICON);
                if (icon != null) {
                    minw = Math.max(minw, icon.getIconWidth());
                    minh = Math.max(minh, icon.getIconHeight());
                    prew = Math.max(prew, icon.getIconWidth());
                    preh = Math.max(preh, icon.getIconHeight());
                    maxw = Math.max(maxw, icon.getIconWidth());
                    maxh = Math.max(maxh, icon.getIconHeight());
                }
            } else {
                // process size and buttons' insets
                Dimension dim = mainButton.getMinimumSize();
                Dimension pref = mainButton.getPreferredSize();
                Dimension size = mainButton.getSize();
                minw = Math.max(minw, dim.width);
                minh = Math.max(minh, dim.height);
                prew = Math.max(prew, pref.width);
                preh = Math.max(preh, pref.height);
                maxw = Math.max(maxw, size.width);
                maxh = Math.max(maxh, size.height);
            }
        }
        // The insets are added once to the largest sizes found.
        Insets inset = mainButton.getInsets();
        if (inset != null) {
            minw += inset.left + inset.right;
            minh += inset.top + inset.bottom;
            prew += inset.left + inset.right;
            preh += inset.top + inset.bottom;
            maxw += inset.left + inset.right;
            maxh += inset.top + inset.bottom;
        }
        mainButton.setMinimumSize(new Dimension(minw, minh));
        mainButton.setPreferredSize(new Dimension(prew, preh));
        mainButton.setSize(new Dimension(maxw, maxh));
    }

    /**
     * Adds or removes this as listener of all items in the popup menu.
     *
     * @param registered true to add the listener, false to remove it
     */
    private void setMenuListeners(boolean registered) {
        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            if (popupMenu.getComponent(i) instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)popupMenu.getComponent(i);
                if (registered)
                    mi.addActionListener(handler);
                else
                    mi.removeActionListener(handler);
            }
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        mainButton.setEnabled(enable);
        dropdownButton.setEnabled(enable);
    }

    /**
     * Switches display style.
     *
     * @param small true to set small icons
     */
    public void setSmallIcons(boolean small) {
        if (smallIcons != small) {
            smallIcons = small;
            // Re-applies the actions so sizes are measured again in the new mode, keeping the
            // current main action.
            setActions(actions, mainButton.getAction());
        }
    }

    /**
     * Returns variant of action command of current action, or null just after opening the popup menu. You have to be
     * notified while popup menu is open, somehow.
     *
     * @return String that uniquely identifies currently shown action (or action that is being selected)
     */
    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * Button whose text is invisible, which should be display iff smallIcons is not set.
     */
    private class TextlessButton extends JButton {

        @Override
        public void setText(String text) {
            // smallIcons is read when the text is set, so a mode change shows only after the
            // action is applied again.
            super.setText(smallIcons ? null : text);
        }
    }

    /**
     * Actions and mouse events are listened to.
     */
    private class ActionHandler implements ActionListener, MouseListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Handle button or list element
            Object src = evt.getSource();
            if (src == dropdownButton) {
                // just notified if this Button was invoked by kb
                showPopup();
            } else if (src == mainButton) {
                if (notifyListeners)
                    fireAction(evt);
            } else {
                // a list element was selected
                JMenuItem mi = (JMenuItem)src;
                setMainAction(mi.getAction());
                // inform listeners if the Action invoked by this widget
                if (notifyListeners)
                    fireAction(evt);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // just notified if this event was triggered by mouse
            if (e.getSource() == dropdownButton)
                showPopup();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Pops the list up or down, depending on popupBelow field.
     */
    private void showPopup() {
        // make popup menu as width as this widget, if it's smaller than that
        popupMenu.setPreferredSize(null);
        Dimension pref = popupMenu.getPreferredSize();
        // The popup is widened to the widget's width when narrower, never narrowed.
        if (pref.width < getSize().width) {
            popupMenu.setMinimumSize(new Dimension(getSize().width, pref.height));
            popupMenu.setPreferredSize(new Dimension(getSize().width, pref.height));
        }
        // Opens below the widget when popupBelow is set, otherwise at its top edge.
        popupMenu.show(this, 0, popupBelow ? getHeight() : 0);
    }
}
