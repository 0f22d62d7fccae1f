/*
 * Displays a non-modal notice window at the top edge of the screen. It has a localized title, an
 * icon beside localized text that keeps its line breaks, and a centered OK button that closes it.
 * The constructor builds the content, adds the pane to the content of the active application's
 * default window and makes it visible, so creating an instance is enough to show it. The
 * constructor therefore needs an active ApplicationInstance.
 */
package com.inet.remote.gui;

import echopointng.LabelEx;

import com.inet.remote.gui.i18n.MessageBundle;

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

public class CompatibilityModeWindow extends WindowPane {

    private final MessageBundle messages;

    public CompatibilityModeWindow(MessageBundle messages) {
        this.messages = messages;

        buildContent();

        // The pane is attached only after buildContent has filled it, so it is complete when it is
        // added to the default window's content.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(this);
        setVisible(true);

    }

    private void buildContent() {
        setTitle(messages.getMsg("compatibility.mode.title"));
        setWidth(new Extent(550));
        setHeight(new Extent(200));
        setPositionY(new Extent(0));
        setModal(false);

        // A one-column grid stacks the text above the button row and stretches to fill the whole
        // pane.
        Grid grid = new Grid(1);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));

        LabelEx text = new LabelEx(messages.getMsg("compatibility.mode.text"));
        text.setIconTextMargin(new Extent(15));
        text.setIcon(new StaticImageReference("/com/inet/remote/gui/template/images/compatibilitymode.jpg"));
        text.setIntepretNewlines(true);
        grid.add(text);

        Row row = new Row();
        row.setAlignment(Alignment.ALIGN_CENTER);
        row.setCellSpacing(new Extent(5));
        grid.add(row);

        Button okButton = new Button(messages.getMsg("gui.label.ok"));
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing goes through the pane's own user-close handling, the same path the
                // window's close control takes.
                CompatibilityModeWindow.this.userClose();
            }
        });
        row.add(okButton);

        add(grid);
    }
}
