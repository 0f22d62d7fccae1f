/*
 * Non-modal notice pane about browser compatibility mode, showing a localized text with an icon
 * above a centered OK button that closes it. The constructor builds the layout, attaches the pane
 * to the content of the active application's default window and makes it visible. That content
 * must therefore already be set when the pane is created.
 */
package com.inet.remote.gui;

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

/**
 * Produced warning and tips on compatibility mode for IE8
 */
public class CompatibilityModeWindow extends WindowPane {

    private final MessageBundle messages;

    /**
     * Create a new WindowPane
     *
     * @param messages to show
     */
    public CompatibilityModeWindow(MessageBundle messages) {
        this.messages = messages;
        buildLayout();
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(this);
        setVisible(true);
    }

    private void buildLayout() {
        setTitle(messages.getMsg("compatibility.mode.title"));
        setWidth(new Extent(550));
        setHeight(new Extent(200));
        // Pinned to the top edge, 550 by 200 pixels.
        setPositionY(new Extent(0));

        setModal(false);
        // A single-column grid stacks the label above the button row.
        Grid p = new Grid(1);
        p.setInsets(new Insets(5));
        p.setWidth(new Extent(100, Extent.PERCENT));
        p.setHeight(new Extent(100, Extent.PERCENT));
        LabelEx labelEx = new LabelEx(messages.getMsg("compatibility.mode.text"));
        labelEx.setIconTextMargin(new Extent(15));
        labelEx.setIcon(new StaticImageReference("/com/inet/remote/gui/template/images/compatibilitymode.jpg"));
        // Line breaks in the message text are kept in the label.
        labelEx.setIntepretNewlines(true);
        p.add(labelEx);
        Row r = new Row();
        r.setAlignment(Alignment.ALIGN_CENTER);
        r.setCellSpacing(new Extent(5));
        p.add(r);
        Button b = new Button(messages.getMsg("gui.label.ok"));
        b.addActionListener(new ActionListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Closes the pane through WindowPane's own close handling.
                userClose();
            }
        });
        r.add(b);
        add(p);
    }

}
