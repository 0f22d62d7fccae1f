package com.inet.gwt.common.client.widgets.dialog.bottombar;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.inet.gwt.common.client.ClientEnvironment;

/**
 * Bottom bar of a dialog with a left and a right row of buttons. Both rows center their buttons
 * vertically; buttons added through addButton always go to the right row.
 */
public class ButtonBar extends AbsolutePanel {

    private HorizontalPanel rightPanel = new HorizontalPanel();

    private HorizontalPanel leftPanel;

    public ButtonBar() {
        super();
        rightPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        rightPanel.addStyleName("buttonBarRight");
        leftPanel = new HorizontalPanel();
        leftPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        leftPanel.addStyleName("buttonBarLeft");
        // The left row is added first, so it comes before the right row among this panel's
        // children.
        add(leftPanel);
        add(rightPanel);
    }

    /**
     * Add a button to the buttonbar
     *
     * @param Button button to add
     */
    public void addButton(DialogButton Button) {
        // In reversed order the new button is placed in front of the existing ones
        if (ClientEnvironment.isReversedLayout() || ClientEnvironment.isReversedPlatform()) {
            rightPanel.insert(Button.getButton(), 0);
        } else {
            rightPanel.add(Button.getButton());
        }
    }
}
