/*
 * Shows a modal window with a message and either one OK button or Yes and No buttons, and displays
 * it as soon as the constructor runs. Callers that need the answer pass a WindowPaneListener and
 * read getResult when the window closes. The result is 1 only after Yes, and 0 after No, OK or
 * closing the window.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Simplified MessageDialog with the option only for a ok button or yes/no option
 * 
 */
public class MessageDialog {

    private int result = 0;

    /**
     * @param title modal dialog title
     * @param notice message
     * @param buttons option: 0 or 1 for an ok button, 2 for yes/no buttons
     * @param minWidth width of the dialog
     * @param listener WindowPaneListener
     */
    public MessageDialog(String title, String notice, int buttons, int minWidth, WindowPaneListener listener) {
        result = 0;
        // Button labels come from the locale of the active application instance.
        final MessageBundle resources = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");
        // The width comes from minWidth, the height is fixed at 190 pixels, and the window stays
        // resizable.
        final WindowPane frame = new WindowPane(title, new Extent(minWidth), new Extent(190));
        frame.setModal(true);
        frame.setResizable(true);
        frame.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
        frame.setInsets(new Insets(10));

        Grid grid = new Grid(1);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));

        LabelEx messageLabelEx = new LabelEx(notice);
        messageLabelEx.setIntepretNewlines(true);
        grid.add(messageLabelEx);

        // some buttons to choose
        Row buttonRow = new Row();
        buttonRow.setAlignment(Alignment.ALIGN_CENTER);
        buttonRow.setCellSpacing(new Extent(5));
        grid.add(buttonRow);

        if (listener != null) {
            frame.addWindowPaneListener(listener);
        }

        // Any value other than 0, 1 or 2 adds no button, leaving only the window's own close.
        switch (buttons) {
        case 2:
            Button yesButton = new Button(resources.getText("gui.label.yes"));
            yesButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The result is set before userClose so a closing listener reads the new
                    // value.
                    result = 1;
                    frame.userClose();
                }
            });
            buttonRow.add(yesButton);
            Button noButton = new Button(resources.getText("gui.label.no"));
            noButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    result = 0;
                    frame.userClose();
                }
            });
            buttonRow.add(noButton);
            break;
        case 0:
        case 1:
            Button okButton = new Button(resources.getText("gui.label.ok"));
            okButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // OK leaves the result at 0.
                    frame.userClose();
                }
            });
            buttonRow.add(okButton);
            break;
        }

        frame.add(grid);
        // Adding the window to the default window's content shows it; no focus is set.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(frame);
        frame.setVisible(true);
    }

    /**
     * @param title modal dialog title
     * @param notice message
     * @param buttons option
     * @param listener WindowPaneListener
     */
    public MessageDialog(String title, String notice, int buttons, WindowPaneListener listener) {
        // Uses a width of 450 pixels.
        this(title, notice, buttons, 450, listener);
    }

    /**
     * Meaningful once the window has closed; before that it is 0.
     */
    public int getResult() {
        return result;
    }
}
