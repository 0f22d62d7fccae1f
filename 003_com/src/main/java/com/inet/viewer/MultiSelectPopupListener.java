/*
 * Reacts to the MultiSelectBox popup opening and closing: on opening it highlights the row whose
 * text equals the field text, and on closing it stores the time and gives focus back to the field.
 */
package com.inet.viewer;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MultiSelectPopupListener implements PopupMenuListener {

    private final MultiSelectBox owner;

    MultiSelectPopupListener(MultiSelectBox msb) {
        super();
        this.owner = msb;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
        // The match is exact and case-sensitive against Item.toString over the current, possibly
        // filtered, rows; the first match wins, and an empty field leaves nothing highlighted.
        String itemToSelect = MultiSelectBox.getDisplayField(owner).getText();
        MultiSelectBox.getList(owner).clearSelection();
        if (itemToSelect.length() > 0) {
            MultiSelectBox.ItemListModel entries = (MultiSelectBox.ItemListModel)MultiSelectBox.getList(owner).getModel();
            for (int i = 0; i < entries.getSize(); i++) {
                MultiSelectBox.Item item = (MultiSelectBox.Item)entries.getElementAt(i);
                if (item.toString().equals(itemToSelect)) {
                    MultiSelectBox.getList(owner).setSelectedIndex(i);
                    MultiSelectBox.getList(owner).ensureIndexIsVisible(i);
                    break;
                }
            }
        }
    }

    public void popupMenuCanceled(PopupMenuEvent ev) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
        // The drop-down button's press handler reads this time and ignores presses within 200 ms
        // of it; focus is requested later on the event queue, once the popup has finished closing.
        owner.getPopupMenu().putClientProperty("KEY_POPUP_INVISIBLE_TIME", new Long(System.currentTimeMillis())); //$NON-NLS-1$
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                MultiSelectBox.getDisplayField(owner).requestFocus();
                MultiSelectBox.getDisplayField(owner).requestFocusInWindow();
            }
        });
    }
}
