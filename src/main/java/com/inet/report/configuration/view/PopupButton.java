package com.inet.report.configuration.view;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button to display a menu on click instead of an action
 */
public class PopupButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final JPopupMenu popup;

    public PopupButton() {
        // Creates a button with no icon.
        this(null);
    }

    /**
     * @param icon the icon of the button
     */
    public PopupButton(Icon icon) {
        popup = new JPopupMenu();
        setIcon(icon);
        addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The menu opens directly below the button, aligned with its left edge.
                Point location = getPopupLocation();
                popup.show(PopupButton.this, location.x, location.y);
            }
        });
    }

    /**
     * @param list the actions to add to the popup menu
     */
    public void addPopupActions(List<AbstractAction> list) {
        for (AbstractAction action : list) {
            JMenuItem item = new JMenuItem(action);
            // Each item is named after the "Name" value of its action, which must be set or this
            // throws.
            item.setName(action.getValue("Name").toString());
            popup.add(item);
        }
    }

    /**
     * @return true if the popup menu contains any entries
     */
    public boolean hasPopupActions() {
        // Counts the components of the menu, including any added directly through getPopup.
        return popup.getComponentCount() > 0;
    }

    private Point getPopupLocation() {
        Point location = new Point();
        location.y = 0 + getHeight();
        location.x = 0;
        return location;
    }

    /**
     * @return the popup
     */
    public JPopupMenu getPopup() {
        return popup;
    }

}
